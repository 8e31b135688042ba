/*
 * Adds a "FedEx" cascade item to a given menu and fills its drop-down with actions that call into
 * FedExShipModule: validate, version capture, export of trade documents for selected orders,
 * ship-day closing and report reprint, items supplied by plugin descriptors, and Settings. The
 * current selection comes from the OrderSelectionState singleton. That selection is read when the
 * export item runs, and again each time the drop-down is shown to decide whether Validate Shipment
 * is enabled.
 */
package com.selsavio.fedex.ui;

import com.selsavio.cordage.fedex.FedExShipModule;
import com.selsavio.plugins.PluginUI;
import com.selsavio.ui.orders.OrderSelectionState;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

public class ModuleMenu {

    @NotNull 
    private final Menu menu;
    
    /**
     * Kept as a field because updateMenu changes its enabled state on each Show; the other items
     * need no reference after construction.
     */
    private final MenuItem validateShipmentItem;
    
    public ModuleMenu(Menu parent, final FedExShipModule module, final ArrayList<PluginUI.MenuDescriptor> adMenus) {
        Shell shell = parent.getShell();
        MenuItem item = new MenuItem(parent, SWT.CASCADE);
        item.setText("FedEx");
        // The drop-down belongs to the parent's shell, as SWT menus must, and item.setMenu links
        // it under the cascade item.
        menu = new Menu(shell, SWT.DROP_DOWN);

        item.setMenu(menu);

        validateShipmentItem = new MenuItem(menu, SWT.PUSH);
        validateShipmentItem.setText("Validate Shipment");
        validateShipmentItem.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                module.getShippingModuleUIProvider().validateShipment();
            }
        });

        
        MenuItem versionCaptureItem = new MenuItem(menu, SWT.PUSH);
        versionCaptureItem.setText("Version Capture...");
        versionCaptureItem.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                module.versionCapture();
            }
        });
        
        MenuItem exportEtdsItem = new MenuItem(menu, SWT.PUSH);
        exportEtdsItem.setText("Export Electronic Trade Documents");
        exportEtdsItem.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                long [] selected = OrderSelectionState.getInstance().getSelectedOrderPKs();

                // Returns without calling the module when nothing is selected, covering both a
                // null and an empty array.
                if (selected == null || selected.length == 0) {
                    return;
                }

                module.exportElectronicTradeDocuments(selected);
            }
        });

        /*******************************************************************************
         * 
         * END of ETD
         * 
         *******************************************************************************/
        
        
        
        new MenuItem(menu, SWT.SEPARATOR);
        
        MenuItem closeShipDayItem = new MenuItem(menu, SWT.PUSH);
        closeShipDayItem.setText("Close Ship Day");
        closeShipDayItem.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                module.closeShipDay();
            }
        });
        
        MenuItem closeSmartPostShipDayItem = new MenuItem(menu, SWT.PUSH);
        closeSmartPostShipDayItem.setText("Close SmartPost Ship Day");
        closeSmartPostShipDayItem.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                module.closeSmartPostShipDay();
            }
        });

        MenuItem reprintCloseShipDayItem = new MenuItem(menu, SWT.PUSH);
        reprintCloseShipDayItem.setText("Reprint Close Ship Day Reports...");
        reprintCloseShipDayItem.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                module.getShippingModuleUIProvider().reprintCloseShipDayReports();
            }
        });

        /*
         * CLOSE SHIP DAY - END
         */

        if (adMenus.size() > 0) {
            // The separator is added only when there are plugin descriptors, so two separators
            // never sit next to each other.
            new MenuItem(menu, SWT.SEPARATOR);
            for (PluginUI.MenuDescriptor desc : adMenus) {
                // Each descriptor adds its own items in list order, between the reprint item and
                // Settings.
                desc.manifest(menu);
            }
        }
        
        new MenuItem(menu, SWT.SEPARATOR);
        
        MenuItem runSSPWizard = new MenuItem(menu, SWT.PUSH);
        runSSPWizard.setText("Settings");
        runSSPWizard.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                module.showAccountSettings();
            }
        });
        
        // SWT.Show fires before the drop-down appears, so the enabled state matches the selection
        // at the moment the menu opens.
        menu.addListener(SWT.Show, new Listener() {
            public void handleEvent(Event e) {
                updateMenu();
            }
        });
    }
    
    private void updateMenu(){
        // Enabled when at least one order key is selected; for example, an empty array gives
        // length 0 and disables the item.
        boolean enabled = OrderSelectionState.getInstance().getSelectedOrderPKs().length>0;
        validateShipmentItem.setEnabled(enabled);
    }
    
    /**
     * Returns the drop-down menu, not the cascade item that opens it.
     */
    public Menu getMenu() {
        return menu;
    }
    
}
