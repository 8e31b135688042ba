/*
 * Lays out the view shown while a backup runs. An outer grid holds a nested two-column composite
 * with a large "Backing Up..." heading across both columns, then a "Progress:" label and a
 * progress bar beside it. MakingBackupWizardPage reaches the bar through getProgressBar and, on a
 * 100 ms timer, either sets it to indeterminate or sets its selection from the backuper's
 * progress. The heading label is exposed as well but is not updated by the shown code.
 */
package com.selsavio.db.backup;

import com.swtdesigner.SWTResourceManager;
import com.selsavio.util.gui.SProgressBar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class MakingBackupWizardPageComposite extends Composite {

	private SProgressBar progressBar;
	private Label selectALocationLabel;

	public MakingBackupWizardPageComposite(Composite parent) {
		super(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.verticalSpacing = 10;
		gridLayout.marginWidth = 10;
		gridLayout.marginHeight = 20;
		setLayout(gridLayout);

		Composite composite = new Composite(this, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout gridLayout_1 = new GridLayout();
		gridLayout_1.numColumns = 2;
		composite.setLayout(gridLayout_1);

		selectALocationLabel = new Label(composite, SWT.WRAP);
		selectALocationLabel.setFont(SWTResourceManager.getFont("Helvetica", 24, SWT.NORMAL));
		// The heading grabs both horizontal and vertical space, so it takes up the free height
		// above the progress row.
		selectALocationLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, true, 2, 1));
		selectALocationLabel.setText("Backing Up...");

		Label progressLabel = new Label(composite, SWT.NONE);
		progressLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
		progressLabel.setText("Progress: ");
		progressBar = new SProgressBar(composite, SWT.NONE);
		// The bar fills the rest of the row horizontally and stays top-aligned next to its label.
		progressBar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));
	}

	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	protected Label getSelectALocationLabel() {
		return selectALocationLabel;
	}

	protected SProgressBar getProgressBar() {
		return progressBar;
	}
}
