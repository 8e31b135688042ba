/*
 * Binds the account settings view to the account and its ship module. createView builds the view
 * once, copies account and module values into its widgets, then registers listeners; after that,
 * focus-out, selection and modify events write every field back through saveSettings. Module and
 * account property changes flow the other way, queued through SwtThread.asyncExec, to refresh
 * insurance rates, available postage, the meter number and status feedback. Changes to username,
 * password or API key restart a background meter-number retrieval task, and at most one such task
 * is kept at a time. handleViewDispose removes every listener that wireEvents registers on the
 * module and account.
 */
package com.selsavio.express1.ui;

import com.selsavio.base.SwtThread;
import com.selsavio.cordage.express1.Express1Account;
import com.selsavio.cordage.express1.Express1ShipModule;
import com.selsavio.cordage.registration.accounts.AccountState;
import com.selsavio.cordage.stamps.RetrieveMeterNumberTask;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.plugins.postage.AutoBuySettingsController;
import com.selsavio.registration.accounts.AccountSettingsController;
import com.selsavio.registration.accounts.UsernamePasswordController;
import com.selsavio.util.gui.FeedbackLabel;
import com.selsavio.util.gui.SGuiUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.Nullable;

public class Express1AccountSettingsController extends AccountSettingsController<Express1Account> {
    /**
     * Ship module taken from the account in the constructor; daily ship time and insurance options
     * are read from and written to it rather than to the account.
     */
    private Express1ShipModule module;
    protected Express1AccountSettingsView view;
    /**
     * Task currently fetching the meter number, or null before the first retrieval; it is
     * cancelled and replaced on each new retrieval.
     */
    @Nullable
    private RetrieveMeterNumberTask retrieveMeterNumberBt;

    public Express1AccountSettingsController(Express1Account account) {
        super(account);
        // The cast assumes the account's module is this ship module type; any other module type
        // throws ClassCastException here.
        module = (Express1ShipModule) account.getModule();
    }

    @Override
    public Composite createView(Composite parent) {
        // The view is built only on the first call; later calls return the same composite without
        // re-reading account data.
        if (view == null) { //create and initialize view
            int customStyle = 0;
            // SHOW_METER_NUMBER is OR-ed into the style flags only when hasMeterNumber is true, so
            // the view is asked to show the meter number only for those accounts.
            if (hasMeterNumber())
                customStyle |= Express1AccountSettingsView.SHOW_METER_NUMBER;
            view = newViewInstance(parent, customStyle);
            if (account.getAccountType().hasUsernameAndPassword())
                new UsernamePasswordController(account, view.getCredentialsView());
            AutoBuySettingsController autoBuyController = new AutoBuySettingsController(view.getAutoBuyGroup(), account, module.getPostagePurchaseAmounts());
            // Relabels the auto-buy group and its widgets with credit wording; the credit dialog
            // controller sets the same texts.
            view.getAutoBuyGroup().setText("Auto Buy Credit");
            autoBuyController.view.autoBuyEnableCheckbox.setText("Enable Auto Buy Credit");
            autoBuyController.view.repurchaseAmountLabel.setText("Credit Amount to purchase:");
            // Fields are filled before wireEvents adds any save listener, so populating the
            // widgets does not trigger saveSettings and write the values straight back.
            fillInData();
            wireEvents();
            ensureBalanceLoaded();
        }
        return view;
    }

    /**
     * Factory hook so a subclass can supply its own view; customStyle carries the
     * SHOW_METER_NUMBER bit.
     */
    protected Express1AccountSettingsView newViewInstance(Composite parent, int customStyle)
    {
        return new Express1AccountSettingsView(parent, SWT.NONE, customStyle);
    }

    private boolean hasMeterNumber() {
        // True for every account whose isEndicia() is false; it gates both the view style in
        // createView and the updates in setMeterNumber.
        return !(account.isEndicia());
    }

    /**
     * Copies every widget value to the account and module. It runs on each focus-out, selection
     * and modify event on the view and on each package type edit, so the whole set is rewritten on
     * every small change.
     */
    public void saveSettings() {
        account.setName(view.getAccountNameText().getText());
        account.setTestMode(view.isTestModeChecked());
        account.setDefaultPackageType(view.getPackageTypeCombo().getText());
        account.setDeliveryConfirmation(view.getDeliveryConfirmationCheckButton().getSelection());
        // The strict address validation and test environment checkboxes may be absent, so they are
        // saved only when present; otherwise the account keeps its earlier value.
        if (view.getStrictAddressValidationCheckButton()!= null)
            account.setStrictAddressValidation(view.getStrictAddressValidationCheckButton().getSelection());
        module.setDailyShipTime(view.getDailyShipTimeEditor().getValue());
        if (view.getUseTestEnvironmentCheckBox() != null)
            account.setTestEnvironment(view.getUseTestEnvironmentCheckBox().getSelection());

        saveShippingNotifications();
        // Insurance options are stored on the module's insurance settings object, not on the
        // account.
        module.getExpress1Insurance().setUseByDefault(view.getUseInsuranceByDefault().getSelection());
          module.getExpress1Insurance().setIncludeSubtotalAsInsuranceValue(view.getIncludeSubTotalSaleAsInsuredValue().getSelection());
          module.getExpress1Insurance().setIncludeShippingAndHandlingInInsuranceValue(view.getIncludeSandH().getSelection());
        module.getExpress1Insurance().setUseItemDescriptionForBox(view.getUseItemDescriptionForBox().getSelection());
    }

