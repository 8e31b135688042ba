/*
 * Builds the sign-in form of the account creation dialog: a centred two-column grid holding a
 * username field and a masked password field, each given a 250-pixel width hint. The controller
 * reads both Text widgets through the getters, and the base view's test-environment option is
 * hidden.
 */
package com.selsavio.plugins.modules.readycloud;

import com.selsavio.registration.accounts.AccountCreateView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ReadyCloudAccountCreateView extends AccountCreateView {
    private static final int VIEW_WIDTH = 500;
    private Text username;
    private Text password;
    private Composite signinLine;

    public ReadyCloudAccountCreateView(Composite parent, int style) {
        super(parent, style, AccountCreateView.HIDE_TESTENVIRONMENT);
    }

    protected void createCustomContents(Composite parent) {
        // Two columns put each label to the left of its field. The composite is centred
        // horizontally instead of stretched across the dialog.
        signinLine = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = 15;
        layout.marginWidth = 0;
        layout.verticalSpacing = 10;
        signinLine.setLayout(layout);
        GridData gd = new GridData(SWT.CENTER, SWT.CENTER, true, false);
        signinLine.setLayoutData(gd);

        // Labels are right-aligned and fill their cell, so their text sits flush against the
        // fields.
        Label usernameLabel = new Label(signinLine, SWT.NONE);
        usernameLabel.setAlignment(SWT.RIGHT);
        usernameLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        usernameLabel.setText("Username:");
        username = new Text(signinLine, SWT.BORDER);
        GridData usernameData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        usernameData.widthHint = 250;
        username.setLayoutData(usernameData);

        Label passwordLabel = new Label(signinLine, SWT.NONE);
        passwordLabel.setAlignment(SWT.RIGHT);
        passwordLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        passwordLabel.setText("Password:");
        // SWT.PASSWORD masks the typed characters.
        password = new Text(signinLine, SWT.BORDER | SWT.PASSWORD);
        GridData gData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gData.widthHint = 250;
        password.setLayoutData(gData);
    }

    /**
     * Returns the live widgets, so callers read the current text and can attach listeners.
     */
    public Text getPassword() {
        return password;
    }

    public Text getUsername() {
        return username;
    }

    /**
     * Reports a fixed 500-pixel width to the base view.
     */
    public int getPreferredWidth() {
        return VIEW_WIDTH;
    }
}
