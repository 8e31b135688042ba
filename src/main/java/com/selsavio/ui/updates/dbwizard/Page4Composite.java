/*
 * Builds the SWT layout for the update progress page. It holds a large heading and a two-column
 * grid that pairs labels with an overall progress bar, a part progress bar, and a wrapping label
 * for the current sub-task. Page4 updates these widgets through the protected getters.
 */
package com.selsavio.ui.updates.dbwizard;

import com.swtdesigner.SWTResourceManager;
import com.selsavio.util.gui.SProgressBar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class Page4Composite extends Composite {
	private SProgressBar subProgressBar;
	private Label subtaskText;
	private SProgressBar progressBar;
	private Label selectALocationLabel;

	/**
	 * Create the composite.
	 * @param parent
	 */
	public Page4Composite(Composite parent) {
		super(parent, SWT.NONE);
		// The outer single-column grid adds margins and spacing around the inner grid.
		GridLayout gridLayout = new GridLayout();
		gridLayout.verticalSpacing = 10;
		gridLayout.marginWidth = 10;
		gridLayout.marginHeight = 20;
		setLayout(gridLayout);
		
		Composite composite = new Composite(this, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout gridLayout_1 = new GridLayout();
		// Each row pairs a label in the first column with a widget in the second.
		gridLayout_1.numColumns = 2;
		composite.setLayout(gridLayout_1);
		
		selectALocationLabel = new Label(composite, SWT.WRAP);
		selectALocationLabel.setFont(SWTResourceManager.getFont("Helvetica", 24, SWT.NORMAL));
		// The heading spans both columns.
		selectALocationLabel.setLayoutData(new GridData(SWT.LEFT,SWT.CENTER,true,true,2,1));
		selectALocationLabel.setText("Updating Database...");
		
		Label progressLabel = new Label(composite, SWT.NONE);
		progressLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		progressLabel.setText("Overall Progress: ");
		
		progressBar = new SProgressBar(composite, SWT.NONE);
		progressBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		Label taskProgressLabel = new Label(composite, SWT.NONE);
		taskProgressLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		taskProgressLabel.setText("Part Progress:");
		
		subProgressBar = new SProgressBar(composite, SWT.NONE);
		// Unlike the overall bar, the part bar does not grab extra horizontal space.
		GridData gd_subProgressBar = new GridData(SWT.FILL, SWT.CENTER, false, false);
		subProgressBar.setLayoutData(gd_subProgressBar);
		
		// An empty label fills the first column so that the sub-task text lines up under the bars
		// in the second column.
		new Label(composite, SWT.NONE);
		
		subtaskText = new Label(composite, SWT.WRAP);
		GridData gd_subtaskText = new GridData(SWT.LEFT, SWT.TOP, true, true);
		subtaskText.setLayoutData(gd_subtaskText);
		// This initial text stays until Page4 refreshes the label.
		subtaskText.setText("Preparing to update... Preparing to update... Preparing to update... Preparing to update...");

	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
	/**
	 * Returns the heading label.
	 */
	protected Label getSelectALocationLabel() {
		return selectALocationLabel;
	}
	protected SProgressBar getProgressBar() {
		return progressBar;
	}
	protected Label getSubtaskText() {
		return subtaskText;
	}
	protected SProgressBar getSubProgressBar() {
		return subProgressBar;
	}
}
