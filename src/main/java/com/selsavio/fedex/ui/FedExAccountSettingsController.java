/*
 * Edits an existing FedEx account through a FedExAccountSettingsView. createView builds the view
 * once, fills it from the account, and only then wires listeners, so the setText calls made while
 * filling trigger no saves. After that, FocusOut, Selection and Modify events on the view, and
 * selection of the tax ID type, all call saveSettings. saveSettings writes every field back into
 * the account, so the account mirrors the whole form after each edit. The re-register button runs
 * a fresh RegisterFedExAccountTask for this account inside a progress dialog. The masked-label
 * checkboxes and MaskedLabelData are matched by position in both directions.
 */
package com.selsavio.fedex.ui;

import com.selsavio.cordage.fedex.FedExAccount;
import com.selsavio.cordage.fedex.FedExShipModule;
import com.selsavio.cordage.fedex.MaskedLabelData;
import com.selsavio.cordage.fedex.RegisterFedExAccountTask;
import com.selsavio.cordage.fedex.SmartPostAncillaryEndorsement;
import com.selsavio.cordage.shipping.ISOCountry;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.Option;
import com.selsavio.cordage.util.OptionList;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.fedex.SmartPostHubId;
import com.selsavio.orders.OrderAddress;
import com.selsavio.orders.OrderAddressService;
import com.selsavio.orders.TaxIdType;
import com.selsavio.registration.accounts.AccountSettingsController;
import com.selsavio.ui.ContentProposalProvider;
import com.selsavio.util.SUtility;
import com.selsavio.util.gui.SGuiUtil;
import com.selsavio.util.gui.task.TaskProgressDialog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;

public class FedExAccountSettingsController extends AccountSettingsController<FedExAccount> {
    /**
     * Null until the first createView; later calls return this same view.
     */
    private FedExAccountSettingsView view;

    public FedExAccountSettingsController(FedExAccount account) {
        super(account);
    }

    public Composite createView(Composite parent) {
        // A second call ignores the new parent and returns the view that already exists.
        if (view == null) {
            view = new FedExAccountSettingsView(parent, SWT.NONE);
            fillInData();
            wireEvents();
        }
        return view;
    }

