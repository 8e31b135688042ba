/*
 * Null object standing in for a missing APC account, kept as a single shared instance built lazily
 * with null settings and module. Its getters report no account number, no barcode setting, unset
 * reference fields and not configured. Its setters throw UnsupportedOperationException.
 */
package com.selsavio.plugins.modules.apc;

import com.selsavio.cordage.config.ModuleConfiguration;
import com.selsavio.cordage.plugins.ShippingModule;

import org.jetbrains.annotations.Nullable;

public class NoApcAccount extends ApcAccount {

  @Nullable
  private static NoApcAccount _instance;

  static NoApcAccount getInstance() {
    if (_instance == null) {
      // The second null check inside the lock keeps two threads from both creating an instance.
      synchronized(NoApcAccount.class) {
        if (_instance == null) {
          _instance = new NoApcAccount(null, null);
        }
      }
    }
    return _instance;
  }

  private NoApcAccount(ModuleConfiguration settings, ShippingModule module) {
    super(settings, module);
  }

  @Override
  @Nullable
  protected String getAccountNumber() {
    return null;
  }

  /**
   * A write made through ApcShipModule while no account is active lands here and throws.
   */
  @Override
  protected void setAccountNumber(String dunsNumber) {
    throw new UnsupportedOperationException("Can't set property to NoApcAccount!");
  }

  @Override
  public void setBarcode2D(ApcAccount.LabelBarcodeContent content) {
    throw new UnsupportedOperationException("Can't set property to NoApcAccount!");
  }

  @Override
  public ApcAccount.LabelBarcodeContent getBarcode2D() {
    return null;
  }

  @Override
  public boolean isReferenceFieldsSet() {
    return false;
  }

  @Override
  public void setReferenceFields(boolean val) {
    throw new UnsupportedOperationException("Can't set property to NoApcAccount!");
  }

  @Override
  public boolean isConfigured() {
    return false;
  }
}
