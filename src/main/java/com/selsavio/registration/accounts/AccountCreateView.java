/*
 * Builds the add-account form as a one-column grid: a header label, an optional credentials block,
 * a hook for subclass fields, then a row with the test-environment checkbox, feedback label,
 * Cancel and Add Account. Which parts appear is set by a bit mask given at construction and tested
 * with hasStyle. Everything is built inside the constructor, so subclasses add content by
 * overriding createHeader or createCustomContents; these overrides run from the superclass
 * constructor, before any subclass field initializers. Controllers reach the widgets only through
 * the getters.
 */
package com.selsavio.registration.accounts;

import com.selsavio.base.Application;
import com.selsavio.util.gui.FeedbackLabel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class AccountCreateView extends Composite implements AccountViewInterface {

    private Button cancelButton;
    private Button createButton;
    private Button isTestEnvButton;
    private FeedbackLabel feedbackLabel;
    private Label header;
    private UsernamePasswordView credentialsView;

    /**
     * Flags combine with |; for example SHOW_CREDENTIALS | HIDE_TESTENVIRONMENT = 0x03 shows
     * credentials and drops the test checkbox.
     */
    public static final int NONE               = 0x00;
    public static final int SHOW_CREDENTIALS   = 0x01;  //0001
    public static final int HIDE_TESTENVIRONMENT   = 0x02;  //0010
    public static final int SHOW_PROMO_CONTENT = 0x04;  //0100
    public static final int HIDE_ACCOUNT_TYPE_CHOICE = 0x08;  //1000

    private int createViewStyle = NONE;

    public AccountCreateView(Composite parent, int style, int createViewStyle) {
        super(parent, style);
        // Set before createContents so that every hasStyle check during building sees the caller's
        // options.
        this.createViewStyle = createViewStyle;

        GridLayout gl = new GridLayout(1, false);
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        setLayout(gl);

        createContents();
    }

    private void createContents() {

        createHeader();

        createCredentials();

        createCustomContents(this);

        createButtons();
    }

    protected void createButtons() {
        Composite buttonWrapper = new Composite(this, SWT.NONE);
        // Four columns: the checkbox spans all four on its own row, then the feedback label,
        // Cancel and Add Account share the next row.
        GridLayout buttonsLayout = new GridLayout(4, false);
        buttonsLayout.marginHeight = 0;
        buttonsLayout.marginWidth = 0;
        buttonWrapper.setLayout(buttonsLayout);
        buttonWrapper.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));

        if (Application.isDeveloper() && !hasStyle(HIDE_TESTENVIRONMENT)) {
            isTestEnvButton = new Button(buttonWrapper, SWT.CHECK);
            isTestEnvButton.setText("Use Test Environment");
            isTestEnvButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 4, 1));
        }

        feedbackLabel = new FeedbackLabel(buttonWrapper, SWT.WRAP, 300, 500);
        // The feedback label grabs the spare width, which pushes the two buttons to the right
        // edge.
        feedbackLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));

        cancelButton = new Button(buttonWrapper, SWT.PUSH);
        cancelButton.setText("Cancel");
        cancelButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));

        createButton = new Button(buttonWrapper, SWT.PUSH);
        createButton.setText("Add Account");
        createButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        // Starts disabled; a controller enables it, for example once both credential fields are
        // non-empty.
        createButton.setEnabled(false);
    }

    protected void createHeader() {
        header = new Label(this, SWT.NONE);
        header.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
    }

    protected void createCredentials() {
        if (hasStyle(SHOW_CREDENTIALS)) {
            new Label(this, SWT.NONE); //spacer
            credentialsView = createCredentialsView();
            GridData ld = new GridData(SWT.CENTER, SWT.CENTER, true, false);
            credentialsView.setLayoutData(ld);
        }
    }

    protected UsernamePasswordView createCredentialsView() {
        return  new UsernamePasswordView(this, SWT.NONE, SWT.DEFAULT, false);
    }

    protected boolean hasStyle(int createViewStyleOption) {
        // Every bit of the option must be set; with style 0x05, option 0x04 gives 0x04 == 0x04 and
        // so true, while option 0x02 gives 0 and so false.
        return (createViewStyle & createViewStyleOption) == createViewStyleOption;
    }

    protected void createCustomContents(Composite parent) {

    }

    protected Label getHeader() {
        return header;
    }

    public FeedbackLabel getFeedbackLabel() {
        return feedbackLabel;
    }

    public Button getTestEnvironmentButton() {
        return isTestEnvButton;
    }

    public UsernamePasswordView getCredentialsView() {
        return credentialsView;
    }

    public boolean hasCredentialsView() {
        // Null unless SHOW_CREDENTIALS was given, so callers check this before using
        // getCredentialsView.
        return credentialsView != null;
    }

    public Button getCancelButton() {
        return cancelButton;
    }

    public Button getCreateButton() {
        return createButton;
    }

    public int getPreferredWidth() {
        // With credentials the dialog is sized 350 wide; otherwise SWT.DEFAULT lets the shell work
        // out its own width.
        return hasStyle(SHOW_CREDENTIALS) ? 350 : SWT.DEFAULT;
    }

}
