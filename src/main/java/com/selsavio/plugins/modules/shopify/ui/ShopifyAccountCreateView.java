/*
 * Builds the form for creating a Shopify store account: a two-column grid with labelled fields for
 * the store URL, API key and password, plus a help link across both columns. The widget fields are
 * package-visible so the controller in this package can read their text and attach listeners. They
 * are null until createCustomContents has run.
 */
package com.selsavio.plugins.modules.shopify.ui;

import com.selsavio.registration.accounts.AccountCreateView;
import com.selsavio.util.gui.SHintText;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

public class ShopifyAccountCreateView extends AccountCreateView {
    Text apiKey;
    Text password;
    SHintText storeUrl;
    Link helpLink;

    public ShopifyAccountCreateView(Composite parent, int style) {
        super(parent, style, AccountCreateView.HIDE_TESTENVIRONMENT);
    }

    @Override protected void createCustomContents(Composite parent) {

        // The group is created on this view rather than on the parent argument, and it takes extra
        // space in both directions.
        Composite group = new Composite(this, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.marginWidth = 10;
		group.setLayout(gridLayout);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		group.setLayoutData(gridData);


        Label storeUrlLabel = new Label(group, SWT.NONE);
        storeUrlLabel.setAlignment(SWT.RIGHT);
        GridData storeUrlData=new GridData(SWT.LEFT, SWT.CENTER, false, false);
        storeUrlLabel.setLayoutData(storeUrlData);
        storeUrlLabel.setText("Shopify Store URL:");
        // The hint shows the expected form of the store URL while the field is empty.
        storeUrl = new SHintText(group, SWT.BORDER);
		storeUrl.setHint("https://yourstore.myshopify.com");
        storeUrl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        Label userKeyLabel = new Label(group, SWT.NONE);
        userKeyLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        userKeyLabel.setText("API Key:");
        apiKey = new Text(group, SWT.BORDER);
        apiKey.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

        Label passwordLabel = new Label(group, SWT.NONE);
        passwordLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        passwordLabel.setText("Password:");
        // SWT.PASSWORD masks the typed characters.
        password = new Text(group, SWT.BORDER | SWT.PASSWORD);
        password.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        helpLink = new Link(group, SWT.NONE);
        // Spanning both columns and aligning right places the link at the right edge beneath the
        // three input rows.
        GridData helpLinkData = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 2, 1);
        helpLink.setLayoutData(helpLinkData);
        // The href value is not used as a target; the controller's selection listener opens help
        // whichever link is clicked.
        helpLink.setText("<a href=\"0\">How to set this up: click here</a>");
    }

    @Override public int getPreferredWidth() {
        return 500;
    }
}
