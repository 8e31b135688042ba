/*
 * Builds the Buy.com sign-in form shown when creating an account: a centered two-column grid of
 * labels and text fields for FTP URL, username and password, with a help link below. The
 * controller reads and wires these widgets through the getters, so they exist only after
 * createCustomContents has run.
 */
package com.selsavio.plugins.modules.buycom.ui;

import com.selsavio.registration.accounts.AccountCreateView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

public class BuyComAccountCreateView extends AccountCreateView {
    private static final int VIEW_WIDTH = 500;

    private Text storeUrl;
    private Text username;
    private Text password;
    private Link helpLink;
    private Composite signinLine;

    public BuyComAccountCreateView(Composite parent, int style) {
        // Passes the HIDE_TESTENVIRONMENT flag to the base view.
        super(parent, style, AccountCreateView.HIDE_TESTENVIRONMENT);
    }

    @Override
    protected void createCustomContents(Composite parent) {
        signinLine = new Composite(parent, SWT.NONE);
        // Two columns pair each label with its field; the composite is centered horizontally and
        // does not grow vertically.
        GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = 15;
        layout.marginWidth = 0;
        layout.verticalSpacing = 10;
        signinLine.setLayout(layout);
        GridData gd = new GridData(SWT.CENTER, SWT.CENTER, true, false);
        signinLine.setLayoutData(gd);

        Label storeUrlLabel = new Label(signinLine, SWT.NONE);
        storeUrlLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        storeUrlLabel.setText("Buy.com FTP URL:");
        storeUrl = new Text(signinLine, SWT.BORDER);
        // The field takes the spare width of the second column, so the three inputs line up at
        // equal width.
        GridData storeUrlData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        storeUrl.setLayoutData(storeUrlData);

        Label usernameLabel = new Label(signinLine, SWT.NONE);
        usernameLabel.setAlignment(SWT.TRAIL);
        usernameLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        usernameLabel.setText("Username:");
        username = new Text(signinLine, SWT.BORDER);
        GridData usernameData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        username.setLayoutData(usernameData);

        Label passwordLabel = new Label(signinLine, SWT.NONE);
        passwordLabel.setAlignment(SWT.TRAIL);
        passwordLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        passwordLabel.setText("Password:");
        // SWT.PASSWORD masks the typed password.
        password = new Text(signinLine, SWT.BORDER | SWT.PASSWORD);
        GridData apiKeyData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        password.setLayoutData(apiKeyData);

        // Empty label fills the label column so the help link lines up under the text fields.
        new Label(signinLine, SWT.NONE);
        helpLink = new Link(signinLine, SWT.WRAP);
        helpLink.setText("<a>How to set this up: click here</a>");
    }


    @Override
    public int getPreferredWidth() {
        // Fixed preferred width of 500 pixels for this view.
        return VIEW_WIDTH;
    }

    public Text getStoreUrl() { return storeUrl; }

    public Text getPassword() {
        return password;
    }

    public Text getUsername() {
        return username;
    }


    public Link getHelpLink() {
        return helpLink;
    }
}
