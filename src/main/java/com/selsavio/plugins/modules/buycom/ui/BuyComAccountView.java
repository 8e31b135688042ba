/*
 * Lays out the settings panel for an existing Buy.com account: an "Account Settings" group holding
 * an alias field, FTP URL, username and password fields, a help link and a feedback label. The
 * widgets are protected so subclasses can fill and read them. setFeedback forwards status messages
 * to the feedback label.
 */
package com.selsavio.plugins.modules.buycom.ui;

import com.selsavio.util.gui.FeedbackLabel;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import com.selsavio.util.gui.SHintText;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

public class BuyComAccountView extends Composite {
    protected Text storeUrl;
    protected Text username;
    protected Text password;
    protected Link helpLink;
    protected SHintText accountNameText;
    private FeedbackLabel feedbackLabel;
    private static final int LABEL_WIDTH = 180;

    public BuyComAccountView(Composite parent, int style) {
        super(parent, style);
        createContents();
    }

    protected void createContents() {
        // Outer grid of two columns; the settings group spans both and fills the width.
        GridLayout gridLayout = new GridLayout();
        gridLayout.horizontalSpacing = 10;
        gridLayout.numColumns = 2;
        gridLayout.marginHeight = 15;
        gridLayout.marginWidth = 0;
        setLayout(gridLayout);

        Group accountSettingsGroup = new Group(this, SWT.NONE);
        accountSettingsGroup.setText("Account Settings");
        accountSettingsGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
        GridLayout accountSettingsGridLayout = new GridLayout();
        accountSettingsGridLayout.marginWidth = 10;
        // Inside the group each row pairs a right-aligned label with a field that grabs the
        // remaining width.
        accountSettingsGridLayout.numColumns = 2;
        accountSettingsGroup.setLayout(accountSettingsGridLayout);

        final Label accountNameLabel = new Label(accountSettingsGroup, SWT.NONE);
        accountNameLabel.setAlignment(SWT.TRAIL);
        GridData accountNameLabelGridData = new GridData(SWT.TRAIL, SWT.CENTER, false, false);
        // The 180-pixel width hint on the labels that set it keeps those rows' fields starting at
        // the same position.
        accountNameLabelGridData.widthHint = LABEL_WIDTH;
        accountNameLabel.setLayoutData(accountNameLabelGridData);
        accountNameLabel.setText("Account alias:");
        accountNameText = new SHintText(accountSettingsGroup, SWT.BORDER);
        accountNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        Label storeUrlLabel = new Label(accountSettingsGroup, SWT.NONE);
        storeUrlLabel.setAlignment(SWT.TRAIL);
        GridData layoutData = new GridData(SWT.TRAIL, SWT.CENTER, false, false);
        layoutData.widthHint = LABEL_WIDTH;
        storeUrlLabel.setLayoutData(layoutData);
        storeUrlLabel.setText("Buy.com FTP URL:");

        storeUrl = new Text(accountSettingsGroup, SWT.BORDER);
        storeUrl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        Label usernameLabel = new Label(accountSettingsGroup, SWT.NONE);
        usernameLabel.setAlignment(SWT.TRAIL);
        GridData usernameLabelData = new GridData(SWT.TRAIL, SWT.CENTER, false, false);
        usernameLabelData.widthHint = LABEL_WIDTH;
        usernameLabel.setLayoutData(usernameLabelData);
        usernameLabel.setText("Username:");
        username = new Text(accountSettingsGroup, SWT.BORDER);
        GridData usernameData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        username.setLayoutData(usernameData);

        Label passwordLabel = new Label(accountSettingsGroup, SWT.NONE);
        passwordLabel.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false, false));
        passwordLabel.setText("Password:");
        // SWT.PASSWORD masks the typed password.
        password = new Text(accountSettingsGroup, SWT.BORDER | SWT.PASSWORD);
        GridData apiKeyData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        password.setLayoutData(apiKeyData);

        // Blank label occupies the label column so the help link sits under the fields.
        new Label(accountSettingsGroup, SWT.NONE);
        helpLink = new Link(accountSettingsGroup, SWT.WRAP);
        helpLink.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // The anchor carries href 0, which SWT hands to selection listeners as the event text.
        helpLink.setText("<a href=\"0\">How to set this up: click here</a>");

        // Another spacer, then a nested four-column composite with no margins whose first cell
        // holds the feedback label.
        new Label(accountSettingsGroup, SWT.NONE);
        Composite composite = new Composite(accountSettingsGroup, SWT.NONE);
        GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        composite.setLayoutData(gridData);
        GridLayout gridLayout_2 = new GridLayout();
        gridLayout_2.marginWidth = 0;
        gridLayout_2.marginHeight = 0;
        gridLayout_2.numColumns = 4;
        composite.setLayout(gridLayout_2);
        feedbackLabel = new FeedbackLabel(composite, SWT.WRAP);
        GridData feedbackLabelData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        feedbackLabel.setLayoutData(feedbackLabelData);
    }

    /**
     * Forwards the status and message to the feedback label; the status must not be null.
     */
    protected void setFeedback(@NotNull FeedbackLabel.FeedbackStatus status, String message) {
        feedbackLabel.setFeedback(status, message);
    }

    public FeedbackLabel getFeedbackLabel() {
        return feedbackLabel;
    }

}
