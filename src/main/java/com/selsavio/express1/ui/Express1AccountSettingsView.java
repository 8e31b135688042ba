/*
 * Builds the account settings form by overriding its base view's two group builders, which choose
 * which account-data and settings rows appear and in what order. The constructor then appends an
 * insurance options group and forwards the selections of its four checkboxes to the view's
 * handleEvent. updateIncludeSandHInsurance makes the S&H checkbox depend on the subtotal checkbox.
 * The getters hand the widgets to a controller that fills and reads them, so the view itself holds
 * no account values.
 */
package com.selsavio.express1.ui;

import com.selsavio.shipsurance.ui.RatesTable;
import com.selsavio.stamps.ui.StampsAccountSettingsView;
import com.selsavio.util.Native;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;

public class Express1AccountSettingsView extends StampsAccountSettingsView {
    private Label backendName;
    private RatesTable insuranceRatesTable;
    private Button includeSandH;
    private Button includeSubTotalSaleAsInsuredValue;
    private Button useItemDescriptionForBox;
    private Button useInsuranceByDefault;
    private Link updateAccountLink;

    /**
     * Create the composite.
     * @param parent
     * @param style
     */
    public Express1AccountSettingsView(Composite parent, int style, int customStyle) {
        // The base constructor runs first. wireEvents must follow createInsuranceOptionsGroup
        // because it attaches listeners to the buttons created there; reversed, the buttons would
        // still be null.
        super(parent, style, customStyle);

        createInsuranceOptionsGroup();
        wireEvents();
    }

    @Override
    protected void createAccountDataGroupContents(Group accountDataGroup) {
        // The call order here sets the row order within the account data group.
        createAvailablePostage(accountDataGroup);
        createCredentials(accountDataGroup);
        createUpdateAccount(accountDataGroup);
        createBackend(accountDataGroup);
        createAccountStatusFeedback(accountDataGroup);
    }

    private void createBackend(Composite parent) {
        Label backendLabel = new Label(parent, SWT.NONE);
        backendLabel.setAlignment(SWT.RIGHT);
        // A right-aligned label with the fixed LABEL_WIDTH keeps it aligned with the other labels
        // in that column.
        GridData gd = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
        gd.widthHint = LABEL_WIDTH;
        backendLabel.setLayoutData(gd);
        backendLabel.setText("Backend:");

        // The value label starts empty; the controller sets the backend name in fillInData.
        backendName = new Label(parent, SWT.NONE);
        backendName.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
    }

    @Override
    protected void createSettingsGroupContents(Group settingsGroup) {
		  // The call order here sets the row order within the settings group.
		  createAccountName(settingsGroup);
        createAddressValidation(settingsGroup);
        createDefaultPackageType(settingsGroup);
        createDeliveryConfirmationByDefault(settingsGroup);
        createHiddenPostageByDefault(settingsGroup);
        createEnableTestModeCheckButton(settingsGroup);
        createUseTestEnvironmentCheckButton(settingsGroup);
        createDailyShipTime(settingsGroup);
        createNotificationOptions(settingsGroup);
    }
    
    protected void createUpdateAccount(Composite parent) {
        // The empty label fills the label column, so the link sits in the value column beside it.
        new Label(parent, SWT.NONE);
        updateAccountLink = new Link(parent,SWT.NONE);
        updateAccountLink.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
        // The anchor markup makes the whole text a single clickable link; the controller attaches
        // the click handler through getUpdateAccountLink.
        updateAccountLink.setText("<A>Update Account Data</A>");
    }