    private void wireEvents() {
        view.useThirdPartyAccount.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                toggleThirdPartyBilling();
            }
        });
        view.testMode.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                toggleTestMode();
            }
        });
        // These listeners are on the view composite itself and save the full form on each focus
        // loss, selection or modification.
        view.addListener(SWT.FocusOut, new Listener() {
            public void handleEvent(Event e) {
                saveSettings();
            }
        });
        view.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                saveSettings();
            }
        });
        view.addListener(SWT.Modify, new Listener() {
            public void handleEvent(Event e) {
                saveSettings();
            }
        });

        // The tax ID type combo gets its own listener, so choosing an entry saves immediately.
        view.taxIdType.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                saveSettings();
            }
        });
        view.reregister.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                reregister();
            }
        });
    }

    private void reregister() {
        // A new task is built from the account's current state on each click, so edits saved so
        // far are included.
        TaskProgressDialog.execute(new RegisterFedExAccountTask(account).asBackgroundTask());
    }

    /**
     * Every field is written on each call, not only the one that changed.
     */
    private void saveSettings() {
        account.setName(view.accountNameText.getText());

        account.setShipFromTaxId(DBString.of(view.taxId.getText()));
        try {
            // The type is looked up by its description text; any text the lookup rejects with
            // IllegalArgumentException clears the stored type to null.
            account.setShipFromTaxIdType(TaxIdType.values.getByDescription(DBString.of(view.taxIdType.getText())));
        } catch (IllegalArgumentException e) {
            account.setShipFromTaxIdType(null);
        }

        account.setSmartPostHubId(view.smartPostHubId.getText());
        account.setSmartPostAncillaryEndorsement(view.endorsementServiceCombo.getText());

        account.setUseThirdPartyBilling(view.useThirdPartyAccount.getSelection());
        account.setThirdPartyAccount(view.thirdPartyAccount.getText());
        account.setThirdPartyCountry(view.thirdPartyCountry.getText());
        account.setTestMode(view.testMode.getSelection());
        account.setAdvanceAddressValidation(view.advanceAddressValidation.getSelection());
        account.setDefaultPackageType(view.packageTypeCombo.getText());
        account.setMaskedLabelData(getMaskedLabelDataFromView());
        account.setDefaultOneRate(DBBoolean.of(view.defaultOneRate.getSelection()));
    }

    private @NotNull MaskedLabelData[] getMaskedLabelDataFromView() {
        List<MaskedLabelData> labels = new ArrayList<MaskedLabelData>();
        int i = 0;
        // The counter i pairs the i-th button with MaskedLabelData.values()[i], so buttons must
        // follow enum order; for example, checked buttons 0 and 2 yield constants 0 and 2.
        for (Button b : view.maskLabelDataButtons) {
            if (b.getSelection())
                labels.add(MaskedLabelData.values()[i]);
            i++;
        }

        return labels.toArray(new MaskedLabelData[labels.size()]);
    }

    private void toggleThirdPartyBilling() {
        // The fields flip their current enabled state instead of reading the checkbox. They stay
        // in step only because fillInData disables them exactly when third-party billing is off.
        view.thirdPartyAccount.setEnabled(!view.thirdPartyAccount.isEnabled());
        view.thirdPartyCountry.setEnabled(!view.thirdPartyCountry.isEnabled());
    }

    private void toggleTestMode() {
        // Account info is hidden whenever test mode is checked.
        view.setAccountInfoVisible(!view.testMode.getSelection());
    }

    private void fillInData() {
        view.accountNameText.setText(account.getEffectiveName());

        for (String country : ISOCountry.getKnownCountries()) {
            view.thirdPartyCountry.add(country);
        }

        // The view is given a fresh OrderAddress built from the account's fields, with residential
        // taken from the service's effective value.
        OrderAddress address = new OrderAddress();
        address.setNameFirst(account.getAddress().getNameFirst());
        address.setNameLast(account.getAddress().getNameLast());
        address.setCompany(account.getAddress().getCompany());
        address.setAddress1(account.getAddress().getAddress1());
        address.setAddressApt(account.getAddress().getAddressApt());
        address.setCity(account.getAddress().getCity());
        address.setState(account.getAddress().getState());
        address.setZip(account.getAddress().getZip());
        address.setCountryString(account.getAddress().getCountryString());
        address.setPhone(account.getAddress().getPhone());
        address.setEmail(account.getAddress().getEmail());
        address.setResidential(OrderAddressService.getEffectiveResidential(account.getAddress()));
        view.addressComposite.setAddress(address);

        // An unset tax ID shows as an empty field.
        view.taxId.setText(account.getShipFromTaxId().toString(""));
        fillInTaxIdType();

        view.advanceAddressValidation.setSelection(account.isAdvanceAddressValidation());
        view.defaultOneRate.setSelection(account.getDefaultOneRate().isTrue());

        // Show the real account number, not the test one
        boolean testModeCache = account.isTestMode();
        // The stored test-mode flag is restored right after reading, so filling the form leaves
        // the account's mode unchanged.
        account.setTestMode(false);
        view.accountNumber.setText("Your FedEx Account #: " + DBString.of(account.getAccountNumber()).toString());
        account.setTestMode(testModeCache);

        view.setAccountInfoVisible(!account.isTestMode());

        view.smartPostHubId.setText(DBString.of(account.getSmartPostHubId()).toString(""));
        String notSetText =  "<not set>";
        // The combo lists "<not set>" first and then each endorsement's string form; a null
        // endorsement selects "<not set>".
        view.endorsementServiceCombo.setItems(SUtility.join(new String[] { notSetText }, CoreUtil.toString(SmartPostAncillaryEndorsement.values())));
        SmartPostAncillaryEndorsement endorsement = account.getSmartPostAncillaryEndorsement();
        if (endorsement != null)
            view.endorsementServiceCombo.setText(endorsement.toString());
        else
            view.endorsementServiceCombo.setText(notSetText);

        // The hub field offers proposals for every hub in the table. With PROPOSAL_REPLACE,
        // accepting one replaces the whole field text with the hub number, shown in a 200 by 200
        // popup.
        ContentProposalProvider smartPostHubIdProposalProvider = new ContentProposalProvider(SmartPostHubId.toContentProposals(SmartPostHubId.all));
        ContentProposalAdapter smartPostHubIdContentProposalAdapter = new ContentProposalAdapter(view.smartPostHubId,
                new TextContentAdapter(), smartPostHubIdProposalProvider, null, null);
        smartPostHubIdContentProposalAdapter.setPopupSize(new Point(200, 200));
        smartPostHubIdContentProposalAdapter.setProposalAcceptanceStyle(
                ContentProposalAdapter.PROPOSAL_REPLACE);

        view.useThirdPartyAccount.setSelection(account.isUseThirdPartyBilling());
        // Disabling both fields when billing is off sets up the state that toggleThirdPartyBilling
        // later flips.
        if (!account.isUseThirdPartyBilling()) {
            view.thirdPartyAccount.setEnabled(false);
            view.thirdPartyCountry.setEnabled(false);
        }
        view.thirdPartyAccount.setText(DBString.of(account.getThirdPartyAccount()).toString(""));
        view.thirdPartyCountry.setText(account.getThirdPartyCountry().toString());
        view.testMode.setSelection(account.isTestMode());
        // The test environment control may be absent from the view, so it is only set when
        // present.
        if (view.testEnvironment != null) {
            view.testEnvironment.setSelection(account.isTestEnvironment());
        }

        view.packageTypeCombo.setItems(FedExShipModule.getInstance().getPackageTypes());

        String packageType = account.getDefaultPackageType();
        // A stored type missing from the list selects item 0; a null or empty type leaves the
        // combo unselected.
        if (packageType != null && packageType.length() > 0) {
            int index = view.packageTypeCombo.indexOf(packageType);
            if (index == -1)
                index = 0;
            view.packageTypeCombo.select(index);
        }

        setMaskedLabelDataFromModel();
    }

    private void fillInTaxIdType() {
        // "<not set>" is placed before all TaxIdType entries, and the selection is made by
        // description, with null when the account has no type.
        OptionList options = new OptionList();
        options.add(new Option("<not set>", "NOT_SET"));
        options.addAll(TaxIdType.values);
        view.taxIdType.setItems(CoreUtil.toString(options.toArray()));
        SGuiUtil.select(view.taxIdType,
                (account.getShipFromTaxIdType() != null) ? account.getShipFromTaxIdType().getDescription() : null,
                true);
    }

    private void setMaskedLabelDataFromModel() {
        // All boxes are cleared first so that only the account's masks end up checked; each mask's
        // ordinal picks its button, which again needs buttons in enum order.
        for (Button b : view.maskLabelDataButtons) {
            b.setSelection(false);
        }
        for (MaskedLabelData d : account.getMaskedLabelData()) {
            view.maskLabelDataButtons[d.ordinal()].setSelection(true);
        }
    }

}
