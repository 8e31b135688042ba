/*
 * Plugs the APC shipping service into the host's shipping module framework: it names the module,
 * lists its ship types, renders labels through ApcLabelInternational and checks that an account
 * number exists before orders are processed. Account-backed settings are read and written through
 * getApcAccount. When no account is active, that method falls back to a NoApcAccount placeholder,
 * so reads return null or false and writes throw. initialize must run before shipping, because it
 * builds the UI objects and starts the ApcUpdateThread that ships queued orders; deinitialize
 * stops that thread.
 */
package com.selsavio.plugins.modules.apc;

import com.selsavio.cordage.config.ModuleConfiguration;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.orders.ShipType;
import com.selsavio.cordage.plugins.IncompleteDataException;
import com.selsavio.cordage.plugins.ShippingModule;
import com.selsavio.cordage.plugins.ShippingModuleGeneralImpossibilityException;
import com.selsavio.cordage.plugins.ShippingModuleQueueBuilder;
import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.cordage.registration.accounts.AccountType;
import com.selsavio.cordage.registration.accounts.Accounts;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.UnformattedImage;
import com.selsavio.ui.messageconsole.MessageConsole;

import java.awt.image.BufferedImage;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ApcShipModule extends ShippingModule {

  private static Logger log = Logger.getLogger(ApcShipModule.class);

  @Nullable
  private ApcUpdateThread apcUpdateThread = null;

  /**
   * Static copy of the ship type list, which getShipType searches.
   */
  @Nullable protected static final ShipType[] shipTypes = ApcShipType.allTypes;

  @NotNull
  public String getName() {
    return "APC Shipper";
  }

  @NotNull
  public String getDescription() {
    return "Creates APC shipping labels.";
  }

  @NotNull
  public String getShipName() {
    return "APC Postal Logistics"; // todo singular / plural?
  }

  @Override
  public AccountType getAccountType() {
    return ApcAccount.APC_ACCOUNT_TYPE;
  }

  @Override
  public boolean hasAccount() {
    return true;
  }

  @Override
  @Nullable
  public ShipType[] getAllShipTypes() {
    return ApcShipType.allTypes;
  }

  @Override
  @Nullable
  public ShipType[] getShipTypes(@NotNull Order o) {
    return ApcShipType.allTypes; // todo: consider/handle some exceptions here
  }

  @SuppressWarnings({"ProhibitedExceptionDeclared"})
  @Override
  @NotNull
  public UnformattedImage makeLabel(@NotNull OrderBox box, int dpi) throws IncompleteDataException {
    try {
      // Start time handed to CoreUtil.multiTock so the label generation step is timed.
      long t = System.currentTimeMillis();
      BufferedImage img = ApcLabelInternational.createLabel(this, box);
      CoreUtil.multiTock(t, "Label Generation");
      return new UnformattedImage(img);
    } catch (IncompleteDataException e) {
      throw e;
    } catch (Exception e) {
      log.error(e, e);
      throw new Error("Image generation failure in makeLabel.");
    }
  }

  /**
   * check that a valid account number has been entered
   */
  @Override
  public boolean verifyAndMakeWarnings(@NotNull Order o) throws ShippingModuleGeneralImpossibilityException {
    String accountNumber = getAccountNumber();
    // Accepts only account numbers of 4 to 6 characters. With no active account the number is
    // null, so this throws and the base checks never run.
    if (accountNumber == null || accountNumber.length() < 4 || accountNumber.length() > 6) {
      MessageConsole.addLineToHeader("Shipping Warnings", "APC Ship Error",
        "No APC account number specified. Use the Settings... menu option to configure the APC module.");
      throw new ShippingModuleGeneralImpossibilityException();
    }

    return super.verifyAndMakeWarnings(o);
  }

  @Override
  @NotNull
  protected Account createAccountFromConfiguration(ModuleConfiguration configuration) {
    return new ApcAccount(configuration, this);
  }

  @Nullable
  protected ApcAccount getApcAccount() {
    // The cast relies on createAccountFromConfiguration building ApcAccount instances. With no
    // account the shared NoApcAccount stands in, so this method never returns null.
    Account activeAccount = getActiveAccount();
    if (activeAccount != Accounts.NO_ACCOUNT) {
      return (ApcAccount) activeAccount;
    }
    return NoApcAccount.getInstance();
  }

  @NotNull
  public ShippingModuleQueueBuilder getQueueBuilder() {
    return new ApcQueueBuilder();
  }

  @NotNull
  public String getDebugName() {
    return "APC Shipping Module V" + getVersion();
  }

  @Override
  public boolean initialize() {
    // The UI objects and the update thread are created before super.initialize, and the thread
    // starts taking queued orders at once.
    pluginUI = new ApcShipModulePluginUI(this);
    shippingModuleUIProvider = new ApcShipModuleUIProvider(this);
    apcUpdateThread = new ApcUpdateThread(this);
    apcUpdateThread.start();
    return super.initialize();
  }

  @Override
  public void deinitialize() {
    // The null check lets deinitialize run even when initialize never ran or the thread was
    // already cleared.
    if (apcUpdateThread != null) {
      apcUpdateThread.shutdown();
    }
    apcUpdateThread = null;
    super.deinitialize();
  }

  @Nullable
  protected String getAccountNumber() {
    return getApcAccount().getAccountNumber();
  }

  protected void setAccountNumber(@Nullable String accountNumber) {
    // Throws UnsupportedOperationException when no account is active, because NoApcAccount rejects
    // every write; the same holds for setBarcode2D and setReferenceFields.
    getApcAccount().setAccountNumber(accountNumber);
  }

  public void setBarcode2D(@NotNull ApcAccount.LabelBarcodeContent content) {
    getApcAccount().setBarcode2D(content);
  }

  public ApcAccount.LabelBarcodeContent getBarcode2D() {
    return getApcAccount().getBarcode2D();
  }

  public boolean isReferenceFieldsSet() {
    return getApcAccount().isReferenceFieldsSet();
  }

  public void setReferenceFields(boolean val) {
    getApcAccount().setReferenceFields(val);
  }

  @Override
  public boolean hasTrackingWindow() {
    return true;
  }

  @Override
  public boolean isWeightRequired() {
    return false;
  }

  @Nullable
  protected static ShipType getShipType(ShipType st) {
    // Linear search that returns the stored instance equal to st, or null when none matches.
    for (ShipType ret : shipTypes) {
      if (ret.equals(st)) {
        return ret;
      }
    }
    return null;
  }

  @Nullable
  public Order.Freezer[] getOrderFreezers() {
    return null;
  }

  /**
   * All APC boxes are treated as trackable.
   *
   * @param box this OrderBox
   * @return always true
   */
  public boolean isOrderBoxTrackable(OrderBox box) {
    return true;
  }
}
