/*
 * Builds an SWT settings panel for a UPS account as a two-column grid of groups: read-only account
 * data and address, editable defaults, a Mail Innovations cost center block, Quantum View Notify
 * checkboxes, third-party billing, and a negotiated-rates line. The constructor sets the outer
 * layout and then calls createContents, which calls createMailInnovationsGroup part way through,
 * so every widget exists once construction returns. The view adds no listeners and loads no values
 * beyond a few defaults; other code reaches the widgets through the getters to fill and read them.
 * The two test checkboxes exist only when Application.isDeveloper() is true.
 */
package com.selsavio.upsonline;

import com.selsavio.base.Application;
import com.selsavio.cordage.upsonline.USPSEndorsementService;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.util.gui.SwtAddress;
import com.selsavio.util.gui.SwtCombo;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.Nullable;

public class UPSAccountSettingsView extends Composite {

    /**
     * Link whose anchor has an empty href, so clicking it does nothing unless a selection listener
     * is added through getQuantumHelpLink.
     */
    private Link quantumHelpLink;
    /**
     * Shows "N/A" until setAccountNumber receives a non-empty value.
     */
    private Label upsAccountLabel;
    private Button useThirdPartyButton;
    private Combo thirdPartyCountryCombo;
    private Text thirdPartyZipText;
    private Text thirdPartyAccountText;
    private Combo pickupTypeCombo;
    private Combo customerClassificationCombo;
    private Button notifyShipperButton;
    private Button notifyRecipientButton;
    private Button btnAddressValidation;
    /**
     * Stays null unless Application.isDeveloper() was true during construction, and
     * testEnvironment below follows the same rule; callers of getTestMode and getTestEnvironment
     * must handle null.
     */
    private Button testMode;
    private Button testEnvironment;
    private Combo packageTypeCombo;

    public UPSAccountSettingsView(Composite parent, int style) {
        super(parent, style);

        // The outer grid places children in creation order, two cells per row; groups that span 2
        // take a full row. The Mail Innovations group and the negotiated-rates line set no span,
        // so each takes a single cell.
        GridLayout gridLayout = new GridLayout(2, false);
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        // Puts the 10-pixel vertical gap between the stacked groups; zero margins let the groups
        // line up with the parent's edges.
        gridLayout.verticalSpacing = 10;
        setLayout(gridLayout);
        createContents();
    }

    private Button enableNegotiatedRatesButton;
    private Label negotiatedRatesStatus;
    private Text accountNameText;
    private SwtAddress addressComposite;
    private Combo endorsementService;

