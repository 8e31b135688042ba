/*
 * Builds the create-account form for a WooCommerce account. It is the base create view with its
 * test-environment option hidden, plus a two-column group holding a right-aligned label, the
 * plugin URL field and a help link. The two fields are set in createCustomContents rather than the
 * constructor, and the controller's wireEvents reads both of them to attach its listeners.
 */
package com.selsavio.plugins.modules.woocommerce.ui;

import com.selsavio.registration.accounts.AccountCreateView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

public class WooCommerceAccountCreateView extends AccountCreateView {
	/**
	 * Package-visible so the controller can add its modify listener and read the URL text.
	 */
	@NotNull Text pluginUrl;
	@NotNull Link helpLink;
	
	public WooCommerceAccountCreateView(Composite parent, int style) {
		super(parent, style, AccountCreateView.HIDE_TESTENVIRONMENT);
	}
	
	protected void createCustomContents(Composite parent) {
		Composite group = new Composite(this, SWT.NONE);
		GridLayout gridLayout_1 = new GridLayout();
		gridLayout_1.numColumns = 2;
		gridLayout_1.marginWidth = 10;
		group.setLayout(gridLayout_1);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		group.setLayoutData(gridData);
		Label apiBaseLabel = new Label(group, SWT.NONE);
		apiBaseLabel.setAlignment(SWT.RIGHT);
		GridData apiBaseData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		apiBaseLabel.setLayoutData(apiBaseData);
		apiBaseLabel.setText("ReadyShipper Plugin URL:");
		pluginUrl = new Text(group, SWT.BORDER);
		GridData pluginLayoutData = new GridData(SWT.FILL, SWT.CENTER, true,
				false);
		// Gives the URL field a preferred width of 300 pixels; because it also grabs horizontal
		// space, it can grow wider than that.
		pluginLayoutData.widthHint = 300;
		pluginUrl.setLayoutData(pluginLayoutData);		
		helpLink = new Link(group, SWT.NONE);
		// A span of two columns puts the link on its own row, right-aligned under the label and
		// field.
		GridData gd_helpLink = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 2, 1);
		helpLink.setLayoutData(gd_helpLink);
		helpLink.setText("<a>Click here</a> for detailed instructions.");
	}
	
	@Override
	public int getPreferredWidth() {
		// A fixed value that does not depend on the contents built above.
		return 500;
	}
}
