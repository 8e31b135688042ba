/*
 * Builds the Yahoo-specific part of the account-creation form: a store ID field, a masked partner
 * access token field, a starting order ID field with a hint, and a help link, laid out as
 * label/field pairs in a two-column grid. The base view calls createCustomContents to place these
 * inside its own layout. The widgets are public fields so a controller can read their text and
 * attach listeners to them. The constructor flag hides the base view's test-environment option.
 */
package com.selsavio.plugins.modules.yahoows.ui;

import com.selsavio.registration.accounts.AccountCreateView;
import org.eclipse.swt.widgets.Label;
import com.selsavio.util.gui.SHintText;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

public class YahooAccountCreateView extends AccountCreateView {

	public Text token;
	public Text storeId;
	public SHintText startingOrderId;
	public Link helpLink;

	public YahooAccountCreateView(Composite parent, int style) {
		super(parent, style, AccountCreateView.HIDE_TESTENVIRONMENT);
	}

	@Override
	protected void createCustomContents(Composite parent) {
		Composite groupCredentials = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		groupCredentials.setLayout(layout);
		groupCredentials.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		
		Label lblStoreId = new Label(groupCredentials, SWT.NONE);
		lblStoreId.setAlignment(SWT.RIGHT);
		GridData gdLblStoreId = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		lblStoreId.setLayoutData(gdLblStoreId);
		lblStoreId.setText("Store ID:");

		storeId = new Text(groupCredentials, SWT.BORDER);
		GridData gdStoreId = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gdStoreId.widthHint = 342;
		storeId.setLayoutData(gdStoreId);
				
		Label lblToken = new Label(groupCredentials, SWT.NONE);
		lblToken.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		lblToken.setText("Partner Access Token:");
		lblToken.setAlignment(SWT.RIGHT);

		// When the layout asks for a natural width, this reports 100 pixels with the normal
		// height, so the token's preferred width does not grow with its content while FILL with
		// horizontal grab still stretches it across the column; explicit width hints pass straight
		// through.
		token = new Text(groupCredentials, SWT.BORDER | SWT.PASSWORD){
			@Override
			public @NotNull Point computeSize(int wHint, int hHint, boolean changed) {
				return (wHint == SWT.DEFAULT) ? new Point(100, super.computeSize(wHint, hHint, changed).y) : super.computeSize(wHint, hHint, changed);
			}

			// SWT refuses subclasses of its widgets unless checkSubclass is overridden, so the
			// empty body is what lets this anonymous subclass be created.
			@Override
			protected void checkSubclass() {}
		};
		token.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		Label lblStartingOrderId = new Label(groupCredentials, SWT.NONE);
		lblStartingOrderId.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		lblStartingOrderId.setText("Starting Order ID:");
		lblStartingOrderId.setAlignment(SWT.RIGHT);

		startingOrderId = new SHintText(groupCredentials, SWT.BORDER);
		startingOrderId.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		startingOrderId.setHint("First Order Id with the required Ready-to-Ship Order status");		
		
		// This empty filler label takes the first grid column, so the help link lands in the
		// second column beneath the fields.
		new Label(groupCredentials, SWT.NONE);
		helpLink = new Link(groupCredentials, SWT.WRAP);
		helpLink.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		helpLink.setText("<a>Click here</a> for detailed instructions.");		
	}

	@Override
	public int getPreferredWidth() {
		return 500;
	}

}