    protected void saveShippingNotifications() {
          // Selections are wrapped with DBBoolean.of for the account setters;
          // fillInShippingNotifications reads them back with isTrue().
          account.setShipNotifyRecipient(DBBoolean.of(view.getShippingNotificationForRecipientButton().getSelection()));
        account.setShipNotifyShipper(DBBoolean.of(view.getShippingNotificationForShipperButton().getSelection()));
        account.setDeliveryNotifyShipper(DBBoolean.of(view.getDeliveryNotificationForShipperButton().getSelection()));
    }

    protected void fillInData() {
        String name = account.getEffectiveName();
        if (name != null && !name.isEmpty()) {
            // Only the text before the first tab is shown: a name of Main, a tab, then Store
            // displays Main. A null or empty name leaves the field unchanged.
            String[] names = name.split("\\t");
            view.getAccountNameText().setText(names[0]);
        }
        view.getBackendName().setText(account.getBackendName());
        // The combo items are set before the default package type is selected among them.
        view.getPackageTypeCombo().setItems(module.getPackageTypes(account));
        SGuiUtil.select(view.getPackageTypeCombo(), account.getEffectiveDefaultPackageType());		
        view.setTestMode(account.isTestMode());
        if (view.getUseTestEnvironmentCheckBox() != null)
            view.getUseTestEnvironmentCheckBox().setSelection(account.isTestEnvironment());
        if (view.getStrictAddressValidationCheckButton() != null)
            view.setStrictAddressValidation(account.isStrictAddressValidation());
        view.getDeliveryConfirmationCheckButton().setSelection(account.isDeliveryConfirmation());
        view.getDailyShipTimeEditor().setValue(module.getDailyShipTime());

        fillInShippingNotifications();
        view.getUseInsuranceByDefault().setSelection(module.getExpress1Insurance().isUsedByDefault());

        view.getIncludeSubTotalSaleAsInsuredValue().setSelection(module.getExpress1Insurance().isIncludeSubTotalSaleAsInsuredValue());
        view.getIncludeSandH().setSelection(module.getExpress1Insurance().isIncludeShippingAndHandlingInInsuranceValue());
        view.getUseItemDescriptionForBox().setSelection(module.getExpress1Insurance().isUseItemDescriptionForBox());
        // Runs after both insurance checkboxes are set, so the S&H box is disabled and cleared
        // when the subtotal box is off.
        view.updateIncludeSandHInsurance();
        view.setAvailablePostage(account.getAvailablePostageForDisplay());
        // Available postage is set synchronously just above and again by the runnable that
        // updateAccountData queues, together with the meter number and status.
        updateAccountData();
        refreshRates();
    }

    protected void fillInShippingNotifications() {
          view.getShippingNotificationForRecipientButton().setSelection(account.isShipNotifyRecipient().isTrue());
          view.getShippingNotificationForShipperButton().setSelection(account.isShipNotifyShipper().isTrue());
          view.getDeliveryNotificationForShipperButton().setSelection(account.isDeliveryNotifyShipper().isTrue());
    }

