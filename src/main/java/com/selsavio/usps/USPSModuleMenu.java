/*
 * Adds a USPS cascade entry to a parent menu and builds its drop-down. Any extra descriptor menus
 * come first, after a separator, and a Settings item at the end opens the module's account
 * settings.
 */
package com.selsavio.usps;

import com.selsavio.cordage.usps.USPSShipModule;
import com.selsavio.plugins.PluginUI;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

public class USPSModuleMenu {
    @NotNull
    private final Menu menu;


    public USPSModuleMenu(Menu parent, final USPSShipModule module, ArrayList<PluginUI.MenuDescriptor> adMenus) {
        Shell shell = parent.getShell();

        MenuItem moduleMenu = new MenuItem(parent, SWT.CASCADE);
        moduleMenu.setText("USPS");

        // The drop-down is created on the parent's shell, and it is this drop-down, not the
        // parent, that getMenu returns.
        menu = new Menu(shell, SWT.DROP_DOWN);
        moduleMenu.setMenu(menu);

        // With an empty list no separator is added, so Settings is the only item.
        if (adMenus.size() > 0) {
            new MenuItem(menu, SWT.SEPARATOR);
            for (PluginUI.MenuDescriptor desc : adMenus)
                desc.manifest(menu);
        }

        MenuItem settings = new MenuItem(menu, SWT.PUSH);
        settings.setText("Settings");
        settings.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                module.showAccountSettings();
            }
        });
    }

    public Menu getMenu() {
        return menu;
    }
}
