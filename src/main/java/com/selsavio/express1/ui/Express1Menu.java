/*
 * Builds the drop-down menu for one shipping module by reusing the stamps menu and changing what
 * goes into it. createMenuItems adds a "Buy Credit" item, the scan-form item, the ad items, and an
 * insurance block between two separators, followed by settings. Each insurance action either
 * builds an Express1InsuranceOrdersUpdateTask with an input scope and target action and runs it
 * behind a progress dialog, or opens a claims page in the system browser. The "Selected" update
 * item and the void item are kept in fields so that a Show listener can enable them only while an
 * order is selected.
 */
package com.selsavio.express1.ui;

import com.selsavio.cordage.express1.Express1Insurance;
import com.selsavio.cordage.express1.Express1ShipModule;
import com.selsavio.cordage.stamps.StampsShipModule;
import com.selsavio.importing.UpdateOrdersTask;
import com.selsavio.plugins.PluginUI;
import com.selsavio.plugins.modules.express1.Express1InsuranceOrdersUpdateTask;
import com.selsavio.stamps.ui.StampsMenu;
import com.selsavio.ui.orders.OrderSelectionState;
import com.selsavio.util.Native;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.jetbrains.annotations.NotNull;

public class Express1Menu extends StampsMenu {
  private MenuItem allSelected;
  private MenuItem voidSelectedShipments;

  public Express1Menu(@NotNull Menu parent, StampsShipModule module, ArrayList<PluginUI.MenuDescriptor> adMenus) {
    super(parent, module, adMenus);
  }

  @Override
  protected void createMenuItems(ArrayList<PluginUI.MenuDescriptor> adMenus) {
    createBuyPostageMenuItem();
    createScanFormMenuItem();

    createAdMenuItems(adMenus);

    createSeparator();
    createInsuranceMenuItems();
    createSeparator();

    createSettingsMenuItem();
  }

  @Override
  protected void createBuyPostageMenuItem() {
    MenuItem postageItem = new MenuItem(menu, SWT.PUSH);
    postageItem.setText("Buy Credit");

    postageItem.addListener(SWT.Selection, new Listener() {
      @Override
      public void handleEvent(Event e) {
        module.getShippingModuleUIProvider().openBuyPostageDialog();
      }
    });
  }

  private void createInsuranceMenuItems() {
    // The cast requires the module passed to the constructor to be an Express1ShipModule; any
    // other StampsShipModule makes this throw ClassCastException when the menu is built.
    final Express1Insurance express1Insurance = ((Express1ShipModule)module).getExpress1Insurance();

    // A cascade item with its own submenu, so the update actions appear one level down.
    MenuItem updateInsurance = new MenuItem(menu, SWT.CASCADE);
    updateInsurance.setText("Update Insurance");
    Menu updateShipmentsMenu = new Menu(updateInsurance);
    updateInsurance.setMenu(updateShipmentsMenu);

    MenuItem allShipped = new MenuItem(updateShipmentsMenu, SWT.DROP_DOWN);
    allShipped.setText("All Shipped");
    // Updates insurance for every shipped order, whatever the current selection.
    allShipped.addListener(SWT.Selection, new Listener() {
      @Override
      public void handleEvent(Event e) {
        updateInsuranceForAllShippedOrders(express1Insurance);
      }
    });

    // Kept in a field so updateMenu can enable or disable it each time the menu is shown.
    allSelected = new MenuItem(updateShipmentsMenu, SWT.DROP_DOWN);
    allSelected.setText("Selected");
    allSelected.addListener(SWT.Selection, new Listener() {
      @Override
      public void handleEvent(Event e) {
        updateInsuranceForSelectedOrders(express1Insurance);
      }
    });

    // Also kept in a field for updateMenu. It has no submenu, so choosing it runs the void action
    // directly.
    voidSelectedShipments = new MenuItem(menu, SWT.CASCADE);
    voidSelectedShipments.setText("Void Selected Orders Insurance");
    voidSelectedShipments.addListener(SWT.Selection, new Listener() {
      @Override
      public void handleEvent(Event e) {
        voidInsuranceForSelectedShipments(express1Insurance);
      }
    });

    MenuItem insuranceClaims = new MenuItem(menu, SWT.CASCADE);
    insuranceClaims.setText("Insurance Claims");
    Menu insuranceClaimsMenu = new Menu(insuranceClaims);
    insuranceClaims.setMenu(insuranceClaimsMenu);

    MenuItem fileAClaim = new MenuItem(insuranceClaimsMenu, SWT.DROP_DOWN);
    fileAClaim.setText("File a Claim");
    fileAClaim.addListener(SWT.Selection, new Listener() {
      @Override
      public void handleEvent(Event e) {
        insuranceFileAClaim();
      }
    });

    MenuItem allSelected = new MenuItem(insuranceClaimsMenu, SWT.DROP_DOWN);
    allSelected.setText("Check Claim Status");
    allSelected.addListener(SWT.Selection, new Listener() {
      @Override
      public void handleEvent(Event e) {
        insuranceCheckClaimStatus();
      }
    });

    // Runs each time the top-level menu is about to appear, so the enabled state matches the
    // selection at that moment instead of when the menu was built.
    menu.addListener(SWT.Show, new Listener() {
      @Override
      public void handleEvent(Event event) {
        updateMenu();
      }
    });
  }


  /**
   * An order counts as selected when the shared selection state holds at least one primary key;
   * with zero, both items are greyed out.
   */
  private void updateMenu() {
    boolean isOrderSelected = OrderSelectionState.getInstance().getSelectedOrderPKs().length > 0;
    allSelected.setEnabled(isOrderSelected);
    voidSelectedShipments.setEnabled(isOrderSelected);
  }

  /**
   * The three task methods differ only in the input scope (all shipped or selected) and the target
   * action (update or void).
   */
  public void updateInsuranceForAllShippedOrders(Express1Insurance express1Insurance) {
    Express1InsuranceOrdersUpdateTask updateTask = new Express1InsuranceOrdersUpdateTask(
        UpdateOrdersTask.Input.ALLSHIPPED,
        express1Insurance,
        Express1InsuranceOrdersUpdateTask.TargetAction.UPDATE
    );
    updateTask.startWithProgressDialog();
  }


  public void updateInsuranceForSelectedOrders(Express1Insurance express1Insurance) {
    Express1InsuranceOrdersUpdateTask updateTask = new Express1InsuranceOrdersUpdateTask(
        UpdateOrdersTask.Input.SELECTED,
        express1Insurance,
        Express1InsuranceOrdersUpdateTask.TargetAction.UPDATE
    );
    updateTask.startWithProgressDialog();
  }

  public void voidInsuranceForSelectedShipments(Express1Insurance express1Insurance) {
    Express1InsuranceOrdersUpdateTask updateTask = new Express1InsuranceOrdersUpdateTask(
        UpdateOrdersTask.Input.SELECTED,
        express1Insurance,
        Express1InsuranceOrdersUpdateTask.TargetAction.VOID
    );
    updateTask.startWithProgressDialog();
  }

  /**
   * Both claim actions hand a fixed web address to the platform browser through Native.openURL;
   * nothing is sent from the selected orders.
   */
  public void insuranceFileAClaim() {
    Native.openURL("https://www.dsiins.com/extclaims/Default.asp?cid=expressone");
  }

  public void insuranceCheckClaimStatus() {
    Native.openURL("http://www.dsiins.com/claimstatus/?cid=expressone");
  }
}