    private void createInsuranceOptionsGroup() {
        // Added directly to this composite after the base constructor's groups, with a
        // single-column grid and 10-pixel margins.
        Group insuranceOptionsGroup = new Group(this, SWT.NONE);
        insuranceOptionsGroup.setText("Discount Insurance Options (Covers all carriers)");
        GridData groupGridData = new GridData(SWT.FILL, SWT.TOP, true, false);
        insuranceOptionsGroup.setLayoutData(groupGridData);
        GridLayout groupLayout = new GridLayout(1, false);
        groupLayout.marginWidth = 10;
        groupLayout.marginHeight = 10;
        insuranceOptionsGroup.setLayout(groupLayout);

        Link insuranceTermsLink = new Link(insuranceOptionsGroup, SWT.WRAP);
        GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        // The 380-pixel width hint gives the SWT.WRAP link a width to wrap at; without it, the
        // link would ask for its full one-line width.
        layoutData.widthHint = 380;
        insuranceTermsLink.setLayoutData(layoutData);
        insuranceTermsLink.setText("<A>Discount insurance terms and conditions. Not all countries and products are allowed.</A>");
        insuranceTermsLink.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
            	// Opens the insurance terms page through Native.openURL.
            	Native.openURL("https://service.express1.com/Customer/InsuranceTerms.aspx");
            }
        });

        useInsuranceByDefault = new Button(insuranceOptionsGroup, SWT.CHECK);
        useInsuranceByDefault.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        useInsuranceByDefault.setText("Set Express 1 Insurance as Default Shipping Insurance");

        useItemDescriptionForBox = new Button(insuranceOptionsGroup, SWT.CHECK);
        useItemDescriptionForBox.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        useItemDescriptionForBox.setText("Use item description for boxes with empty descriptions");

		includeSubTotalSaleAsInsuredValue = new Button(insuranceOptionsGroup, SWT.CHECK);
        includeSubTotalSaleAsInsuredValue.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        includeSubTotalSaleAsInsuredValue.setText("Include Subtotal as the Insured Value");

        includeSandH = new Button(insuranceOptionsGroup, SWT.CHECK);
        includeSandH.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        includeSandH.setText("Include Shipping and Handling in the Insurance Value");

        Label insuranceRatesTableLabel = new Label(insuranceOptionsGroup, SWT.NONE);
        insuranceRatesTableLabel.setText("Insurance Cost Rates per $100 of insurance value");
        // A 5-pixel vertical indent separates the rates caption from the checkboxes above it.
        GridData gd = new GridData(SWT.DEFAULT, SWT.DEFAULT);
        gd.verticalIndent = 5;
        insuranceRatesTableLabel.setLayoutData(gd);

        insuranceRatesTable = new RatesTable(insuranceOptionsGroup, SWT.BORDER);
        // The table fills the width and takes spare vertical space, starting from a height hint of
        // 120 pixels.
        GridData gridData = new GridData(SWT.FILL, SWT.TOP, false, true);
        gridData.heightHint = 120;
        insuranceRatesTable.setLayoutData(gridData);
    }

    private void wireEvents() {
		// All four insurance checkboxes forward their selection events to the view's own
		// handleEvent, so they take the same handling path.
		useInsuranceByDefault.addListener(SWT.Selection, new org.eclipse.swt.widgets.Listener() {
            public void handleEvent(@NotNull Event e) {
                Express1AccountSettingsView.this.handleEvent(e);
            }
        });

		useItemDescriptionForBox.addListener(SWT.Selection, new org.eclipse.swt.widgets.Listener() {
            public void handleEvent(Event e) {
                Express1AccountSettingsView.this.handleEvent(e);
            }
        });

        includeSubTotalSaleAsInsuredValue.addListener(SWT.Selection, new org.eclipse.swt.widgets.Listener() {
            public void handleEvent(Event e) {
                Express1AccountSettingsView.this.handleEvent(e);
            }
        });

        includeSandH.addListener(SWT.Selection, new org.eclipse.swt.widgets.Listener() {
            public void handleEvent(Event e) {
                Express1AccountSettingsView.this.handleEvent(e);
            }
        });
    }

    /**
     * Subtotal off disables and unticks S&H. Subtotal on only re-enables it and leaves its tick as
     * it is, which is unticked after any earlier disable.
     */
    public void updateIncludeSandHInsurance() {
       if (!includeSubTotalSaleAsInsuredValue.getSelection()) {
          includeSandH.setEnabled(false);
          includeSandH.setSelection(false);
       }
       else 
          includeSandH.setEnabled(true);
    }

        public Link getUpdateAccountLink() {
            return updateAccountLink;
        }

    public Button getUseInsuranceByDefault() {
        return useInsuranceByDefault;
    }

    public Button getUseItemDescriptionForBox() {
        return useItemDescriptionForBox;
    }

    public Button getIncludeSubTotalSaleAsInsuredValue() {
        return includeSubTotalSaleAsInsuredValue;
    }

    public Button getIncludeSandH() {
        return includeSandH;
    }

    public RatesTable getInsuranceRatesTable() {
        return insuranceRatesTable;
    }

    public Label getBackendName() {
        return backendName;
    }

}
