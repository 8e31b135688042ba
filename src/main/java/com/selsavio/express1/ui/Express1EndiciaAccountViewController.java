/*
 * Connects an account object to the form built by Express1EndiciaAccountView and keeps the two in
 * step. fillInData loads the sort-type and entry-facility choices, selects the account's stored
 * values, and fills the PO zip code field. wireEvents attaches listeners that call saveSettings,
 * which first runs the inherited save and then copies the three extra values back into the
 * account. The empty overrides leave out the base class's shipping-notification loading and
 * saving.
 */
package com.selsavio.express1.ui;

import com.selsavio.cordage.endicia.EndiciaEntryFacility;
import com.selsavio.cordage.endicia.EndiciaShipper;
import com.selsavio.cordage.express1.Express1Account;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.util.gui.SGuiUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class Express1EndiciaAccountViewController extends Express1AccountSettingsController {

  public Express1EndiciaAccountViewController(Express1Account account){
    super(account);
  }

  @Override
  protected Express1AccountSettingsView newViewInstance(Composite parent, int customStyle) {
    // customStyle is ignored, and SWT.NONE is passed for both the style and the custom style.
    return new Express1EndiciaAccountView(parent, SWT.NONE, SWT.NONE);
  }

  /**
   * The cast holds because newViewInstance always creates this view type.
   */
  public Express1EndiciaAccountView getView(){
    return (Express1EndiciaAccountView) view;
  }

  @Override
  public void saveSettings(){
    // The inherited settings are written first, then the three extra fields are read from the
    // current widget text.
    super.saveSettings();
    account.setDefaultSortType(DBString.of(getView().getSortTypeCombo().getText()));
    account.setDefaultEntryFacility(getView().getEntryFacilityCombo().getText());
    account.setDefaultPoZipCode(DBString.of(getView().getPoZipCodeField().getText()));
  }

  /**
   * Empty override with no super call, so the base class's shipping-notification saving does not
   * run for this account type.
   */
  @Override
  protected void saveShippingNotifications(){
  }

  @Override
  protected void fillInData(){
    super.fillInData();

    // Replaces the view's starting items with the full list before selecting the stored value, so
    // the selection can find a match.
    getView().getSortTypeCombo().setItems(EndiciaShipper.getAllSortTypes());
    SGuiUtil.select(getView().getSortTypeCombo(), account.getDefaultSortType().toString());

    getView().getEntryFacilityCombo().setItems(EndiciaEntryFacility.allStrings());
    SGuiUtil.select(getView().getEntryFacilityCombo(), account.getDefaultEntryFacility());

    // The hint shows the account's fallback zip code, and the text shows the stored one.
    getView().getPoZipCodeField().setHint(account.getDefaultDefaultPoZipCode().toString(""));
    getView().getPoZipCodeField().setText(account.getDefaultPoZipCode().toString(""));
  }

  @Override
  protected void fillInShippingNotifications(){

  }

  @Override
  protected void wireEvents(){
    super.wireEvents();

    // Each listener saves the whole settings set, not just the field that changed. The sort-type
    // combo saves on any text modification, the entry-facility combo saves on a user selection,
    // and the zip field saves when it loses focus.
    getView().getSortTypeCombo().addListener(SWT.Modify, new Listener() {
      @Override
      public void handleEvent(Event e) {
        saveSettings();
      }
    });

    getView().getEntryFacilityCombo().addListener(SWT.Selection, new Listener() {
      @Override
      public void handleEvent(Event e) {
        saveSettings();
      }
    });

    getView().getPoZipCodeField().addListener(SWT.FocusOut, new Listener() {
      @Override
      public void handleEvent(Event e) {
        saveSettings();
      }
    });
  }
}
