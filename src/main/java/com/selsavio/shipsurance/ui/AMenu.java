/*
 * Adds a top-level cascade entry to the host menu bar and fills its drop-down with commands to
 * update insurance on all shipped or all selected orders, void selected shipments and open
 * settings. Each listener looks up the module's plugin UI when it is clicked and calls the
 * matching method there, so the menu keeps only the module reference and the menu it built.
 */
package com.selsavio.shipsurance.ui;

import com.selsavio.cordage.shipsurance.ShipsuranceModule;
import com.selsavio.shipsurance.ShipsuranceModulePluginUI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.jetbrains.annotations.NotNull;

public class AMenu {

    @NotNull
    private final Menu menu;

    public AMenu(final ShipsuranceModule module, Menu parent) {
        MenuItem rootItem = new MenuItem(parent, SWT.CASCADE);
        rootItem.setText("Shipsurance");

        // The drop-down is created on the parent menu's shell because a menu can only be attached
        // to a cascade item of the same shell.
        menu = new Menu(parent.getShell(), SWT.DROP_DOWN);
        rootItem.setMenu(menu);

        MenuItem updateShipments = new MenuItem(menu, SWT.CASCADE);
        updateShipments.setText("Update Shipments");
        Menu updateShipmentsMenu = new Menu(updateShipments);
        updateShipments.setMenu(updateShipmentsMenu);

        // Update Shipments submenu - all shipped orders
        MenuItem allShipped = new MenuItem(updateShipmentsMenu, SWT.DROP_DOWN);
        allShipped.setText("All Shipped");
        // The cast is needed because updateAllShippedOrders and openSettings are declared only on
        // ShipsuranceModulePluginUI, while updateSelectedOrders and voidSelectedShipments override
        // PluginUI methods and need no cast.
        allShipped.addListener(SWT.Selection, new Listener() {
           public void handleEvent(Event e) {
               (((ShipsuranceModulePluginUI) module.getPluginUI())).updateAllShippedOrders();
           }
        });
        // Update Shipments submenu - all selected orders
        MenuItem allSelected = new MenuItem(updateShipmentsMenu, SWT.DROP_DOWN);
        allSelected.setText("All Selected");
        allSelected.addListener(SWT.Selection, new Listener() {
           public void handleEvent(Event e) {
               module.getPluginUI().updateSelectedOrders();
           }
        });

        // void selected shipments
        MenuItem voidSelectedShipments = new MenuItem(menu, SWT.CASCADE);
        voidSelectedShipments.setText("Void Selected Shipments");
        voidSelectedShipments.addListener(SWT.Selection, new Listener() {
           public void handleEvent(Event e) {
               module.getPluginUI().voidSelectedShipments();
           }
        });

        // separator
        new MenuItem(menu, SWT.SEPARATOR);

        // settings
        MenuItem settings = new MenuItem(menu, SWT.CASCADE);
        settings.setText("Settings");
        settings.addListener(SWT.Selection, new Listener() {
           public void handleEvent(Event e) {
               ((ShipsuranceModulePluginUI) module.getPluginUI()).openSettings();
           }
        });
    }

    /**
     * Returns the drop-down rather than the cascade item, and buildMenu passes it back to the
     * host.
     */
    public Menu getMenu() {
        return menu;
    }
}
