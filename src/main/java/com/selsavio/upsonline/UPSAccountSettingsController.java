/*
 * Links a UPS account to its settings view, loading the account's values into the widgets and
 * writing them back whenever a control changes. createView builds the view once, fills it from the
 * account, and only then attaches listeners. Most listeners call saveSettings, which copies every
 * control back to the account and posts a notification. A property listener on the account's
 * "authenticated" flag keeps the negotiated-rates status current, and it is removed when the view
 * is disposed.
 */
package com.selsavio.upsonline;

import com.selsavio.base.SwtThread;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.shipping.ISOCountry;
import com.selsavio.cordage.upsonline.UPSAccount;
import com.selsavio.cordage.upsonline.UPSOnlineShipModule;
import com.selsavio.cordage.upsonline.USPSEndorsementService;
import com.selsavio.cordage.upsonline.ws.CustomerClassification;
import com.selsavio.cordage.upsonline.ws.PickupType;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.orders.OrderAddress;
import com.selsavio.orders.OrderAddressService;
import com.selsavio.registration.accounts.AccountSettingsController;
import com.selsavio.ui.help.HelpController;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;

public class UPSAccountSettingsController extends AccountSettingsController<UPSAccount> {

  /**
   * Ship module taken from the account in the constructor; assigned but not read by the methods
   * shown.
   */
  private UPSOnlineShipModule module;
  private UPSAccountSettingsView view;
  /**
   * Kept as a field so doDisposeView can remove the same listener instance that wireEvents
   * registered.
   */
  private PropertyChangeListener accountPropertyChangeListener;

  public UPSAccountSettingsController(@NotNull UPSAccount account) {
    super(account);
    this.module = (UPSOnlineShipModule)account.getModule();
  }

  @Override
  public Composite createView(Composite parent) {

    // The view is built only on the first call; later calls return the same view and ignore the
    // parent passed in.
    if (view == null) {
      view = new UPSAccountSettingsView(parent, SWT.NONE);
      // Filling comes before wiring because setText on the account name fires SWT.Modify, and with
      // the listener already attached that would call saveSettings during loading.
      fillInData();
      wireEvents();
    }
    return view;
  }

