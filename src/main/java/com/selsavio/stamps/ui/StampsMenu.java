/*
 * Adds a cascading menu titled with the module's name to a parent menu and fills its drop-down
 * with postage actions. The constructor creates the submenu, then createMenuItems adds Buy
 * Postage, the SCAN form item when the module supports it, any extra descriptor items after their
 * own separator, a separator and Settings, in that order. Each item's listener calls into the
 * module or its UI provider when chosen.
 */
package com.selsavio.stamps.ui;

import com.selsavio.cordage.stamps.StampsShipModule;
import com.selsavio.plugins.PluginUI;
import com.selsavio.stamps.StampsShipModuleUIProvider;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.jetbrains.annotations.NotNull;

public class StampsMenu {

    /**
     * The ampersand marks P as the item's mnemonic.
     */
    private static final String MENU_ITEM_BUY_POSTAGE = "Buy &Postage";
    private static final String MENU_ITEM_SCAN_FORM = "Create End of Day SCAN Form";

    @NotNull protected final Menu menu;
    protected final StampsShipModule module;

    public StampsMenu( Menu parent, StampsShipModule module, ArrayList<PluginUI.MenuDescriptor> adMenus )
    {
        this.module = module;
        MenuItem rootItem = new MenuItem ( parent, SWT.CASCADE );
        rootItem.setText (module.getNameForTitles());
        // The drop-down belongs to the parent's shell, as SWT requires for a cascade submenu, and
        // is attached to the root item.
        menu = new Menu( parent.getShell(), SWT.DROP_DOWN );
        rootItem.setMenu( menu );

        createMenuItems(adMenus);
    }

    protected void createMenuItems(ArrayList<PluginUI.MenuDescriptor> adMenus)
    {
        createBuyPostageMenuItem();
        createScanFormMenuItem();
        createAdMenuItems(adMenus);
        createSeparator();
        createSettingsMenuItem();
    }

    protected void createSeparator()
    {
        new MenuItem (menu, SWT.SEPARATOR);
    }

    protected void createAdMenuItems(ArrayList<PluginUI.MenuDescriptor> adMenus)
    {
        // An empty list adds nothing, not even the separator; a null list throws on size().
        if (adMenus.size() > 0) {
            createSeparator();
            for (PluginUI.MenuDescriptor desc : adMenus)
                desc.manifest(menu);
        }
    }

    protected void createScanFormMenuItem()
    {
        if( module.hasScanFormSupport() )
        {
            MenuItem scanform = new MenuItem (menu, SWT.PUSH);
            scanform.setText(MENU_ITEM_SCAN_FORM);
            // The cast requires the module's UI provider to be a StampsShipModuleUIProvider,
            // otherwise the click throws ClassCastException.
            scanform.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event e) {
                    ((StampsShipModuleUIProvider)module.getShippingModuleUIProvider()).generateScanForm();
                }
            });
        }
    }

    protected void createBuyPostageMenuItem()
    {
        MenuItem postageItem = new MenuItem (menu, SWT.PUSH);
        postageItem.setText(MENU_ITEM_BUY_POSTAGE);
        postageItem.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                module.getShippingModuleUIProvider().openBuyPostageDialog();
            }
        });
    }

    protected void createSettingsMenuItem()
    {
        MenuItem settingsItem = new MenuItem (menu, SWT.PUSH);
        settingsItem.setText ("Settings");
        settingsItem.addListener (SWT.Selection, new Listener() {
            public void handleEvent(Event e ) {
                module.showAccountSettings();
            }
        });
    }

    public Menu getMenu()
    {
        return menu;
    }
}