    /**
     * Create contents of the view part.
     */
    private void createContents() {

        // First row of the panel: the account number pair, then the address composite spanning
        // both inner columns.
        Group accountDataGroup = new Group(this, SWT.NONE);
        accountDataGroup.setText("Account Data");
        accountDataGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        GridLayout accountData_gl = new GridLayout(2, false);
        accountData_gl.marginHeight = 10;
        accountData_gl.marginWidth = 10;
        accountDataGroup.setLayout(accountData_gl);

        Label accountLabel = new Label(accountDataGroup, SWT.NONE);
        accountLabel.setText("Your UPS Account #:");
        accountLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));

        upsAccountLabel = new Label(accountDataGroup, SWT.NONE);
        upsAccountLabel.setText("N/A");
        upsAccountLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

        addressComposite = new SwtAddress(accountDataGroup, SWT.NONE);
        // The address is display-only here; nothing in this class makes it editable again.
        addressComposite.setEditable(false);
        GridData address_gd = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
        // Pushes the address down so it reads as a separate block under the account number line.
        address_gd.verticalIndent = 10;
        addressComposite.setLayoutData(address_gd);

        // Settings and Defaults
        Group settingsGroup = new Group(this, SWT.NONE);
        settingsGroup.setText("Settings and Defaults");
        settingsGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        GridLayout account_gl = new GridLayout(2, false);
        account_gl.marginHeight = 10;
        account_gl.marginWidth = 10;
        settingsGroup.setLayout(account_gl);

        Label accountNameLabel = new Label(settingsGroup, SWT.NONE);
        accountNameLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        accountNameLabel.setText("Account alias:");

        accountNameText = new Text(settingsGroup, SWT.BORDER);
        accountNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

        // Empty label fills the left label column so the checkbox lands in the right input column;
        // without it the checkbox would take the label cell and shift every later label/field pair
        // by one cell. The same pattern is used before each checkbox that has no label.
        new Label(settingsGroup, SWT.NONE);
        btnAddressValidation = new Button(settingsGroup, SWT.CHECK);
        // Address validation starts checked; nothing in this class changes that default.
        btnAddressValidation.setSelection(true);
        btnAddressValidation.setText("Address Validation");

        // Each developer-only block adds a placeholder label plus a checkbox, keeping the
        // two-column pairing intact whether or not the block runs.
        if (Application.isDeveloper()) {
            new Label(settingsGroup, SWT.NONE);

            testMode = new Button(settingsGroup, SWT.CHECK);
            testMode.setText("Test Mode");
        }

        if (Application.isDeveloper()) {
            new Label(settingsGroup, SWT.NONE);

            testEnvironment = new Button(settingsGroup, SWT.CHECK);
            testEnvironment.setText("Test Environment");
            // Created disabled, and nothing in this class enables it.
            testEnvironment.setEnabled(false);
        }

        Label packageTypeLbl = new Label(settingsGroup, SWT.NONE);
        packageTypeLbl.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        packageTypeLbl.setText("Default Package Type:");

        // Read-only, so the user can only pick one of the items set here; a visible count of 20
        // lets lists up to 20 entries open without scrolling.
        packageTypeCombo = new SwtCombo(settingsGroup, SWT.READ_ONLY);
        packageTypeCombo.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, false, false));
        packageTypeCombo.setItems(new String[] { "Package Type 1", "Package Type 2" });
        packageTypeCombo.setVisibleItemCount(20);

        Label pickupType_Label = new Label(settingsGroup, SWT.NONE);
        pickupType_Label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        pickupType_Label.setText("Pickup Type:");

        // Pickup type and customer classification combos are created without READ_ONLY, so they
        // accept typed text, and they get no items here; they are filled through their getters.
        pickupTypeCombo = new SwtCombo(settingsGroup, SWT.NONE);
        pickupTypeCombo.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, false, false));

        Label customerClassification_Label = new Label(settingsGroup, SWT.NONE);
        customerClassification_Label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        customerClassification_Label.setText("Customer Classification:");

        customerClassificationCombo = new SwtCombo(settingsGroup, SWT.NONE);
        customerClassificationCombo.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, false, false));

        Label endorsementServiceLabel = new Label(settingsGroup, SWT.NONE);
        endorsementServiceLabel.setText("USPS Endorsement Service:");

        // Read-only combo whose items come from USPSEndorsementService.services, converted to
        // display strings by CoreUtil.toString, in that array's order.
        endorsementService = new SwtCombo(settingsGroup, SWT.BORDER
                | SWT.READ_ONLY);
        endorsementService.setItems(CoreUtil.toString(USPSEndorsementService.services.array()));
        endorsementService.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, false, false));

        // Called at this point so the Mail Innovations group is added to this composite right
        // after settingsGroup; moving the call changes where the group appears in the outer grid.
        createMailInnovationsGroup();

        // Spans both columns; because the Mail Innovations group fills only one cell, GridLayout
        // cannot fit this span in the rest of that row and starts a new row for it.
        Group notificationsGroup = new Group(this, SWT.NONE);
        notificationsGroup.setText("Quantum View Notify");
        notificationsGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2,
                1));
        GridLayout notifications_gl = new GridLayout(2, false);
        notifications_gl.marginHeight = 10;
        notifications_gl.marginWidth = 10;
        notificationsGroup.setLayout(notifications_gl);

        // Shipper checkbox spans both inner columns so the recipient checkbox and the help link
        // share the next row.
        notifyShipperButton = new Button(notificationsGroup, SWT.CHECK);
        notifyShipperButton.setText("Notify Shipper");
        notifyShipperButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false,
                false, 2, 1));

        // Recipient checkbox grabs the spare width, which pushes the right-aligned help link to
        // the far edge of the group.
        notifyRecipientButton = new Button(notificationsGroup, SWT.CHECK);
        notifyRecipientButton.setText("Notify Recipient");
        notifyRecipientButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true,
                false));

        quantumHelpLink = new Link(notificationsGroup, SWT.NONE);
        quantumHelpLink.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        quantumHelpLink.setText("<a href=\"\">About Quantum View Notify</a>");

        // Third-party checkbox and its account, zip and country fields are created independently;
        // this class does not enable or disable the fields by the checkbox state.
        Group thirdPartyBillingGroup = new Group(this, SWT.NONE);
        thirdPartyBillingGroup.setText("Third Party Billing");
        thirdPartyBillingGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
                false, 2, 1));
        GridLayout thirdParty_gl = new GridLayout(2, false);
        thirdParty_gl.marginHeight = 10;
        thirdParty_gl.marginWidth = 10;
        thirdPartyBillingGroup.setLayout(thirdParty_gl);

        new Label(thirdPartyBillingGroup, SWT.NONE);
        useThirdPartyButton = new Button(thirdPartyBillingGroup, SWT.CHECK);
        useThirdPartyButton.setText("Use Third Party Billing");

        Label thirdPartyAccountLabel = new Label(thirdPartyBillingGroup, SWT.NONE);
        thirdPartyAccountLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
                false));
        thirdPartyAccountLabel.setText("3rd Party Account #:");

        thirdPartyAccountText = new Text(thirdPartyBillingGroup, SWT.BORDER);
        thirdPartyAccountText.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, false,
                false));

        Label thirdPartyZipLabel = new Label(thirdPartyBillingGroup, SWT.NONE);
        thirdPartyZipLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        thirdPartyZipLabel.setText("3rd Party Zip Code:");

        thirdPartyZipText = new Text(thirdPartyBillingGroup, SWT.BORDER);
        thirdPartyZipText.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, false, false));

        Label thirdPartyCountryLabel = new Label(thirdPartyBillingGroup, SWT.NONE);
        thirdPartyCountryLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
                false));
        thirdPartyCountryLabel.setText("3rd Party Country:");

        // Editable country combo with no items; it is filled through getThirdPartyCountryCombo.
        thirdPartyCountryCombo = new SwtCombo(thirdPartyBillingGroup, SWT.NONE);
        thirdPartyCountryCombo.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, false,
                false));

        // Zero-margin two-column strip holding the status label and the Enable button; it sets no
        // layout data, so it sits in one cell at the start of the last outer row.
        Composite negotiatedRatesLine = new Composite(this, SWT.NONE);
        GridLayout gl = new GridLayout(2, false);
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        negotiatedRatesLine.setLayout(gl);
        negotiatedRatesStatus = new Label(negotiatedRatesLine, SWT.NONE);
        negotiatedRatesStatus.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        // Starting text only; getNegotiatedRatesStatus gives access for updating it.
        negotiatedRatesStatus.setText("Negotiated rates status...");

        enableNegotiatedRatesButton = new Button(negotiatedRatesLine, SWT.PUSH);
        enableNegotiatedRatesButton.setText("Enable");
    }

    private Text costCenterText;
    private Combo costCenterImportFieldNameCombo;
    private Button costCenterRadio;
    private Button costCenterImportRadio;

    /**
     * Builds a three-column group: each row is label, input, then an unlabeled radio button. The
     * two radios share this parent, so SWT treats them as one radio group and selecting one clears
     * the other, letting a caller tell whether the typed cost center or the import field is
     * chosen.
     */
    private void createMailInnovationsGroup() {
        Group mailInnovationsGroup = new Group(this, SWT.NONE);
        mailInnovationsGroup.setText("Mail Innovations");
        // Uses the default span of 1 and top alignment, so it takes one outer cell and grows
        // horizontally within it.
        mailInnovationsGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        GridLayout layout = new GridLayout(3, false);
        layout.marginHeight = 10;
        layout.marginWidth = 10;
        mailInnovationsGroup.setLayout(layout);

        Label costCenterLabel = new Label(mailInnovationsGroup, SWT.NONE);
        costCenterLabel.setText("Cost Center:");
        costCenterLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));

        costCenterText = new Text(mailInnovationsGroup, SWT.BORDER);
        costCenterText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        costCenterRadio = new Button(mailInnovationsGroup, SWT.RADIO);

        Label costCenterImport = new Label(mailInnovationsGroup, SWT.NONE);
        costCenterImport.setText("Cost Center Import:");
        costCenterImport.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));

        // Read-only drop-down with no items here; the import field names must be supplied through
        // getCostCenterImportFieldNameCombo.
        costCenterImportFieldNameCombo = new SwtCombo(mailInnovationsGroup, SWT.DROP_DOWN
                | SWT.READ_ONLY);
        costCenterImportFieldNameCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
                false));

        costCenterImportRadio = new Button(mailInnovationsGroup, SWT.RADIO);
    }

    protected Link getQuantumHelpLink() {
        return this.quantumHelpLink;
    }

    protected Combo getThirdPartyCountryCombo() {
        return thirdPartyCountryCombo;
    }

    protected Combo getPickupTypeCombo() {
        return pickupTypeCombo;
    }

    protected Combo getCustomerClassificationCombo() {
        return customerClassificationCombo;
    }

    protected Combo getPackageTypeCombo() {
        return packageTypeCombo;
    }

    /**
     * Null or empty input leaves the label unchanged, so a label still showing "N/A" keeps it; for
     * "12345" the label shows "12345".
     */
    protected void setAccountNumber(@Nullable String accNumber) {
        if (accNumber != null && !accNumber.isEmpty()) upsAccountLabel.setText(accNumber);
    }

    protected Button getBtnAddressValidation() {
        return btnAddressValidation;
    }

    /**
     * Returns null when the view was built for a non-developer.
     */
    public Button getTestMode() {
        return testMode;
    }

    /**
     * Returns null for non-developers; otherwise a checkbox that starts disabled.
     */
    public Button getTestEnvironment() {
        return testEnvironment;
    }

    protected Button getUseThirdPartyButton() {
        return useThirdPartyButton;
    }

    protected Text getThirdPartyAccountText() {
        return thirdPartyAccountText;
    }

    protected Text getThirdPartyZipText() {
        return thirdPartyZipText;
    }

    protected Button getNotifyShipperButton() {
        return notifyShipperButton;
    }

    protected Button getNotifyRecipientButton() {
        return notifyRecipientButton;
    }

    protected Text getAccountNameText() {
        return accountNameText;
    }

    public Label getNegotiatedRatesStatus() {
        return negotiatedRatesStatus;
    }

    public Button getEnableNegotiatedRatesButton() {
        return enableNegotiatedRatesButton;
    }

    public SwtAddress getAddressComposite() {
        return addressComposite;
    }

    protected Combo getEndorsementServiceCombo() {
        return this.endorsementService;
    }

    public Combo getCostCenterImportFieldNameCombo() {
        return costCenterImportFieldNameCombo;
    }

    /**
     * Radio paired with the import combo; it is mutually exclusive with getCostCenterRadio because
     * both share the Mail Innovations group.
     */
    public Button getCostCenterImportRadio() {
        return costCenterImportRadio;
    }

    public Button getCostCenterRadio() {
        return costCenterRadio;
    }

    public Text getCostCenterText() {
        return costCenterText;
    }
}
