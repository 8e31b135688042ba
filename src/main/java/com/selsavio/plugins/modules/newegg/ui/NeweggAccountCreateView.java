/*
 * Builds the Newegg form shown when a new account is created: a two-column grid with a seller ID
 * field, a masked secret key field and a help link spanning both columns, placed inside the base
 * account-create view with its test-environment option hidden. The three widget fields are
 * package-visible, so the create controller in this package can attach listeners and read their
 * text.
 */
package com.selsavio.plugins.modules.newegg.ui;

import com.selsavio.registration.accounts.AccountCreateView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

public class NeweggAccountCreateView extends AccountCreateView {
	Text sellerId;
	Link helpLink;
	Text secretKey;

	public NeweggAccountCreateView(@NotNull Composite parent, int style) {
		super(parent, style, AccountCreateView.HIDE_TESTENVIRONMENT);
	}

	/**
	 * Called by the base view to add the account-specific widgets; each label and its field fill
	 * one row of the two-column grid.
	 */
	protected void createCustomContents(@NotNull Composite parent) {
		Composite group = new Composite(this, SWT.None);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.marginWidth = 10;
		group.setLayout(gridLayout);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		group.setLayoutData(gridData);

		Label sellerIdLabel = new Label(group, SWT.NONE);
		sellerIdLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false));
		sellerIdLabel.setText("Newgg Seller ID:");
		sellerId = new Text(group, SWT.BORDER);
		sellerId.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

		Label secretKeyLabel = new Label(group, SWT.NONE);
		secretKeyLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false));
		secretKeyLabel.setText("Secret Key:");
		secretKey = new Text(group, SWT.PASSWORD | SWT.BORDER);
		secretKey.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		helpLink = new Link(group, SWT.NONE);
		// The horizontal span of 2 puts the link on its own row, right-aligned across both
		// columns.
		GridData gd_helpLink = new GridData(SWT.RIGHT, SWT.CENTER, true, false,
				2, 1);
		helpLink.setLayoutData(gd_helpLink);
		// The href value is never opened as an address; the controller's selection listener opens
		// the bundled help text instead.
		helpLink.setText("<a href=\"0\">How to set this up: click here</a>");
	}

	public int getPreferredWidth() {
		return 500;
	}
}
