/*
 * A one-row strip for a single account: the account type icon on the left, an empty label that
 * takes the spare width and pushes the Activate and Add New Account buttons to the right edge. It
 * only creates the widgets; GenericAccountViewController sets the icon, the buttons' visibility
 * and their handlers through the getters.
 */
package com.selsavio.registration.accounts;

import com.selsavio.cordage.base.Icons;
import com.selsavio.ui.Images;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class GenericAccountView extends Composite {

	private Button activateButton;
	private Button addAccountButton;
	private Label header;

	public GenericAccountView(Composite parent, int style) {
		super(parent, style);
		createComponents();
	}

	private void createComponents() {
		// Four columns, one per widget, with zero spacing; the add button gets a 5-pixel indent
		// instead.
		GridLayout layout = new GridLayout(4, false);
		layout.marginHeight = 0;
		layout.marginBottom = 5;
		layout.marginWidth = 0;
		layout.horizontalSpacing = 0;
		setLayout(layout);

		header = new Label(this, SWT.NONE);
		// Placeholder icon, replaced by the account type's medium icon in the controller's
		// fillInData.
		header.setImage(Images.imageWithName(Icons.fedexMediumIcon));

		GridData headerLayout = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		header.setLayoutData(headerLayout);

		// A text-less label that grabs horizontal space and works as a spacer.
		Label separator = new Label(this, SWT.NONE);
		separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		activateButton = new Button(this, SWT.PUSH);
		activateButton.setText("Activate");
		activateButton.setToolTipText("Only one account of certain type could be active, so doing this will deactivate other ones.");
		activateButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));

		addAccountButton = new Button(this, SWT.PUSH);
		addAccountButton.setText("Add New Account...");
		addAccountButton.setToolTipText("Add new account of the same type.");
		final GridData gd_addAccountButton = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		gd_addAccountButton.horizontalIndent = 5;
		addAccountButton.setLayoutData(gd_addAccountButton);
	}

	protected Label getHeader() {
		return header;
	}

	protected Button getAddAccountButton() {
		return addAccountButton;
	}

	protected Button getActivateButton() {
		return activateButton;
	}
}
