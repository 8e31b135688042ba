package com.selsavio.plugins;

import com.selsavio.cordage.plugins.IMenuDescriptor;
import com.selsavio.cordage.plugins.Plugin;
import com.selsavio.cordage.plugins.PluginUIManager;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TabFolder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Default implementation of <code>PluginUIManager</code>. Plugin developers
 * should probably start by extending this class.
 *
 * @see PluginUIManager
 */
public class PluginUI implements PluginUIManager {
    @NotNull
    protected Plugin plugin;

    /**
     * The plugin is kept by reference and exposed to subclasses through the protected field.
     */
    public PluginUI(@NotNull Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * A wrapper for a menu items, submenus, and the code to run when activated.
     */
    public static class MenuDescriptor implements IMenuDescriptor {
        public String menuTitle;
        public Runnable menuAction;
        public String[] appliesTo;

        /**
         * Creates one push item per call, so calling this twice on the same menu adds a duplicate
         * entry. The title is shown as given.
         */
        public void manifest(Menu menu) {
            MenuItem item = new MenuItem(menu, SWT.PUSH);
            item.setText(menuTitle);
            // With a null action the item is still added but does nothing when selected.
            if (menuAction != null) {
                item.addListener(SWT.Selection, new Listener() {
                    @Override
                    public void handleEvent(Event event) {
                        // The action runs on the SWT thread that dispatched the selection, so long
                        // work here blocks the UI.
                        menuAction.run();
                    }
                });
            }
        }
    }

    /**
     * Returns whether this plugin provides a custom tab to be shown in the
     * top-level TabFolder.
     *
     * The default implementation returns false.
     *
     * @return true if this plugin provides a custom tab for the top-level
     * TabFolder.
     */
    public boolean hasTab() {
        return false;
    }

    /**
     * Returns whether this plugin provides a custom header image.
     *
     * The default implementation returns false.
     *
     * @return true if this plugin provides a custom header image.
     */
    public boolean hasHeaderImage() {
        return false;
    }

    /**
     * Returns whether this plugin provides global menu items.
     *
     * The default implementation returns false.
     *
     * @return true if this plugin provides global menu items.
     */
    public boolean hasMenuItems() {
        return false;
    }

    /**
     * Returns the Composite that this plugin uses as a tab in the top-level
     * TabFolder. This method will not be called unless hasTab() returns true.
     * The returned Composite will have its parent set to the parent passed in.
     *
     * The default implementation returns null.
     *
     * @param parent the parent of the returned Composite.
     * @return the custom tab that this plugin provides.
     */
    @Nullable
    public Composite getTab(TabFolder parent) {
        return null;
    }

    /**
     * Returns the global menu items that this plugin provides. This method will
     * not be called unless hasMenuItems() returns true.
     *
     * The default implementation throws an UnsupportedOperationException.
     *
     * @return the global menu items that this plugin provides.
     */
    @NotNull
    public PluginMenu[] getMenuItems() {
        // Callers must check hasMenuItems() first. Overriding hasMenuItems() to return true
        // without overriding this method makes menu building throw.
        throw new UnsupportedOperationException("Plugin does not provide a menu.");
    }

    /**
     * This throws by default as well, so subclasses that build menus must override it.
     */
    public Menu buildMenu(Menu parent, ArrayList<MenuDescriptor> adMenus) {
        throw new UnsupportedOperationException("Plugin does not provide a menu.");
    }

    /**
     * Returns the image to use for the top-level menu item.
     *
     * The default implementation returns null.
     *
     * @return the image to use for the top-level menu item.
     */
    @Nullable
    public Image getHeaderImage() {
        return null;
    }

    /**
     * Builds a view for the user to be able to login to or edit the settings
     * for their products account.
     *
     * The default implementation does nothing.
     * 
     * @param parent the composite to construct the view in.
     */
    public void createConfigurationView(@NotNull Composite parent) {
    }

    @Override
    @Nullable
    public IMenuDescriptor getBlatantAdMenuItem() {
        return null;
    }

    /**
     * Returns false by default, meaning no logged-in account is reported.
     */
    public boolean checkLogin() {
        return false;
    }

    @Override
    public void updateSelectedOrders() {
    }

    @Override
    public void voidSelectedShipments() {
    }
}