    /**
     * Defers refreshRates through SwtThread.asyncExec, so the table is updated from the queued
     * runnable rather than inside the rates object's event callback.
     */
    private class RatesUpdatedListener implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            SwtThread.asyncExec(new Runnable() {
                @Override
                public void run() {
                    refreshRates();
                }
            });
        }
    }
    /**
     * Held in a field so that handleViewDispose can remove the same instance that wireEvents
     * added.
     */
    private RatesUpdatedListener ratesUpdatedListener = new RatesUpdatedListener();

    protected void wireEvents() {
        view.getResetDailyShipTime().addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doResetDailyShipTime();
            }
        });
        // Focus-out, selection and modify events on the view composite each save the complete
        // settings set.
        view.addListener(SWT.FocusOut, new Listener() {
            @Override
            public void handleEvent(Event e) {
                saveSettings();
            }
        });
        view.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event e) {
                saveSettings();
            }
        });
        view.addListener(SWT.Modify, new Listener() {
            @Override
            public void handleEvent(Event e) {
                saveSettings();
            }
        });
        view.getPackageTypeCombo().addListener(SWT.Modify, new Listener() {
            @Override
            public void handleEvent(Event event) {
                saveSettings();
            }
        });
        view.getIncludeSubTotalSaleAsInsuredValue().addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                includeSubtotalAsInsuranceValueChanged();
            }
        });
        // Disposal unregisters this controller's listeners from the module and account.
        view.addListener(SWT.Dispose, new Listener() {
            @Override
            public void handleEvent(Event e) {
                handleViewDispose();
            }
        });
        view.getUpdateAccountLink().addSelectionListener(new SelectionAdapter() {
            // Remembers the last signup window, so each click closes the previous window's browser
            // shell before opening a new one.
            private SignupWindowController signupWindowController;
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (signupWindowController != null) {
                    signupWindowController.closeBrowserShell();
                }
                signupWindowController = new SignupWindowController("Express 1 Account Update",
                    account.getEnvironment(), false);
				signupWindowController.open(view.getShell());
             }
        });
        // Each registration here has a matching removal in handleViewDispose; adding one without
        // the other would leave the module or account holding this controller after the view is
        // gone.
        module.getExpress1Insurance().getRates().addPropertyChangeListener(ratesUpdatedListener);
        module.addPropertyChangeListener("apiKey", apiKeyListener);
        account.addPropertyChangeListener("state", accountStateListener);
        account.addPropertyChangeListener("username", usernameListener);
        account.addPropertyChangeListener("password", passwordListener);
          account.addPropertyChangeListener("availablePostage", availablePostageListener);
    }

    private void refreshRates() {
        // Queued refreshes can run after the view has closed, so a disposed view is skipped.
        if (view.isDisposed())
            return;
        view.getInsuranceRatesTable().showItems(module.getExpress1Insurance().getRates().getRatesPerCarrierAsync());
    }

    private void includeSubtotalAsInsuranceValueChanged() {
    view.updateIncludeSandHInsurance();
    }

    private void doResetDailyShipTime() {
        // The editor gets focus before the default time is set; the module receives the new time
        // only when saveSettings next reads the editor.
        view.getDailyShipTimeEditor().forceFocus();
        view.getDailyShipTimeEditor().setValue(module.getDefaultDailyShipTime());
    }

    private void handleViewDispose() {
        module.removePropertyChangeListener("apiKey", apiKeyListener);
        module.getExpress1Insurance().getRates().removePropertyChangeListener(ratesUpdatedListener);
        account.removePropertyChangeListener("username", usernameListener);
        account.removePropertyChangeListener("password", passwordListener);
          account.removePropertyChangeListener("state", accountStateListener);
          account.removePropertyChangeListener("availablePostage", availablePostageListener);
    }

    private void ensureBalanceLoaded() {
          // Retrieval starts only when the account state is NOT_AVAILABLE; any other state keeps
          // the data already loaded.
          if (account.getState() != AccountState.NOT_AVAILABLE)
            return;
          retrieveAndUpdateMeterNumber();
    }

    public void setMeterNumber(final String newMeterNumber) {
        // Accounts without a meter number ignore the update. The widget change is queued and
        // dropped if the view was never created or is already disposed.
        if(!hasMeterNumber())
            return;

        SwtThread.asyncExec(new Runnable() {
          @Override
          public void run() {
            if (view == null || view.isDisposed())
              return;
            view.setMeterNumber(newMeterNumber);
          }
        });
    }

    private void retrieveAndUpdateMeterNumber() {
          // Cancels and forgets any running task first, so at most one retrieval stays alive even
          // when credential or API key changes come in quick succession.
          if (retrieveMeterNumberBt != null) {
            retrieveMeterNumberBt.cancel();
            retrieveMeterNumberBt = null;
          }
          retrieveMeterNumberBt = new RetrieveMeterNumberTask(account);
          retrieveMeterNumberBt.start();
    }

    private void updateAccountData() {
          // Display updates are queued, and the view check guards against disposal before they
          // run; setMeterNumber then queues a second runnable of its own.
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
          // ERROR shows the account's error message; every other state clears the label with NONE
          // and empty text.
          if (account.getState().equals(AccountState.ERROR))
            view.getAccountStatusFeedback().setFeedback(FeedbackLabel.FeedbackStatus.ERROR, account.getStateErrorMessage());
          else
            view.getAccountStatusFeedback().setFeedback(FeedbackLabel.FeedbackStatus.NONE, "");
    }

    /**
     * State and available-postage changes refresh the displayed account data, while username,
     * password and API key changes below restart meter retrieval.
     */
    private PropertyChangeListener accountStateListener = new PropertyChangeListener() {
          @Override
          public void propertyChange(PropertyChangeEvent evt) {
            updateAccountData();
          }
    };

    private PropertyChangeListener usernameListener = new PropertyChangeListener() {
          @Override
          public void propertyChange(PropertyChangeEvent evt) {
            retrieveAndUpdateMeterNumber();
          }
    };

    private PropertyChangeListener passwordListener = new PropertyChangeListener() {
          @Override
          public void propertyChange(PropertyChangeEvent evt) {
            retrieveAndUpdateMeterNumber();
          }
    };

    private PropertyChangeListener apiKeyListener = new PropertyChangeListener() {
          @Override
          public void propertyChange(PropertyChangeEvent evt) {
            retrieveAndUpdateMeterNumber();
          }
    };

    private PropertyChangeListener availablePostageListener = new PropertyChangeListener() {
          @Override
          public void propertyChange(PropertyChangeEvent evt) {
            updateAccountData();
          }
    };
}
