/*
 * Lays out the ReadyCloud account settings panel. An Account Settings group holds the alias, the
 * username, a masked password and a feedback area. An Import Options group holds check boxes for
 * six billing statuses and three shipping statuses. The widgets are protected fields so code in
 * this package or in subclasses can fill them from an account and read them back; the view itself
 * loads and saves nothing. Both groups use two-column grids, with empty placeholder labels filling
 * left cells so each check box and the feedback label sit in the right column.
 */
package com.selsavio.plugins.modules.readycloud;

import com.selsavio.util.gui.FeedbackLabel;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import com.selsavio.util.gui.SHintText;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

public class ReadyCloudAccountView extends Composite {
    protected Text username;
    protected Text password;
    protected Link helpLink;
    protected SHintText accountNameText;
    /**
     * One check box per billing status, but nothing in this class ties a box to a BillingStatus
     * constant; whoever reads the boxes must keep that mapping.
     */
    protected Button billingStatusPaid;
    protected Button billingStatusPartiallyPaid;
    protected Button billingStatusPending;
    protected Button billingStatusRefunded;
    protected Button billingStatusPartiallyRefunded;
    protected Button billingStatusCancelled;

    protected Button shippingStatusFulfilled;
    protected Button shippingStatusPartiallyFulfilled;
    protected Button shippingStatusUnfulfilled;

    private FeedbackLabel feedbackLabel;

    /**
     * Width hint for the alias and username labels, so the left column is at least this wide. The
     * password and status labels set no hint and share that column.
     */
    private static final int LABEL_WIDTH = 180;

    public ReadyCloudAccountView(Composite parent, int style) {
        super(parent, style);
        createContents();
    }

