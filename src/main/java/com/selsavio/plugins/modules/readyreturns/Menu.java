/*
 * Builds the ReadyReturns cascade under a parent SWT menu and sends each item's selection to the
 * module. The cascade holds an Export submenu with "All Shipped" and "Selected", then a separator,
 * then Settings. Both dropdowns are created on the parent's shell. The "Selected" item is enabled
 * only while the shared order selection state holds at least one order key, and this is checked
 * each time the top dropdown opens rather than once at construction.
 */
package com.selsavio.plugins.modules.readyreturns;

import com.selsavio.ui.orders.OrderSelectionState;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

public class Menu {
    private Shell shell;
    private org.eclipse.swt.widgets.Menu menu;
    private ReadyReturnsModule readyReturns;
    private MenuItem exportSelectedOrders;
    private MenuItem exportItem;

    public Menu(@NotNull org.eclipse.swt.widgets.Menu parent, ReadyReturnsModule readyReturns) {
        this.readyReturns = readyReturns;
        this.shell = parent.getShell();

        MenuItem rootItem = new MenuItem(parent, SWT.CASCADE);
        rootItem.setText("ReadyReturns");
        menu = new org.eclipse.swt.widgets.Menu(shell, SWT.DROP_DOWN);
        rootItem.setMenu(menu);

        exportItem = new MenuItem(menu, SWT.CASCADE);
        exportItem.setText("Export to ReadyReturns");
        org.eclipse.swt.widgets.Menu exportMenu = new org.eclipse.swt.widgets.Menu(shell, SWT.DROP_DOWN);
        exportItem.setMenu(exportMenu);

        MenuItem allShippedOrders = new MenuItem(exportMenu, SWT.PUSH);
        allShippedOrders.setText("All Shipped");
        allShippedOrders.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                readyReturns.exportShippedOrders();
            }
        });

        exportSelectedOrders = new MenuItem(exportMenu, SWT.PUSH);
        exportSelectedOrders.setText("Selected");
        exportSelectedOrders.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                readyReturns.exportSelectedOrders();
            }
        });

        new MenuItem(menu, SWT.SEPARATOR);

        MenuItem settingsItem = new MenuItem(menu, SWT.PUSH);
        settingsItem.setText("Settings");
        settingsItem.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                readyReturns.openSettings();
            }
        });
        settingsItem.setEnabled(true);

        // The listener is on the top dropdown, not the export submenu, so the "Selected" state is
        // already refreshed by the time the user can reach the submenu.
        menu.addListener(SWT.Show, new Listener() {
            public void handleEvent(Event e) {
                updateMenu();
            }
        });

    }

    private void updateMenu() {
        exportSelectedOrders.setEnabled(isOrdersSelected());
    }

    private boolean isOrdersSelected() {
        // Reads the global selection singleton at call time; an empty key array disables the
        // "Selected" export.
        return OrderSelectionState.getInstance().getSelectedOrderPKs().length > 0;
    }

    public org.eclipse.swt.widgets.Menu getMenu() {
        return menu;
    }
}
