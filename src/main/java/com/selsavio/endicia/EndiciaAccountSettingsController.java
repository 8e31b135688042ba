/*
 * Binds an EndiciaAccount to an EndiciaAccountSettingsView. createView builds the view once,
 * copies the account's values into its widgets, attaches listeners and, if the account state is
 * NOT_AVAILABLE, starts a postage balance request. Almost every widget event calls saveSettings,
 * which writes all widgets back to the account and its shipping module in one pass. Two
 * property-change listeners on the account ("availablePostage" and "state") refresh the balance
 * text on the SWT thread. They are added in wireEvents and removed when the view is disposed.
 */
package com.selsavio.endicia;

import com.selsavio.base.SwtThread;
import com.selsavio.cordage.endicia.EndiciaAccount;
import com.selsavio.cordage.endicia.EndiciaEntryFacility;
import com.selsavio.cordage.endicia.EndiciaShipModule;
import com.selsavio.cordage.endicia.EndiciaShipper;
import com.selsavio.cordage.endicia.RetrievePostageBalanceTask;
import com.selsavio.cordage.plugins.ShippingModule;
import com.selsavio.cordage.registration.accounts.AccountState;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.plugins.postage.AutoBuySettingsController;
import com.selsavio.registration.accounts.AccountSettingsController;
import com.selsavio.util.gui.SGuiUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class EndiciaAccountSettingsController extends AccountSettingsController<EndiciaAccount> {

   /**
    * Null until the first createView call, then reused; updateAvailablePostage checks for null
    * before touching it.
    */
   private EndiciaAccountSettingsView view;

   /**
    * The most recently started balance task, kept so that a new request can cancel the previous
    * one.
    */
   private RetrievePostageBalanceTask retrievePostageBalanceBt;

   public EndiciaAccountSettingsController(EndiciaAccount account) {
      super(account);
   }

   @Override
   public Composite createView(Composite parent) {
      // The view is built only once, so later calls return the same composite and ignore the
      // parent they are given.
      if (this.view == null) {
         this.view = new EndiciaAccountSettingsView(parent, SWT.NONE);

         // Auto Buy
         new AutoBuySettingsController(this.view.autoBuyGroup, this.account, new String[] { "10 USD", "25 USD", "50 USD", "250 USD" });

         // Widgets are filled before listeners are attached, so events raised by the setText and
         // select calls in fillInData cannot run saveSettings while other widgets are still empty.
         this.fillInData();
         this.wireEvents();
         this.ensureBalanceLoaded();
      }
      return this.view;
   }

   /**
    * Copies account values into the widgets. A null username or password is shown as an empty
    * field rather than passed to setText.
    */
   private void fillInData() {
      String name = account.getEffectiveName();
      if (name != null && !name.isEmpty()) {
         // The stored name may hold tab-separated parts and only the first is shown; for example
         // "Main\tExtra" shows "Main". The empty check before this means split always gets
         // non-empty text here.
         String[] names = name.split("\\t");
         this.view.accountNameText.setText(names[0]);
      }
      this.view.accountNumber.setText(this.account.getUsername() != null ? this.account.getUsername() : "");
      this.view.passPhrase.setText(this.account.getPassword() != null ? this.account.getPassword() : "");

      // The module's package types replace the combo items first, so indexOf below searches the
      // real list.
      this.view.packageTypeCombo.setItems(((ShippingModule) this.account.getModule()).getPackageTypes());
      String packageType = this.account.getDefaultPackageType();
      // A null or empty stored type leaves the combo unselected; a stored type missing from the
      // list falls back to the first item.
      if (packageType != null && !packageType.isEmpty()) {
         int index = this.view.packageTypeCombo.indexOf(packageType);
         if (index == -1) { // not found
            index = 0;
         }
         this.view.packageTypeCombo.select(index);
      }

      this.view.sortTypeCombo.setItems(EndiciaShipper.getAllSortTypes());
      SGuiUtil.select(this.view.sortTypeCombo, this.account.getDefaultSortType().toString());

      this.view.entryFacilityCombo.setItems(EndiciaEntryFacility.allStrings());
      // Same fallback rule as the package type: an unknown facility selects index 0, and an empty
      // one selects nothing.
      String entryFacility = this.account.getDefaultEntryFacility();
      if (entryFacility != null && !entryFacility.isEmpty()) {
         int index = this.view.entryFacilityCombo.indexOf(entryFacility);
         if (index == -1) { // not found
            index = 0;
         }
         this.view.entryFacilityCombo.select(index);
      }

      view.poZipCodeField.setHint(this.account.getDefaultDefaultPoZipCode().toString(""));
      this.view.poZipCodeField.setText(this.account.getDefaultPoZipCode().toString(""));

      this.view.deliveryConfirmationCheckButton.setSelection(this.account.isDeliveryConfirmation());
      this.view.hiddenPostageCheckButton.setSelection(this.account.isHiddenPostage());
      this.view.testModeCheckButton.setSelection(this.account.isTestMode());

      this.view.dailyShipTimeEditor.setValue(((ShippingModule) this.account.getModule()).getDailyShipTime());

      // This checkbox exists only when the view was built in developer mode, so every use of it is
      // guarded against null.
      if (this.view.testEnvironment != null) {
         this.view.testEnvironment.setSelection(this.account.isTestEnvironment());
      }

      this.view.useExpress1ForPriorityMail.setSelection(this.account.isUseExpress1ForPriorityMailTypes().isTrue());

      this.view.setAvailablePostage(this.account.getAvailablePostageForDisplay());
   }

   /**
    * Text fields and most combos save on FocusOut, while checkboxes and the entry facility combo
    * save on Selection. Each handler saves every field, not only the one that changed.
    */
   private void wireEvents() {
      // The alias saves on every Modify event, which means once per keystroke.
      this.view.accountNameText.addListener(SWT.Modify, new Listener() {
         @Override
         public void handleEvent(Event event) {
            saveSettings();
         }
      });

      this.view.accountNumber.addListener(SWT.FocusOut, new Listener() {
         @Override
         public void handleEvent(Event event) {
            saveSettings();
         }
      });

      this.view.passPhrase.addListener(SWT.FocusOut, new Listener() {
         @Override
         public void handleEvent(Event event) {
            saveSettings();
         }
      });

      this.view.packageTypeCombo.addListener(SWT.FocusOut, new Listener() {
         @Override
         public void handleEvent(Event event) {
            saveSettings();
         }
      });

      this.view.sortTypeCombo.addListener(SWT.FocusOut, new Listener() {
         @Override
         public void handleEvent(Event event) {
            saveSettings();
         }
      });

      this.view.entryFacilityCombo.addListener(SWT.Selection, new Listener() {
         @Override
         public void handleEvent(Event event) {
            saveSettings();
         }
      });

      this.view.poZipCodeField.addListener(SWT.FocusOut, new Listener() {
         @Override
         public void handleEvent(Event event) {
            saveSettings();
         }
      });

      this.view.dailyShipTimeEditor.addListener(SWT.FocusOut, new Listener() {
         @Override
         public void handleEvent(Event event) {
            saveSettings();
         }
      });

      this.view.hiddenPostageCheckButton.addListener(SWT.Selection, new Listener() {
         @Override
         public void handleEvent(Event event) {
            saveSettings();
         }
      });

      this.view.testModeCheckButton.addListener(SWT.Selection, new Listener() {
         @Override
         public void handleEvent(Event event) {
            saveSettings();
         }
      });

      this.view.deliveryConfirmationCheckButton.addListener(SWT.Selection, new Listener() {
         @Override
         public void handleEvent(Event event) {
            saveSettings();
         }
      });

      // Reset does not call saveSettings itself. Forcing focus onto the editor first means its
      // FocusOut listener saves the restored default once focus moves away.
      this.view.resetDailyShipTime.addListener(SWT.Selection, new Listener() {
         @Override
         public void handleEvent(Event event) {
            view.dailyShipTimeEditor.forceFocus();
            view.dailyShipTimeEditor.setValue(((EndiciaShipModule) account.getModule()).getDefaultDailyShipTime());
         }
      });

      if (this.view.testEnvironment != null) {
         this.view.testEnvironment.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
               saveSettings();
            }
         });
      }

      this.view.useExpress1ForPriorityMail.addListener(SWT.Selection, new Listener() {
         @Override
         public void handleEvent(Event event) {
            saveSettings();
         }
      });

      // Removing the account listeners on dispose stops the account from holding this controller
      // and from scheduling updates for a disposed view.
      this.view.addListener(SWT.Dispose, new Listener() {
         @Override
         public void handleEvent(Event event) {
            handleViewDispose();
         }
      });

      // The listener fields are set by field initializers, which run before any method, so they
      // are non-null here.
      account.addPropertyChangeListener("availablePostage", this.availablePostageListener);
      account.addPropertyChangeListener("state", this.accountStateListener);
   }

   /**
    * Writes every widget into the account in a fixed order. Sort type and PO zip are wrapped in
    * DBString, and the Express 1 flag in DBBoolean, to match the account's setters.
    */
   private void saveSettings() {
      this.account.setName(this.view.accountNameText.getText());
      this.account.setUsername(this.view.accountNumber.getText());
      this.account.setPassword(this.view.passPhrase.getText());
      this.account.setDefaultPackageType(this.view.packageTypeCombo.getText());
      this.account.setDefaultSortType(DBString.of(this.view.sortTypeCombo.getText()));
      this.account.setDefaultEntryFacility(this.view.entryFacilityCombo.getText());
      this.account.setDefaultPoZipCode(DBString.of(this.view.poZipCodeField.getText()));

      this.account.setHiddenPostage(this.view.hiddenPostageCheckButton.getSelection());
      this.account.setDeliveryConfirmation(this.view.deliveryConfirmationCheckButton.getSelection());
      this.account.setTestMode(this.view.testModeCheckButton.getSelection());

      ((ShippingModule) this.account.getModule()).setDailyShipTime(this.view.dailyShipTimeEditor.getValue());

      // The setting is only written when the developer-only checkbox exists.
      if (this.view.testEnvironment != null) {
         this.account.setTestEnvironment(this.view.testEnvironment.getSelection());
      }

      this.account.setUseExpress1ForPriorityMailTypes(DBBoolean.of(this.view.useExpress1ForPriorityMail.getSelection()));
   }

   /**
    * Only the NOT_AVAILABLE state triggers a fetch. In any other state the method returns, and
    * later balance changes arrive through the property listeners.
    */
   private void ensureBalanceLoaded() {
      if (this.account.getState() != AccountState.NOT_AVAILABLE) {
         return;
      }

      // The balance is not available yet, so fetch it explicitly.
      this.retrieveAndUpdatePostageBalance();
   }

   private void handleViewDispose() {
      account.removePropertyChangeListener("availablePostage", this.availablePostageListener);
      account.removePropertyChangeListener("state", this.accountStateListener);
   }

   /**
    * Cancels any earlier task, so this controller starts at most one balance request at a time.
    * The result is not read here; the text changes only through the property listeners.
    */
   private void retrieveAndUpdatePostageBalance() {
      if (retrievePostageBalanceBt != null) {
         retrievePostageBalanceBt.cancel();
         retrievePostageBalanceBt = null;
      }

      retrievePostageBalanceBt = new RetrievePostageBalanceTask(this.account);
      retrievePostageBalanceBt.start();
   }

   /**
    * This listener and the state listener do the same thing: either event re-reads the display
    * balance.
    */
   private PropertyChangeListener availablePostageListener = new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
         updateAvailablePostage();
      }
   };

   private PropertyChangeListener accountStateListener = new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
         updateAvailablePostage();
      }
   };

   /**
    * Property events are not assumed to arrive on the UI thread, so the widget update is posted
    * with SwtThread.asyncExec.
    */
   private void updateAvailablePostage() {
      SwtThread.asyncExec(new Runnable() {
         @Override
         public void run() {
            // By the time the runnable runs, the view may have been disposed, or it may never have
            // been created.
            if (view == null || view.isDisposed()) {
               return;
            }

            view.setAvailablePostage(account.getAvailablePostageForDisplay());
         }
      });
   }
}
