/*
 * Builds an SWT cascade menu, titled with the module's orders name, that lists the module's store
 * accounts, each with a submenu of actions. The menu's contents are thrown away and rebuilt every
 * time it is shown, so account changes appear without recreating the menu. Each action for an
 * unconfigured store opens that store's settings page instead of running. Calling withoutUpdate()
 * drops the two update actions and their separator from the next rebuild on.
 */
package com.selsavio.importing.ui;

import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.importing.ImportExportModule;
import com.selsavio.registration.accounts.StoreAccount;
import com.selsavio.ui.PageComposite;
import com.selsavio.ui.orders.OrdersController;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

public class StoresMenu {

    protected Shell shell;
    protected Menu menu;
    protected ImportExportModule module;
    /**
     * Read at each rebuild rather than at construction, so calling withoutUpdate() takes effect
     * the next time the menu opens.
     */
    private boolean withoutUpdate;
    
    public StoresMenu(@NotNull Menu parent, ImportExportModule module) {
        this.module = module;
        // shell must be set before createMenu runs, because addMenu creates the dropdown on it.
        shell = parent.getShell();
        createMenu(parent, module);
    }

    public StoresMenu withoutUpdate() {
        this.withoutUpdate = true;
        return this;
    }

    protected void createMenu(Menu parent, ImportExportModule module) {
        menu = addMenu(parent, module.getOrdersName());
        menu.addListener(SWT.Show, new Listener() {
            @Override public void handleEvent(Event e) {
                updateStoresMenu();
            }
        });
    }

    protected Menu addMenu(Menu parent, String title) {
        MenuItem rootItem = new MenuItem(parent, SWT.CASCADE);
        rootItem.setText(title);
        Menu menu = new Menu(shell, SWT.DROP_DOWN);
        rootItem.setMenu(menu);
        return menu;
    }

    public void updateStoresMenu() {
        // Old items are disposed before new ones are added, so opening the menu again does not
        // pile up duplicate entries.
        for (MenuItem item : menu.getItems()) {
            item.dispose();
        }
        addStores(menu);
    }

    protected void addStores(Menu menu) {
        // With no accounts, the menu holds a single item that opens the add-store page for the
        // module's account type; stores are listed only when at least one account exists.
        if (module.getAccounts().size() == 0) {
            addMenuItem(menu, "Add New Account...", new Listener() {
                @Override
                public void handleEvent(Event event) {
                    PageComposite.setPageView(new PageComposite.Page(
                            15,
                            0,
                            "addstore/" + module.getAccountType().getName())); //NON-NLS
                }
            });
            return;
        }

        for (Account account : module.getAccounts()) {
            // Every account of the module must be a StoreAccount; any other type makes this cast
            // throw ClassCastException during the rebuild.
            final StoreAccount store = (StoreAccount)account;
            final MenuItem storeItem = new MenuItem(menu, SWT.CASCADE);
            storeItem.setText(store.getStoreName());

            final Menu m = new Menu(shell, SWT.DROP_DOWN);
            storeItem.setMenu(m);

            addStoreItems(m, store);
        }
    }

    protected void addStoreItems(Menu menu, final StoreAccount store) {
        addMenuItem(menu, "Import Orders", new Listener() {
            @Override
            public void handleEvent(Event event) {
                // Same guard in each store action: an unconfigured store opens its page at
                // stores/<type name>/<id>, and the action is skipped.
                if (!store.isConfigured()) {
                    PageComposite.setPageView(new PageComposite.Page(15, 0,
                            "stores/" + store.getAccountType().getName() + "/" + store.getId()));
                    return;
                }
                store.openImportOrdersBrowser();
            }
        });

        if (!withoutUpdate) {
            new MenuItem(menu, SWT.SEPARATOR);

            addMenuItem(menu, "Update - All Shipped", new Listener() {
                @Override
                public void handleEvent(Event event) {
                    if (!store.isConfigured()) {
                        PageComposite.setPageView(new PageComposite.Page(15, 0,
                                "stores/" + store.getAccountType().getName() + "/" + store.getId()));
                        return;
                    }
                    store.updateAllShippedOutdatedOrders();
                }
            });

            // The reference is kept so the Show listener below can toggle this item's enabled
            // state.
            final OrdersMenuItem selected = addMenuItem(menu, "Update - Selected", new Listener() {
                @Override
                public void handleEvent(Event event) {
                    if (!store.isConfigured()) {
                        PageComposite.setPageView(new PageComposite.Page(15, 0,
                                "stores/" + store.getAccountType().getName() + "/" + store.getId()));
                        return;
                    }

                    store.updateSelectedOrders();
                }
            });
            // getParent() is the store submenu m, so enablement is checked again each time that
            // submenu opens, not only once at build time.
            selected.getParent().addListener(SWT.Show, new Listener() {
                @Override
                public void handleEvent(Event e) {
                    selected.updateEnabledBasedOnOrdersSelection();
                }
            });
        }

        new MenuItem(menu, SWT.SEPARATOR);

        // Opens the same page as the unconfigured guard, whatever the store's configuration state.
        addMenuItem(menu, "Settings...", new Listener() {
            @Override
            public void handleEvent(Event event) {
                PageComposite.setPageView(new PageComposite.Page(15, 0,
                        "stores/" + store.getAccountType().getName() + "/" + store.getId()));
            }
        });
    }

    /**
     * Every item, plain actions included, is created as an OrdersMenuItem, so callers can use
     * updateEnabledBasedOnOrdersSelection on any of them.
     */
    protected OrdersMenuItem addMenuItem(Menu menu, String title, Listener selectionAction) {
        final OrdersMenuItem menuItem = new OrdersMenuItem(menu, SWT.CASCADE);
        menuItem.setText(title);
        menuItem.addListener(SWT.Selection, selectionAction);
        return menuItem;
    }

    public Menu getMenu() {
        return menu;
    }

    /**
     * MenuItem subclass whose enabled state follows whether OrdersController reports any orders
     * selected.
     */
    public static class OrdersMenuItem extends MenuItem {

        public OrdersMenuItem(Menu parent, int style) {
            super(parent, style);
        }

        public void updateEnabledBasedOnOrdersSelection() {
            setEnabled(OrdersController.getInstance().hasOrdersSelected());
        }

        /**
         * SWT's Widget.checkSubclass rejects subclasses from outside SWT's own packages; this
         * empty override lets the subclass be created.
         */
        @Override
        protected void checkSubclass() {
        }
    }
    
}