    protected void createContents() {
        // Outer grid of two columns. Each group spans both, so the groups stack vertically at full
        // width.
        GridLayout gridLayout = new GridLayout();
        gridLayout.horizontalSpacing = 10;
        gridLayout.numColumns = 2;

        gridLayout.marginHeight = 15;
        gridLayout.marginWidth = 0;
        setLayout(gridLayout);

        Group accountSettingsGroup = new Group(this, SWT.NONE);
        accountSettingsGroup.setText("Account Settings");
        // Takes the full width but keeps its natural height at the top.
        accountSettingsGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
        GridLayout accountSettingsGridLayout = new GridLayout();
        accountSettingsGridLayout.marginWidth = 10;
        accountSettingsGridLayout.numColumns = 2;
        accountSettingsGroup.setLayout(accountSettingsGridLayout);

        Label accountNameLabel = new Label(accountSettingsGroup, SWT.NONE);
        accountNameLabel.setAlignment(SWT.RIGHT);
        // Right alignment keeps each label's text against its field in the right column.
        GridData accountNameLabelData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
        accountNameLabelData.widthHint = LABEL_WIDTH;
        accountNameLabel.setLayoutData(accountNameLabelData);
        accountNameLabel.setText("Account alias:");
        accountNameText = new SHintText(accountSettingsGroup, SWT.BORDER);
        accountNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        Label usernameLabel = new Label(accountSettingsGroup, SWT.NONE);
        usernameLabel.setAlignment(SWT.RIGHT);
        GridData usernameLabelData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
        usernameLabelData.widthHint = LABEL_WIDTH;
        usernameLabel.setLayoutData(usernameLabelData);
        usernameLabel.setText("Username:");
        username = new Text(accountSettingsGroup, SWT.BORDER);
        GridData usernameData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        username.setLayoutData(usernameData);

        Label passwordLabel = new Label(accountSettingsGroup, SWT.NONE);
        passwordLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        passwordLabel.setText("Password:");
        password = new Text(accountSettingsGroup, SWT.BORDER | SWT.PASSWORD);
        GridData apiKeyData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        password.setLayoutData(apiKeyData);

        // The placeholder takes the left cell so the feedback label lands in the right column. The
        // label spans two rows, and the second placeholder fills the left cell of that second row,
        // keeping the grid aligned.
        Label dummyLabel = new Label(accountSettingsGroup, SWT.NONE);
        feedbackLabel = new FeedbackLabel(accountSettingsGroup, SWT.WRAP);
        feedbackLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 2)); // span 2 rows
        dummyLabel = new Label(accountSettingsGroup, SWT.NONE);

        // Import Options Section
        Group importOptionsGroup = new Group(this, SWT.NONE);
        importOptionsGroup.setText("Import Options");
        importOptionsGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
        GridLayout importSettingsGridLayout = new GridLayout();
        importSettingsGridLayout.marginWidth = 10;
        importSettingsGridLayout.numColumns = 2;
        importOptionsGroup.setLayout(importSettingsGridLayout);

        // The label fills the left cell of the first row and Paid the right one. Each later box
        // follows a placeholder, e.g. row two is a placeholder then Partially Paid, so all six
        // boxes line up in the right column.
        Label billingStatusesLabel = new Label(importOptionsGroup, SWT.NONE);
        billingStatusesLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        billingStatusesLabel.setText("Import orders with following Billing Statuses:");

        billingStatusPaid = new Button(importOptionsGroup, SWT.CHECK);
        billingStatusPaid.setText("Paid");
        billingStatusPaid.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        dummyLabel = new Label(importOptionsGroup, SWT.NONE);

        billingStatusPartiallyPaid = new Button(importOptionsGroup, SWT.CHECK);
        billingStatusPartiallyPaid.setText("Partially Paid");
        billingStatusPartiallyPaid.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        dummyLabel = new Label(importOptionsGroup, SWT.NONE);

        billingStatusPending = new Button(importOptionsGroup, SWT.CHECK);
        billingStatusPending.setText("Pending");
        billingStatusPending.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        dummyLabel = new Label(importOptionsGroup, SWT.NONE);

        billingStatusRefunded = new Button(importOptionsGroup, SWT.CHECK);
        billingStatusRefunded.setText("Refunded");
        billingStatusRefunded.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        dummyLabel = new Label(importOptionsGroup, SWT.NONE);

        billingStatusPartiallyRefunded = new Button(importOptionsGroup, SWT.CHECK);
        billingStatusPartiallyRefunded.setText("Partially Refunded");
        billingStatusPartiallyRefunded.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        dummyLabel = new Label(importOptionsGroup, SWT.NONE);

        billingStatusCancelled = new Button(importOptionsGroup, SWT.CHECK);
        billingStatusCancelled.setText("Cancelled");
        billingStatusCancelled.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // Cancelled fills the right cell of the sixth row, so this label starts a new row in the
        // left column without needing a placeholder. The shipping boxes then follow the same
        // placeholder pattern.
        Label ShippingStatusesLabel = new Label(importOptionsGroup, SWT.NONE);
        ShippingStatusesLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        ShippingStatusesLabel.setText("Import orders with following Shipping Statuses:");

        // Laid out as Unfulfilled, Partially Fulfilled, Fulfilled, an order that differs from the
        // field declarations.
        shippingStatusUnfulfilled = new Button(importOptionsGroup, SWT.CHECK);
        shippingStatusUnfulfilled.setText("Unfulfilled");
        shippingStatusUnfulfilled.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        dummyLabel = new Label(importOptionsGroup, SWT.NONE);

        shippingStatusPartiallyFulfilled = new Button(importOptionsGroup, SWT.CHECK);
        shippingStatusPartiallyFulfilled.setText("Partially Fulfilled");
        shippingStatusPartiallyFulfilled.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        dummyLabel = new Label(importOptionsGroup, SWT.NONE);

        shippingStatusFulfilled = new Button(importOptionsGroup, SWT.CHECK);
        shippingStatusFulfilled.setText("Fulfilled");
        shippingStatusFulfilled.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    }

    /**
     * Shows a status and message in the area under the password field; the label is created by
     * createContents during construction.
     */
    protected void setFeedback(@NotNull FeedbackLabel.FeedbackStatus status, String message) {
        feedbackLabel.setFeedback(status, message);
    }

    public FeedbackLabel getFeedbackLabel() {
        return feedbackLabel;
    }
}