  private void wireEvents() {

    view.getQuantumHelpLink().addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        doQuantumHelp();
      }
    });

    view.getUseThirdPartyButton().addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        saveSettings();
      }
    });

    view.getNotifyShipperButton().addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        saveSettings();
      }
    });

    view.getNotifyRecipientButton().addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        saveSettings();
      }
    });

    view.getBtnAddressValidation().addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        saveSettings();
      }
    });

    // The test-mode checkbox may be absent from the view, so it is wired only when present, and
    // the same null check appears in fillInData and saveSettings.
    if (view.getTestMode() != null) {
      view.getTestMode().addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e) {
          saveSettings();
        }
      });
    }

    view.getThirdPartyCountryCombo().addListener(SWT.FocusOut, new Listener() {
      public void handleEvent(Event e) {
        saveSettings();
      }
    });

    view.getThirdPartyZipText().addListener(SWT.FocusOut, new Listener() {
      public void handleEvent(Event e) {
        saveSettings();
      }
    });

    view.getThirdPartyAccountText().addListener(SWT.FocusOut, new Listener() {
      public void handleEvent(Event e) {
        saveSettings();
      }
    });

    view.getPickupTypeCombo().addListener(SWT.FocusOut, new Listener() {
      public void handleEvent(Event e) {
        saveSettings();
      }
    });

    view.getCustomerClassificationCombo().addListener(SWT.FocusOut, new Listener() {
      public void handleEvent(Event e) {
        saveSettings();
      }
    });

    view.getPackageTypeCombo().addListener(SWT.FocusOut, new Listener() {

      @Override
      public void handleEvent(Event event) {
        saveSettings();
      }
    });

    // Listens to Modify rather than FocusOut, so the account name is saved on every keystroke.
    view.getAccountNameText().addListener(SWT.Modify, new Listener() {
      public void handleEvent(Event e) {
        saveSettings();
      }
    });

    view.getEndorsementServiceCombo().addListener(SWT.FocusOut, new Listener() {
      public void handleEvent(Event e) {
        saveSettings();
      }
    });
    
    view.getCostCenterText().addListener(SWT.FocusOut, new Listener() {
      public void handleEvent(Event e) {
        saveSettings();
      }
    });
    
    view.getCostCenterImportFieldNameCombo().addListener(SWT.FocusOut, new Listener() {
      public void handleEvent(Event e) {
        saveSettings();
      }
    });
    
    view.getCostCenterRadio().addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        saveSettings();
      }
    });

    view.getCostCenterImportRadio().addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        saveSettings();
      }
    });
    
    view.getEnableNegotiatedRatesButton().addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        doEnableNegotiatedRates();
      }
    });

    // Removing the account listener on dispose stops it from calling updateNegotiatedRatesStatus
    // on widgets that no longer exist.
    view.addListener(SWT.Dispose, new Listener() {
      public void handleEvent(Event e) {
        doDisposeView();
      }
    });

    accountPropertyChangeListener = new PropertyChangeListener() {

      public void propertyChange(final PropertyChangeEvent evt) {
        // The widget update is queued through SwtThread.asyncExec rather than touching the view
        // directly inside the property callback.
        SwtThread.asyncExec(new Runnable() {

          public void run() {
            updateNegotiatedRatesStatus();
          }
        });
      }
    };

    account.addPropertyChangeListener("authenticated", accountPropertyChangeListener);

    // A second listener on both radios; their first listeners above save the settings, and this
    // one switches which cost-center control is enabled.
    SelectionAdapter costCenterRadioListener = new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        handleCostCenterRadioChanged();
      }
    };
    view.getCostCenterRadio().addSelectionListener(costCenterRadioListener);
    view.getCostCenterImportRadio().addSelectionListener(costCenterRadioListener);
  }

  private void doDisposeView() {
    account.removePropertyChangeListener("authenticated", accountPropertyChangeListener);
  }

  private void fillInData() {

    String[] countries = ISOCountry.getKnownCountries();
    for (String country : countries) {
      view.getThirdPartyCountryCombo().add(country);
    }

    for (PickupType pickupType : PickupType.values()) {
      view.getPickupTypeCombo().add(pickupType.getName());
    }

    for (CustomerClassification customerClassification : CustomerClassification.values()) {
      view.getCustomerClassificationCombo().add(customerClassification.getName());
    }

    // A stored package type that the list does not contain falls back to item 0; a null or empty
    // one leaves nothing selected.
    view.getPackageTypeCombo().setItems(UPSOnlineShipModule.instance().getPackageTypes());
    String packageType = account.getDefaultPackageType();
    if (packageType != null && packageType.length() > 0) {
      int index = view.getPackageTypeCombo().indexOf(packageType);
      if (index == -1) {
        index = 0;
      }
      view.getPackageTypeCombo().select(index);
    }

    view.getAccountNameText().setText(account.getEffectiveName());
    view.setAccountNumber(account.getAccountNumber());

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
    view.getAddressComposite().setAddress(account.getAddress());
    String countryCode = account.getThirdPartyCountryCode();
    // Falls back to "United States" when the account has no third-party country set.
    view.getThirdPartyCountryCombo().setText(countryCode != null ? countryCode : "United States");
    view.getBtnAddressValidation().setSelection(account.isAddressValidation());
    if (view.getTestMode() != null) {
      view.getTestMode().setSelection(account.isTestMode());      
    }
    if (view.getTestEnvironment() != null) {
      view.getTestEnvironment().setSelection(account.isTestEnvironment());
    }

    view.getUseThirdPartyButton().setSelection(account.isThirdPartyBilling());

    if (account.getThirdPartyAccountNum() != null) {
      view.getThirdPartyAccountText().setText(account.getThirdPartyAccountNum());
    }

    if (account.getThirdPartyZipCode() != null) {
      view.getThirdPartyZipText().setText(account.getThirdPartyZipCode());
    }

    if (account.getThirdPartyCountryCode() != null) {
      view.getThirdPartyCountryCombo().setText(account.getThirdPartyCountryCode());
    }

    if (account.getPickupType() != null) {
      // The value passed to toString is the text used when the stored value is empty, here the
      // daily-pickup name.
      view.getPickupTypeCombo().setText(
          account.getPickupType().toString(PickupType.DAILY_PICKUP.getName()));
    }

    if (account.getCustomerClassification() != null) {
      view.getCustomerClassificationCombo().setText(
          account.getCustomerClassification()
              .toString(CustomerClassification.RETAIL.getName()));
    }

    view.getNotifyShipperButton().setSelection(account.isNotifyShipper());
    view.getNotifyRecipientButton().setSelection(account.isNotifyRecipient());
    view.getEndorsementServiceCombo().setText(account.getUSPSEndorsementService().toString());
    
    // Shows the negotiated-rates state loaded from the account; later changes arrive through the
    // property listener.
    updateNegotiatedRatesStatus();
    
    fillInCostCenter();
  }

  private void updateNegotiatedRatesStatus() {

    // For example, an authenticated account shows "Account is enabled for negotiated rates." and
    // its enable button is disabled.
    view.getNegotiatedRatesStatus().setText(
        String.format("Account is %s for negotiated rates.", account.isAuthenticated()?"enabled":"not enabled"));
    view.getEnableNegotiatedRatesButton().setEnabled(!account.isAuthenticated());
    // Lays the parent out again because the status text changes length between the two messages.
    view.getNegotiatedRatesStatus().getParent().layout(true, true);
  }
  
  private void fillInCostCenter() {
    int itemIndexToSelect = 0;
    // Offers the first five numeric custom fields (indices 0 to 4), so combo index i maps back to
    // Order.getNumericCustomFieldName(i) in saveCostCenter.
    for (int i = 0; i < 5; i++) {
      String fieldLabel = Order.getNumericCustomFieldLabel(i);
      String fieldName = Order.getNumericCustomFieldName(i);
      view.getCostCenterImportFieldNameCombo().add(fieldLabel);
      // If no field name matches, for example because the account's stored name is null, index 0
      // stays selected.
      if (fieldName.equals(account.getCostCenterImportFieldName())) {
        itemIndexToSelect = i;
      }
    }
    view.getCostCenterImportFieldNameCombo().select(itemIndexToSelect);

    view.getCostCenterText().setText(account.getCostCenter());
    
    enableCostCenterFields(account.getImportCostCenter());    
  }

  /**
   * Keeps the manual text and the import combo mutually exclusive and sets the radios to match the
   * chosen mode.
   */
  private void enableCostCenterFields(boolean importCostCenter) {
    view.getCostCenterText().setEnabled(!importCostCenter);
    view.getCostCenterImportFieldNameCombo().setEnabled(importCostCenter);
    view.getCostCenterRadio().setSelection(!importCostCenter);
    view.getCostCenterImportRadio().setSelection(importCostCenter);
  }

  /**
   * Writes every control back to the account on each change, not just the control that fired, so
   * the account always mirrors the whole view.
   */
  private void saveSettings() {
    account.setName(view.getAccountNameText().getText());
    account.setAddressValidation(view.getBtnAddressValidation().getSelection());
    if (view.getTestMode() != null) {
      account.setTestMode(view.getTestMode().getSelection());
    }
    if (view.getTestEnvironment() != null) {
      account.setTestEnvironment(view.getTestEnvironment().getSelection());
    }
    account.setDefaultPackageType(view.getPackageTypeCombo().getText());
    account.setThirdPartyAccountNum(view.getThirdPartyAccountText().getText());
    account.setThirdPartyBilling(view.getUseThirdPartyButton().getSelection());
    account.setThirdPartyZipCode(view.getThirdPartyZipText().getText());
    account.setThirdPartyCountryCode(view.getThirdPartyCountryCombo().getText());
    // Combo text is wrapped with DBString.of, the same type fillInData reads back through
    // toString.
    account.setPickupType(DBString.of(view.getPickupTypeCombo().getText()));
    account.setCustomerClassification(
        DBString.of(view.getCustomerClassificationCombo().getText()));
    account.setNotifyShipper(view.getNotifyShipperButton().getSelection());
    account.setNotifyRecipient(view.getNotifyRecipientButton().getSelection());
    USPSEndorsementService service =
        USPSEndorsementService.services.getByDescription(
            DBString.of(view.getEndorsementServiceCombo().getText()));
      account.setUSPSEndorsementService(service);
    saveCostCenter();
    // Announces the change so other parts of the program that listen for this notification can
    // react to it.
    NotificationCenter.defaultCenter().postNotification(
        "PreferenceChangeDidAffectOrder", this);
  }
  
  private void saveCostCenter() {

    account.setImportCostCenter(view.getCostCenterImportRadio().getSelection());
    // The cost center is trimmed, so "  A12 " is stored as "A12".
    account.setCostCenter(view.getCostCenterText().getText().trim());
    String costCenterImportFieldName = "";
    int selectedComboItemIndex = view.getCostCenterImportFieldNameCombo().getSelectionIndex();
    // With no combo item selected, getSelectionIndex returns -1 and an empty field name is stored.
    if (selectedComboItemIndex > -1) {
      costCenterImportFieldName = Order.getNumericCustomFieldName(selectedComboItemIndex);
    }
    account.setCostCenterImportFieldName(costCenterImportFieldName);
 
  }

  private void doQuantumHelp() {
    // Loads the help page from a resource packaged next to this class and shows it over the view's
    // shell.
    String help = CoreUtil.readStringFromJar(UPSAccountSettingsController.class, "quantum_view_help.html");
    HelpController.showHelpText("UPS Notification Help", help, view.getShell());
  }

  private void doEnableNegotiatedRates() {
    // Opens the enable dialog over the view's shell; a later change to the account's authenticated
    // flag reaches the status text through accountPropertyChangeListener.
    new EnableNegotiatedRatesController(account).open(view.getShell());
  }

  private void handleCostCenterRadioChanged() {
     // Reads the import radio after the click and passes its state to enableCostCenterFields.
     boolean importSelected = view.getCostCenterImportRadio().getSelection();
     enableCostCenterFields(importSelected);
  }

}
