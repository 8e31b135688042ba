/*
 * Binds an existing Stamps.com account to its settings view in both directions. fillInData copies
 * account and module values into the widgets, and saveSettings copies them all back on any
 * FocusOut, Selection or Modify event on the view. createView builds the view once, attaches
 * credential and auto-buy sub-controllers, fills the widgets, wires events and may start a
 * meter-number lookup. Four property-change listeners on the account refresh the display or rerun
 * the lookup, and they are removed when the view is disposed. Widget updates from these paths go
 * through SwtThread.asyncExec and are skipped once the view is gone.
 */
package com.selsavio.stamps.ui;

import com.selsavio.base.SwtThread;
import com.selsavio.cordage.registration.accounts.AccountState;
import com.selsavio.cordage.stamps.RetrieveMeterNumberTask;
import com.selsavio.cordage.stamps.StampsAccount;
import com.selsavio.cordage.stamps.StampsShipModule;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.plugins.postage.AutoBuySettingsController;
import com.selsavio.registration.accounts.AccountSettingsController;
import com.selsavio.registration.accounts.UsernamePasswordController;
import com.selsavio.util.gui.FeedbackLabel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.Nullable;

public class StampsAccountSettingsController extends AccountSettingsController<StampsAccount> {
    /**
     * Taken from the account at construction; it supplies package types, postage amounts and the
     * daily ship time, which is stored on the module rather than the account.
     */
    private StampsShipModule module;
    private StampsAccountSettingsView view;
    @Nullable
    private RetrieveMeterNumberTask retrieveMeterNumberBt;

    public StampsAccountSettingsController(StampsAccount account) {
        super(account);
        module = (StampsShipModule) account.getModule();
    }

    @Override
    public Composite createView(Composite parent) {
        // The null check means the view is built once; later calls return the same view without
        // wiring listeners again.
        if (view == null) {
            view = new StampsAccountSettingsView(parent, SWT.NONE, StampsAccountSettingsView.SHOW_METER_NUMBER);

            if (account.getAccountType().hasUsernameAndPassword()) {
                new UsernamePasswordController(account, view.getCredentialsView());
            }
            new AutoBuySettingsController(view.getAutoBuyGroup(), account, module.getPostagePurchaseAmounts());

            fillInData();
            // fillInData runs before wireEvents, so the listeners are not yet attached while the
            // widgets are being populated.
            wireEvents();

            ensureBalanceLoaded();
        }
        return view;
    }

    /**
     * Every field is written on each call, not just the changed one, so any of the listened events
     * saves the whole form.
     */
    private void saveSettings() {
        account.setName(view.getAccountNameText().getText());
        account.setTestMode(view.isTestModeChecked());
        // The test-environment checkbox may be absent, and the account's setting is then left
        // unchanged.
        if (view.getUseTestEnvironmentCheckBox() != null) {
            account.setTestEnvironment(view.getUseTestEnvironmentCheckBox().getSelection());
        }
        account.setDefaultPackageType(view.getPackageTypeCombo().getText());
        account.setStealthPostage(view.getHiddenPostageButton().getSelection());
        account.setDeliveryConfirmation(view.getDeliveryConfirmationCheckButton().getSelection());
        account.setStrictAddressValidation(view.getStrictAddressValidationCheckButton().getSelection());
        if (!account.isUSeCubicPricingTestingIntegrationId()) {
            account.setUSeCubicPricingTestingIntegrationId(false);
        }
        account.setCustomFormsFolder(view.getCustomFormsText().getText());
        // The daily ship time is saved to the module, not the account.
        module.setDailyShipTime(view.getDailyShipTimeEditor().getValue());

        account.setShipNotifyRecipient(DBBoolean.of(view.getShippingNotificationForRecipientButton().getSelection()));
        account.setShipNotifyShipper(DBBoolean.of(view.getShippingNotificationForShipperButton().getSelection()));
        account.setDeliveryNotifyShipper(DBBoolean.of(view.getDeliveryNotificationForShipperButton().getSelection()));
        account.setUseExpress1ForPriorityMailTypes(DBBoolean.of(view.getUseExpress1ForPriorityMail().getSelection()));
    }

    private void fillInData() {
        String name = account.getEffectiveName();
        if (name != null && !name.isEmpty()) {
            // Only the text before the first tab goes into the name field; for "Main\tx" the field
            // shows "Main", and a name without a tab is shown whole.
            String[] names = name.split("\\t");
            view.getAccountNameText().setText(names[0]);
        }
        view.getPackageTypeCombo().setItems(module.getPackageTypes());
        String packageType = account.getEffectiveDefaultPackageType();
        if (packageType != null && packageType.length() > 0) {
            // An unknown saved package type falls back to the first item; a null or empty saved
            // type leaves the combo selection untouched.
            int index = view.getPackageTypeCombo().indexOf(packageType);
            if (index == -1) {
                index = 0;
            }
            view.getPackageTypeCombo().select(index);
        }

        view.setTestMode(account.isTestMode());
        if (view.getUseTestEnvironmentCheckBox() != null) {
            view.getUseTestEnvironmentCheckBox().setSelection(account.isTestEnvironment());
        }
        view.setStrictAddressValidation(account.isStrictAddressValidation());
        view.getHiddenPostageButton().setSelection(account.isHiddenPostage());
        view.getDeliveryConfirmationCheckButton().setSelection(account.isDeliveryConfirmation());
        String customForms = account.getEffectiveCustomFormsFolder();
        view.getCustomFormsText().setText(customForms == null ? "" : customForms);

        view.getDailyShipTimeEditor().setValue(module.getDailyShipTime());

        view.getShippingNotificationForRecipientButton().setSelection(account.isShipNotifyRecipient().isTrue());
        view.getShippingNotificationForShipperButton().setSelection(account.isShipNotifyShipper().isTrue());
        view.getDeliveryNotificationForShipperButton().setSelection(account.isDeliveryNotifyShipper().isTrue());

        view.getUseExpress1ForPriorityMail().setSelection(account.isUseExpress1ForPriorityMailTypes().isTrue());
        
        // Postage is shown here at once, and again by the asynchronous updateAccountData, which
        // also fills the meter number and status feedback.
        view.setAvailablePostage(account.getAvailablePostageForDisplay());
        updateAccountData();
    }

