/*
 * Lays out a username field and a password field in a two-column grid, each with a right-aligned
 * label on the left. Labels get the caller's width hint, and fields get FIELD_WIDTH and stretch
 * horizontally. The password is masked unless showPassword is set. A "Forgot Pass Phrase?" link
 * can be added below the fields. The widgets are created once in the constructor, and the getters
 * expose them so a controller can read, fill and listen to them.
 */
package com.selsavio.registration.accounts;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.Nullable;

public class UsernamePasswordView extends Composite {

    /**
     * Width hint in pixels for the username field, the password field and the optional link.
     */
    public static final int FIELD_WIDTH = 260;

    private final boolean     showPassword;
    private final boolean     showForgotPasswordLink;
    private       Text        username;
    private       Text        password;
    private final int         labelWidth;
    private       Label       usernameLabel;
    private       Label       passwordLabel;
    /**
     * Stays null unless showForgotPasswordLink was true at construction.
     */
    private       Link        forgotPassPhraseLink;

    public UsernamePasswordView(Composite parent, int style, int labelWidth, boolean showPassword) {
        this(parent, style, labelWidth, showPassword, false);
    }

    public UsernamePasswordView(Composite parent, int style, int labelWidth, boolean showPassword, boolean showForgotPasswordLink) {
        super(parent, style);
        this.showPassword = showPassword;
        this.showForgotPasswordLink = showForgotPasswordLink;
        GridLayout layout = new GridLayout(2, false);
        // Zero margins let the composite sit flush inside its parent's layout.
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        this.setLayout(layout);
        this.labelWidth = labelWidth;
        // Called last, after labelWidth and the flags are set, because createContents reads them.
        this.createContents();
    }

    /**
     * Creates the labels and fields, and the optional forgot pass phrase link.
     */
    private void createContents() {
        usernameLabel = new Label(this, SWT.NONE);
        usernameLabel.setText("Username:");
        usernameLabel.setAlignment(SWT.RIGHT);
        GridData labelData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
        labelData.widthHint = labelWidth;
        usernameLabel.setLayoutData(labelData);

        username = new Text(this, SWT.BORDER);
        GridData usernameData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        usernameData.widthHint = FIELD_WIDTH;
        username.setLayoutData(usernameData);

        passwordLabel = new Label(this, SWT.NONE);
        passwordLabel.setText("Password:");
        passwordLabel.setAlignment(SWT.RIGHT);
        labelData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
        labelData.widthHint = labelWidth;
        passwordLabel.setLayoutData(labelData);

        int passwordStyle = SWT.BORDER;
        if (!showPassword) {
            // SWT.PASSWORD masks the typed characters; with showPassword true the field is a plain
            // bordered text field.
            passwordStyle |= SWT.PASSWORD;
        }

        password = new Text(this, passwordStyle);
        GridData passwordData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        passwordData.widthHint = FIELD_WIDTH;
        password.setLayoutData(passwordData);

        if (showForgotPasswordLink) {
            // empty cell so the link lines up with the fields
            new Label(this, SWT.NONE);
            forgotPassPhraseLink = new Link(this, SWT.NONE);
            // The <A> markup makes SWT's Link draw the text as a clickable link. No selection
            // listener is added here, so the caller must attach one through
            // getForgotPassPhraseLink.
            forgotPassPhraseLink.setText("<A>Forgot Pass Phrase?</A>");
            GridData forgotPassData = new GridData(SWT.FILL, SWT.CENTER, true, false);
            forgotPassData.widthHint = FIELD_WIDTH;
            forgotPassPhraseLink.setLayoutData(forgotPassData);
        }
    }

    public Text getUsername() {
        return username;
    }

    public Text getPassword() {
        return password;
    }

    public Label getUsernameLabel() {
        return usernameLabel;
    }

    public Label getPasswordLabel() {
        return passwordLabel;
    }

    @Nullable
    public Link getForgotPassPhraseLink() {
        return forgotPassPhraseLink;
    }
}
