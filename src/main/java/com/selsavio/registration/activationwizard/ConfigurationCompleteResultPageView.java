/*
 * Builds a static success view: a one-column grid with a large done icon and a bold, centered
 * message, separated by empty labels used as spacer rows above, between and below.
 */
package com.selsavio.registration.activationwizard;

import com.swtdesigner.SWTResourceManager;
import com.selsavio.ui.Images;
import com.selsavio.util.Native;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class ConfigurationCompleteResultPageView extends Composite {

	public ConfigurationCompleteResultPageView(Composite parent, int style) {
		super(parent, style);
		createContents();
	}

	/**
	 * The GridLayout defaults to one column, so each label takes its own row, and each pair of
	 * empty labels adds blank vertical space.
	 */
	private void createContents() {
		GridLayout gridLayout = new GridLayout();
		gridLayout.horizontalSpacing = 15;
		gridLayout.verticalSpacing = 0;
		// marginTop is added on top of marginHeight, so the top gap is the platform vertical
		// margin plus 10 pixels.
		gridLayout.marginWidth = Native.H_MARGIN + 10;
		gridLayout.marginHeight = 10;
		gridLayout.marginTop = Native.V_MARGIN;
		setLayout(gridLayout);

		// Two blank rows above the icon.
		new Label(this, SWT.NONE);
		new Label(this, SWT.NONE);

		Label icon = new Label(this, SWT.NONE);
		icon.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		icon.setImage(Images.imageWithName("/com/selsavio/images/icons/done-big.png"));

		new Label(this, SWT.NONE);
		new Label(this, SWT.NONE);

		Label lblReadyshipperSuccessfullyConfigured = new Label(this, SWT.NONE);
		lblReadyshipperSuccessfullyConfigured.setAlignment(SWT.CENTER);
		lblReadyshipperSuccessfullyConfigured.setFont(SWTResourceManager.getFont("Segoe UI", 15, SWT.BOLD));
		// A 450-pixel width hint gives the centered text a fixed box, while the cell itself is
		// right-aligned.
		GridData gd_lblReadyshipperSuccessfullyConfigured = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
		gd_lblReadyshipperSuccessfullyConfigured.widthHint = 450;
		lblReadyshipperSuccessfullyConfigured.setLayoutData(gd_lblReadyshipperSuccessfullyConfigured);
		lblReadyshipperSuccessfullyConfigured.setText("ReadyShipper successfully configured.");

		new Label(this, SWT.NONE);
		new Label(this, SWT.NONE);

	}
}