    private void wireEvents() {
        view.getBrowseButton().addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doBrowseCustomForms();
            }
        });

        view.getResetDailyShipTime().addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doResetDailyShipTime();
            }
        });

        // These listeners are on the view composite itself, and all three event types lead to
        // saveSettings.
        view.addListener(SWT.FocusOut, new Listener() {
            public void handleEvent(Event e) {
                saveSettings();
            }
        });

        view.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                saveSettings();
            }
        });

        view.addListener(SWT.Modify, new Listener() {
            public void handleEvent(Event e) {
                saveSettings();
            }
        });
        
        // Disposing the view removes the four account listeners, so the account stops notifying
        // this controller.
        view.addListener(SWT.Dispose, new Listener() {
            public void handleEvent(Event e) {
                handleViewDispose();
            }
        });

        // Username and password changes rerun the lookup; state and availablePostage changes
        // refresh the display.
        account.addPropertyChangeListener("username", usernameListener);
        account.addPropertyChangeListener("password", passwordListener);
        account.addPropertyChangeListener("state", accountStateListener);
        account.addPropertyChangeListener("availablePostage", availablePostageListener);
    }

    private void doBrowseCustomForms() {
        DirectoryDialog dd = new DirectoryDialog(view.getShell());
        dd.setFilterPath(view.getCustomFormsText().getText());
        // DirectoryDialog.open returns null on cancel, which leaves the folder text unchanged.
        String sel = dd.open();
        if (sel != null) {
            view.getCustomFormsText().setText(sel);
        }
    }

    private void doResetDailyShipTime() {
        view.getDailyShipTimeEditor().forceFocus();
        view.getDailyShipTimeEditor().setValue(module.getDefaultDailyShipTime());
    }

    private void handleViewDispose() {
        account.removePropertyChangeListener("username", usernameListener);
        account.removePropertyChangeListener("password", passwordListener);
        account.removePropertyChangeListener("state", accountStateListener);
        account.removePropertyChangeListener("availablePostage", availablePostageListener);
    }

    /**
     * The value is applied later on the SWT thread and is dropped if the view has been disposed by
     * then.
     */
    public void setMeterNumber(final String newMeterNumber) {
        SwtThread.asyncExec(new Runnable() {
            public void run() {
                if (view == null || view.isDisposed())
                    return;

                view.setMeterNumber(newMeterNumber);
            }
        });
    }

    private void ensureBalanceLoaded() {
        // Any state other than NOT_AVAILABLE skips the lookup.
        if (account.getState() != AccountState.NOT_AVAILABLE) {
            return;
        }
        retrieveAndUpdateMeterNumber();
    }

    private void retrieveAndUpdateMeterNumber() {
        // Only one lookup is kept: any running task is cancelled and replaced by a new one built
        // from the account.
        if (retrieveMeterNumberBt != null) {
            retrieveMeterNumberBt.cancel();
            retrieveMeterNumberBt = null;
        }
        retrieveMeterNumberBt = new RetrieveMeterNumberTask(account);
        retrieveMeterNumberBt.start();
    }

    /**
     * Posted with asyncExec so property-change listeners can call it; the setMeterNumber call
     * inside posts a second asynchronous step.
     */
    private void updateAccountData() {
        SwtThread.asyncExec(new Runnable() {
            public void run() {
                if (view == null || view.isDisposed())
                    return;
                
                view.setAvailablePostage(account.getAvailablePostageForDisplay());
                setMeterNumber(account.getMeterNumberForDisplay());    
                updateAccountStatusFeedback();

            }
        });
    }

    private void updateAccountStatusFeedback() {
        // ERROR shows the account's error message; every other state clears the feedback to NONE
        // with empty text.
        if (account.getState().equals(AccountState.ERROR)) {
            view.getAccountStatusFeedback().setFeedback(FeedbackLabel.FeedbackStatus.ERROR, account.getStateErrorMessage());
        } else {
            view.getAccountStatusFeedback().setFeedback(FeedbackLabel.FeedbackStatus.NONE, "");
        }
    }

    /**
     * Listeners are held in fields so that handleViewDispose can remove the same objects it added.
     */
    private PropertyChangeListener accountStateListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            updateAccountData();
        }
    };
    /**
     * A username change starts a fresh lookup, cancelling any running one; passwordListener does
     * the same for password changes.
     */
    private PropertyChangeListener usernameListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            retrieveAndUpdateMeterNumber();
        }
    };

    private PropertyChangeListener passwordListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            retrieveAndUpdateMeterNumber();
        }
    };

    private PropertyChangeListener availablePostageListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            updateAccountData();        
        }        
    };
}
