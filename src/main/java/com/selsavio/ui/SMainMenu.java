/*
 * Builds and maintains the main window's menu bar: File, Edit, View, Shipping, Stores, Business
 * Systems, Rules, an optional developer menu and Help. It mixes fixed items with items supplied by
 * loaded plugins and one cascade per export map. Each order action asks WindowManager for the best
 * controller implementing a capability interface and acts only if that controller's can-method
 * agrees. Enablement is kept current by NotificationCenter observers registered in the
 * constructor, most of which queue their check to the SWT thread; shell activation runs a full
 * refresh, and opening the Edit menu rechecks clipboard items against the focused control. Plugin
 * reloads, settings reloads and export-map changes dispose every top-level item and rebuild the
 * bar, and shell disposal removes the observers.
 */
package com.selsavio.ui;

import com.selsavio.base.Application;
import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.base.WindowManager;
import com.selsavio.controllers.IEnableAddBox;
import com.selsavio.controllers.IEnableArchive;
import com.selsavio.controllers.IEnableDelete;
import com.selsavio.controllers.IEnableDontShipOrder;
import com.selsavio.controllers.IEnableExportPdf;
import com.selsavio.controllers.IEnableIdentifyAndRemoveBox;
import com.selsavio.controllers.IEnablePrint;
import com.selsavio.controllers.IEnableSelectNextOrder;
import com.selsavio.controllers.IEnableSelectPreviousOrder;
import com.selsavio.controllers.IEnableShipOrder;
import com.selsavio.controllers.IEnableUnarchive;
import com.selsavio.controllers.IEnableUseScale;
import com.selsavio.controllers.IEnableViewOptions;
import com.selsavio.controllers.IEnableVoid;
import com.selsavio.controllers.ShellController;
import com.selsavio.controllers.ViewController;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.mapwizard.GeneralMapManager;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.plugins.Plugin;
import com.selsavio.cordage.plugins.ShippingModule;
import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.cordage.tablestorage.ExportOrderMapsManager;
import com.selsavio.cordage.util.CallbackTarget;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.DoneMethod;
import com.selsavio.importing.Importer;
import com.selsavio.plugins.PluginManager;
import com.selsavio.plugins.PluginMenu;
import com.selsavio.plugins.PluginUI;
import com.selsavio.plugins.scripting.RecipeDialogController;
import com.selsavio.plugins.scripting.automation.ui.AutomationRulesDialogController;
import com.selsavio.readycloud.ReadyCloudAPI;
import com.selsavio.readycloud.ReadyCloudSettingsController;
import com.selsavio.registration.KeyHandler;
import com.selsavio.registration.accounts.StoreAccount;
import com.selsavio.tablestorage.ProductCSVExporter;
import com.selsavio.ui.about.AboutController;
import com.selsavio.ui.createorder.CreateOrderController;
import com.selsavio.ui.diagnostic.DiagnosticController;
import com.selsavio.ui.exportmap.ExportMapsViewController;
import com.selsavio.ui.importdialog.ImportDialogController;
import com.selsavio.ui.importdialog.KeyedOrderImportDriver;
import com.selsavio.ui.importmapdialog.ImportMapsViewController;
import com.selsavio.ui.keyedimportdialog.KeyedImportController;
import com.selsavio.ui.messageconsole.MessageConsole;
import com.selsavio.ui.orders.OrderInspectorShell;
import com.selsavio.ui.orders.OrdersController;
import com.selsavio.ui.plugins.PluginsController;
import com.selsavio.ui.printdialog.PrintSetupController;
import com.selsavio.util.Native;
import com.selsavio.util.SUtility;
import com.selsavio.util.gui.SStandardDialog;
import com.selsavio.util.gui.task.TaskProgressDialog;

import java.util.ArrayList;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Owns the menu bar for one shell. The item fields below exist so the refresh methods can enable,
 * disable or relabel items after they are built, and every rebuild through init assigns them
 * again.
 */
@SuppressWarnings("ConstantConditions")
public class SMainMenu {
    /**
     * Used here only to report a plugin whose menu items could not be loaded.
     */
    private static Logger log = Logger.getLogger(SMainMenu.class);

    /**
     * Owner of every drop-down created here, and the shell that receives a newly created bar when
     * the display offers none.
     */
    @NotNull
    private final Shell shell;

    /**
     * These references point at items inside the current bar; a rebuild or shell disposal can
     * leave them disposed, which is why every refresh method checks them for null and isDisposed
     * before use.
     */
    private MenuItem addBoxItem;
    private MenuItem closeWindowItem;
    private MenuItem copy;
    private MenuItem cut;
    private MenuItem diagnosticConsole;
    private MenuItem dontShipOrderItem;
    private Menu editMenu;
    private MenuItem exportPdfItem;
    private MenuItem find;
    private MenuItem keyedImportItem;

    /**
     * Either the display-level bar returned by SwtThread's display or a bar created for the shell;
     * reinit disposes its items but keeps this object, so the field is never reassigned after
     * construction.
     */
    private Menu menuBar;

    private MenuItem nextItem;

    private MenuItem orderDeleteItem;
    private MenuItem orderVoidItem;
    private MenuItem paste;
    private MenuItem previousItem;
    private MenuItem printAuto;
    private MenuItem printItem;
    private MenuItem restoreSettingsItem;
    private MenuItem restoreOrdersItem;
    private MenuItem selectAll;

    private MenuItem selectedArchiveOrders;
    private MenuItem shipOrderItem;
    private MenuItem unarchiveItem;
    private MenuItem useScaleItem;
    private MenuItem viewMessageConsole;
    private MenuItem viewOptions;
    private MenuItem viewShowInspector;

    /**
     * Nested inside the cloud submenu of Business Systems; it is exposed through a public getter
     * and its enablement comes from OrdersController.canUploadOrder rather than from a
     * WindowManager controller.
     */
    private MenuItem readyCloudUploadOrdersMenuItem;
    /**
     * Kept so refreshStoresMenu can empty and refill this one drop-down without rebuilding the
     * whole bar.
     */
    private Menu storesMenu;

    // A saved or deleted export map rebuilds the menu, so the Export Order(s) entries follow it.
    private final GeneralMapManager.MapsChangedListener exportMapsListener = new GeneralMapManager.MapsChangedListener() {
        // Called by ExportOrderMapsManager when its maps change; reinit only queues the rebuild
        // with SwtThread.asyncExec, so this callback does no widget work itself.
        public void mapsChanged() {
            reinit();
        }
    };

    /**
     * The menu (bar) for the main application window is constructed here.
     *
     * @param shell this shell
     */
    public SMainMenu(@NotNull Shell shell) {
        // The order matters: the bar must exist before init fills it, and init must run before the
        // listeners below because editMenu is assigned inside init.
        this.shell = shell;

        // Create menu bar
        menuBar = SwtThread.getDisplay().getMenuBar();
        // SWT's Display.getMenuBar returns a bar only on platforms with an application-wide menu
        // bar such as macOS; elsewhere it is null and a bar owned by this shell is created
        // instead.
        if (menuBar == null) {
            menuBar = new Menu(shell, SWT.BAR);
            // Attach menu bar to the shell
            shell.setMenuBar(menuBar);
        }

        // Builds all menus and runs an initial refresh; the Show and Hide listeners attached
        // further down would dereference a null editMenu if this call moved after them.
        init();

        // Allow refreshing of menu, if any modules are updated, or Page
        // changes.
        NotificationCenter.defaultCenter().addObserver(this, "reinit",
                "PluginDidReloadNotification", null);

        // Observers are registered by method name, so each named method must keep the exact name
        // given in these calls; a page change triggers a full refresh queued to the SWT thread.
        NotificationCenter.defaultCenter().addObserver(this, "swtRefresh", "PageDidChangeNotification", null);

        // Each capability notification maps to the one refresh method that rechecks its item; an
        // order-table selection change drives the upload item, store account changes rebuild only
        // the Stores menu, and a settings reload rebuilds the whole bar.
        NotificationCenter nc = NotificationCenter.defaultCenter();
        nc.addObserver(this, "refreshAddBox", "CanAddBoxDidChangeNotification", null);
        nc.addObserver(this, "refreshArchive", "CanArchiveOrderDidChangeNotification", null);
        nc.addObserver(this, "refreshUnarchive", "CanUnarchiveOrderDidChangeNotification", null);
        nc.addObserver(this, "refreshVoid", "CanVoidOrderDidChangeNotification", null);
        nc.addObserver(this, "refreshDelete", "CanDeleteOrderDidChangeNotification", null);
        nc.addObserver(this, "refreshSelectNextOrder", "CanSelectNextOrderDidChangeNotification", null);
        nc.addObserver(this, "refreshSelectPreviousOrder", "CanSelectPreviousOrderDidChangeNotification", null);
        nc.addObserver(this, "refreshCanUseScale", "CanUseScaleDidChangeNotification", null);
        nc.addObserver(this, "refreshCanShipOrder", "CanShipOrderDidChangeNotification", null);
        nc.addObserver(this, "refreshCanDontShipOrder", "CanDontShipOrderDidChangeNotification", null);
        nc.addObserver(this, "refreshCanPrint", "CanPrintDidChangeNotification", null);
        nc.addObserver(this, "refreshCanExportPdf", "CanExportPdfDidChangeNotification", null);
        nc.addObserver(this, "refreshForceReadyCloudOrdersUpload", "OrderTableSelectionDidChangeNotification", null);
        nc.addObserver(this, "refreshStoresMenu", "StoreAccountsDidChange", null);
        nc.addObserver(this, "handleSettingsReload", "SettingsDidReloadNotification", null);
        // Export-map changes come through the manager's own listener list rather than
        // NotificationCenter, which is why dispose removes this listener separately.
        ExportOrderMapsManager.getInstance().addMapsChangedListener(exportMapsListener);


        // also update the menu when the shell is activated
        shell.addListener(SWT.Activate, new Listener() {

            // Rechecks every item whenever the main shell is activated, so states computed while
            // another window was in front are recomputed.
            public void handleEvent(Event e) {
                refresh();
            }
        });
        // also update the edit menu when it is shown or hidden
        editMenu.addListener(SWT.Show, new Listener() {

            // On Show, refreshEditMenu enables each item by checking the focused control; on Hide
            // it enables all of them again so the keyboard accelerators keep working while the
            // menu is closed.
            public void handleEvent(@NotNull Event e) {
                refreshEditMenu(e);
            }
        });
        editMenu.addListener(SWT.Hide, new Listener() {

            public void handleEvent(@NotNull Event e) {
                refreshEditMenu(e);
            }
        });

        // Shell disposal triggers cleanup so the observers registered above stop calling into a
        // menu whose widgets are gone.
        shell.addListener(SWT.Dispose, new Listener() {
            public void handleEvent(Event e) {
                dispose();
            }
        });
    }

    /**
     * Cleanup.
     */
    private void dispose() {
        // remove the observers installed in the constructor
        NotificationCenter.defaultCenter().removeObserver(this);
        // Observers go first, before any item is disposed, so later notifications do not try to
        // refresh or rebuild items that are about to disappear.
        ExportOrderMapsManager.getInstance().removeMapsChangedListener(exportMapsListener);
        // explicitly deallocate all menuitems if on a mac
        if (CoreUtil.isMac()) {
            // On macOS the bar may be the display-level one obtained in the constructor, which is
            // not a child of this shell, so its top-level items are disposed explicitly here; a
            // shell-owned bar is disposed together with the shell.
            MenuItem[] items = menuBar.getItems();
            for (MenuItem item : items) {
                if (item != null) {
                    item.dispose();
                }
            }
        }
    }

    /**
     * Each CSV export map is a sub menu item, and it has three sub menu actions:
     * Unarchived Orders, Selected Orders and Shipped.
     */
    public void addExportCsvMenus(Menu parent) {
        // getMaps(false) supplies the names listed under CSV; a null or empty list adds nothing,
        // and initFileMenu then sees an empty menu and skips the separator before Settings.
        ArrayList<String> maps = ExportOrderMapsManager.getInstance().getMaps(false);

        if (maps == null || maps.size() == 0) {
            return;
        }

        for (String map : maps) {
            initExportSubMenu(parent, map);
        }
    }

    /**
     * Same as addExportCsvMenus but for the names listed under ODBC, from getMaps(true); both use
     * initExportSubMenu, so each map of either kind gets the same three export actions.
     */
    public void addExportODBCMenus(Menu parent) {
        ArrayList<String> maps = ExportOrderMapsManager.getInstance().getMaps(true);

        if (maps == null || maps.size() == 0) {
            return;
        }

        for (String map : maps) {
            initExportSubMenu(parent, map);
        }
    }

    /**
     * Appends a separator and a Manage Modules item; the Shipping, Stores and Business Systems
     * menus use this, while the Rules menu builds its own Manage Modules item.
     */
    private void addManageModulesItem(Menu parent) {
        new MenuItem(parent, SWT.SEPARATOR);
        MenuItem configurePlugins = new MenuItem(parent, SWT.PUSH);
        configurePlugins.setText("Manage Modules...");
        configurePlugins.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doConfigurePlugins();
            }
        });
    }

    /**
     * Adds every plugin menu whose location code equals the given one; nothing is added until
     * PluginManager reports the plugins loaded, which is also why reinit runs on plugin reload.
     */
    private void addPluginMenus(Menu parent, int location) {
        if (!PluginManager.getInstance().isLoaded())
            return;

        // All plugins' ad descriptors are collected before any menu is bound, because each bound
        // PluginMenu receives the full list, not only its own plugin's entry.
        ArrayList<PluginUI.MenuDescriptor> adMenus = new ArrayList<PluginUI.MenuDescriptor>();
        for (Plugin p : PluginManager.getAllPlugins()) {
            PluginUI.MenuDescriptor item = p.getPluginUI().getBlatantAdMenuItem();
            if (item != null)
                adMenus.add(item);
        }

        // Plugins without menu items are skipped; the rest are asked for their menus inside a try
        // so one failing plugin is logged and does not stop the remaining plugins from being
        // added.
        for (Plugin p : PluginManager.getAllPlugins()) {
            if (!p.getPluginUI().hasMenuItems())
                continue;
            PluginMenu[] pluginMenus;
            try {
                pluginMenus = p.getPluginUI().getMenuItems();
            } catch (Exception e) {
                log.error("Unable to load menu items of " + p, e);
                continue;
            }
            // Each plugin menu is tested against the location code, so a single plugin can place
            // entries in several menus by declaring different codes.
            for (PluginMenu pluginMenu : pluginMenus)
                if (pluginMenu.getLocation() == location)
                    pluginMenu.bind(parent, adMenus);
        }
    }

    /**
     * Relies on SUtility.containsMethod finding a copy method on the control; unlike canCut and
     * canPaste it ignores enabled and read-only state, since copying does not change the control.
     */
    public boolean canCopy(@NotNull Control activeControl) {
        return SUtility.containsMethod(activeControl, "copy");

    }

    /**
     * Cut changes the text, so besides a cut method the control must be enabled and lack the
     * READ_ONLY style bit. Example: for a read-only Combo the masked style equals SWT.READ_ONLY
     * and the method returns false.
     */
    private boolean canCut(@NotNull Control activeControl) {
        return SUtility.containsMethod(activeControl, "cut") && activeControl.isEnabled()
                && (activeControl.getStyle() & SWT.READ_ONLY) != SWT.READ_ONLY;
    }

    /**
     * Find is available in an order inspector window, or in the main status-bar shell only when
     * the current page has an orders table; any other shell, including a null one, returns false.
     */
    private boolean canFind(Shell activeShell) {
        if (activeShell instanceof OrderInspectorShell) {
            return true;
        } else if (activeShell instanceof StatusBarShell) {
            return PageComposite.getPage().isPageWithOrdersTable();
        }
        return false;
    }

    /**
     * Same rule as canCut: a paste method, an enabled control and no READ_ONLY style bit.
     */
    public boolean canPaste(@NotNull Control activeControl) {
        return SUtility.containsMethod(activeControl, "paste") && activeControl.isEnabled()
                && (activeControl.getStyle() & SWT.READ_ONLY) != SWT.READ_ONLY;
    }

    /**
     * Offered for any control with a selectAll method, editable or not, since selecting does not
     * modify content.
     */
    private boolean canSelectAll(@NotNull Control activeControl) {
        return SUtility.containsMethod(activeControl, "selectAll");
    }

    /**
     * Deferred with asyncExec so the about window opens after the current menu selection event has
     * returned.
     */
    private void doAbout() {
        SwtThread.asyncExec(new Runnable() {
            public void run() {
                AboutController.getInstance().setVisible(true);
            }
        });
    }

    /**
     * Closes whichever window WindowManager treats as active, which need not be the main shell;
     * refresh enables this item only when the best ShellController reports it is closable.
     */
    private void doCloseClicked() {
        WindowManager.getInstance().closeActive();
    }

    private void doConfigurePlugins() {
        PluginsController.getInstance().setVisible(true);
    }

    /**
     * Works on whatever control has focus in any shell of the display; isHealthyState also
     * guarantees a focus control exists, so canCopy never receives null.
     */
    private void doCopy() {
        // Copy in other SWT window (such as Message Console)
        if (!isHealthyState())
            return;

        Control control = Display.getCurrent().getFocusControl();
        if (!canCopy(control)) {
            return;
        }

        // Only these four widget types have a copy call here; a focused control of another type
        // that passes canCopy is left as it is.
        if (control instanceof Text) {
            ((Text) control).copy();
        } else if (control instanceof StyledText) {
            ((StyledText) control).copy();
        } else if (control instanceof Combo) {
            ((Combo) control).copy();
        } else if (control instanceof CCombo) {
            ((CCombo) control).copy();
        }
    }

    /**
     * Mirrors doCopy but is gated by canCut, so disabled or read-only fields are not modified.
     */
    private void doCut() {

        // Cut in other SWT window (such as Message Console)
        if (!isHealthyState())
            return;

        Control control = Display.getCurrent().getFocusControl();
        if (!canCut(control)) {
            return;
        }

        if (control instanceof Text) {
            ((Text) control).cut();
        } else if (control instanceof StyledText) {
            ((StyledText) control).cut();
        } else if (control instanceof Combo) {
            ((Combo) control).cut();
        } else if (control instanceof CCombo) {
            ((CCombo) control).cut();
        }
    }

    /**
     * Shared shape of the order actions: fetch the best controller for the capability, check its
     * can-method again at click time because the asynchronous refresh may not yet reflect the
     * controller's current state, then perform the action.
     */
    private void doDeleteClicked() {
        IEnableDelete vc = getIEnableDeleteController();
        if (vc == null || !vc.canDeleteOrder()) {
            return;
        }
        vc.doDeleteOrder();
    }

    /**
     * Stop Shipping Order follows the same guard using the IEnableDontShipOrder controller.
     */
    private void doDontShipOrderClicked() {
        IEnableDontShipOrder vc = getIEnableDontShipOrder();
        if (vc == null || !vc.canDontShipOrder()) {
            return;
        }
        vc.doDontShipOrder();
    }

    private void doExit(@NotNull SelectionEvent event) {
        // Clearing doit cancels the event's default handling, leaving the decision to quit to
        // Application.maybeQuit.
        event.doit = false;
        Application.maybeQuit();
    }

    /**
     * CSV and ODBC settings share one dialog; the ODBC flag must be set before setVisible so the
     * dialog opens in the matching mode.
     */
    private void doExportCsvSetting() {
        ExportMapsViewController.getInstance().setIsODBCDialog(false);
        ExportMapsViewController.getInstance().setVisible(true);
    }

    private void doExportODBCSetting() {
        ExportMapsViewController.getInstance().setIsODBCDialog(true);
        ExportMapsViewController.getInstance().setVisible(true);
    }

    private void doExportPdf() {
        IEnableExportPdf vc = getIEnableExportPdf();
        if (vc == null || !vc.canExportPdf()) {
            return;
        }
        vc.doExportPdf();
    }

    /**
     * Any exception thrown by the product export ends in the same error dialog about there being
     * no products to export.
     */
    private void doExportProductTable() {
        try {
            ProductCSVExporter.export();
        } catch (Exception e) {
            Application.getSharedApplication().displayErrorDialog("No products to export.", true);
        }
    }

    /**
     * The export helpers pass the map name captured when its submenu was built;
     * ExportOrdersController picks the orders: selected, shipped or unarchived.
     */
    private void doExportSelected(String mapName) {
        ExportOrdersController.exportSelected(mapName);
    }

    private void doExportShipped(String mapName) {
        ExportOrdersController.exportShipped(mapName);
    }

    private void doExportUnarchived(String mapName) {
        ExportOrdersController.exportUnarchived(mapName);
    }

    /**
     * Queued with asyncExec, the runnable hands the cloud API's restore-settings task to
     * TaskProgressDialog.executeAndWait with a progress-bar style and the splash shell as parent.
     */
    private void doRestoreSettingsClicked() {
        SwtThread.asyncExec(new Runnable() {
            public void run() {
                TaskProgressDialog.executeAndWait(ReadyCloudAPI.getInstance().getRestoreSettingsTask(), true,
                        null, false, SplashWindow.getSplashShell(), TaskProgressDialog.PROGRESS_BAR);
            }
        });
    }

    private void doRestoreOrdersClicked() {
        if (!PluginManager.getInstance().isLoaded())
            return;

        // Nothing happens unless plugins are loaded and a plugin with this id exists; the cast
        // below expects its first account to be a StoreAccount, which then opens its import orders
        // browser.
        Plugin p = PluginManager.getPluginById("ReadyCloud Import Module V1");

        if (p != null) {
            java.util.List<Account> accounts = p.getAccounts();
            // only the first account is used
            if (accounts.size() > 0)
                ((StoreAccount) accounts.get(0)).openImportOrdersBrowser();
        }
    }

    /**
     * The runnable is posted with SwingUtilities.invokeLater, so Native.openURL runs on the AWT
     * event thread, not the SWT thread; the supplies and support links work the same way.
     */
    private void doGetDemos() {
        SwingUtilities.invokeLater(new Thread() {
            public void run() {
                Native.openURL("http://www.vendor.example/demo.html");
            }
        });

    }

    /**
     * The module links call Native.openURL directly on the calling thread, unlike the Help links
     * that go through SwingUtilities.
     */
    private void doGetModules() {
        Native.openURL("http://www.vendor.example/products/readymodules");
    }

    private void doGetShippingModules() {
        Native.openURL("http://www.vendor.example/products/readymodules/shipping-add-ons");
    }

    private void doGetStoreModules() {
        Native.openURL("http://www.vendor.example/products/readymodules/ecommerce");
    }

    private void doGetSupplies() {
        SwingUtilities.invokeLater(new Thread() {
            public void run() {
                Native.openURL("http://www.vendor.example/products/labels");
            }
        });
    }

    private void doGetSupport() {
        SwingUtilities.invokeLater(new Thread() {
            public void run() {
                // The page depends on the license: the key's program reports whether it is the
                // express edition, and that choice selects between two support sites.
                Native.openURL(KeyHandler.getInstance().getKey().program.isExpressEdition() ? "http://www.express1.com" : "http://www.vendor.example/support.html");
            }
        });
    }

    private void doImportMapClicked() {
        ImportMapsViewController.getInstance().setVisible(true);
    }

    /**
     * Reuses the keyed import window when KeyedImportController has an instance; otherwise a fresh
     * ImportDialogController supplies the order importer and the import-type flag for a new
     * KeyedOrderImportDriver.
     */
    private void doKeyedImportClicked() {
        if (KeyedImportController.getInstance() == null) {
            ImportDialogController dlg = new ImportDialogController();
            new KeyedOrderImportDriver(dlg.getImporter().getOrderImporter(), dlg.isImportTypeAvailable()).open();
        } else {
            KeyedImportController.getInstance().setShellActive();
        }
    }

    private void doManageRecipesClicked() {
        RecipeDialogController.getInstance().setVisible(true);
    }

    private void doAutomationRuleEditorClicked() {
        AutomationRulesDialogController.getInstance().setVisible(true);
    }

    /**
     * New Box acts only when the best IEnableAddBox controller exists and allows adding a box.
     */
    private void doNewBoxClicked() {
        IEnableAddBox vc = getIEnableAddBoxController();
        if (vc == null || !vc.canAddBox()) {
            return;
        }
        vc.doAddBox();
    }

    /**
     * Always opens another inspector, unlike the View toggle, which first hides visible inspectors
     * or reveals hidden ones.
     */
    private void doNewInspector() {
        OrdersController.getInstance().openNewInspector(true);
    }

    /**
     * Shows the create-order window and then activates its shell, so choosing the item again
     * brings it to the front.
     */
    private void doNewLabelClicked() {
        CreateOrderController.getInstance().setVisible(true);
        CreateOrderController.getInstance().setShellActive();
    }

    /**
     * Gated by canPaste, so disabled or read-only fields never receive clipboard text; the handled
     * widget types match doCopy and doCut.
     */
    private void doPaste() {
        // Paste in other SWT window (such as Message Console)
        if (!isHealthyState())
            return;

        Control control = Display.getCurrent().getFocusControl();
        if (!canPaste(control)) {
            return;
        }

        if (control instanceof Text) {
            ((Text) control).paste();
        } else if (control instanceof StyledText) {
            ((StyledText) control).paste();
        } else if (control instanceof Combo) {
            ((Combo) control).paste();
        } else if (control instanceof CCombo) {
            ((CCombo) control).paste();
        }
    }

    /**
     * Print acts only when the best IEnablePrint controller exists and allows printing.
     */
    private void doPrint() {
        IEnablePrint vc = getIEnablePrint();
        if (vc == null || !vc.canPrint()) {
            return;
        }
        vc.doPrint();
    }

    /**
     * Deferred with asyncExec like About, so the print setup dialog opens after the menu event
     * returns.
     */
    private void doPrintSetup() {
        SwtThread.asyncExec(new Runnable() {
            public void run() {
                PrintSetupController.showDialog();
            }
        });
    }

    /**
     * Only a YES answer continues; the key reset and the restart message run in the DoneMethod
     * handed to Application.maybeQuit, so they are tied to the quit sequence rather than happening
     * at once.
     */
    private void doResetLicense() {
        if (SStandardDialog.displayConfirmDialog("ReadyShipper is about to shut down and discard your license key "
                + "information. You will have to enter an active license key upon the " + "next startup.\n\n"
                + "Reset license key?") == SWT.YES) {
            Application.maybeQuit(new DoneMethod() {
                public void done() {
                    KeyHandler.getInstance().resetKey();
                    SStandardDialog.displayMessageDialog(
                            "License key has been reset. Please restart ReadyShipper.", true);
                }
            });
        }
    }

    /**
     * Delegates entirely to WindowManager, which holds the window layout.
     */
    private void doResetWindows() {
        WindowManager.getInstance().resetWindows();
    }

    /**
     * Acts on the focused control in any shell, after isHealthyState confirms the bar is alive, no
     * shutdown is underway and a focus control exists.
     */
    private void doSelectAll() {
        // Select all in other SWT window (such as Message Console)
        if (!isHealthyState())
            return;

        Control control = Display.getCurrent().getFocusControl();
        if (!canSelectAll(control)) {
            return;
        }

        // SWT sends no Selection event for a programmatic selectAll, so the Table branch sends one
        // by hand; without it, code listening on the table would not learn the selection changed.
        if (control instanceof Table) {
            ((Table) control).selectAll();
            // notify the control listeners of this selection
            Event se = new Event();
            control.notifyListeners(SWT.Selection, se);
        } else if (control instanceof Tree) {
            ((Tree) control).selectAll();
        } else if (control instanceof org.eclipse.swt.widgets.List) {
            ((org.eclipse.swt.widgets.List) control).selectAll();
        } else if (control instanceof Text) {
            ((Text) control).selectAll();
        } else if (control instanceof StyledText) {
            ((StyledText) control).selectAll();
        }
    }

    /**
     * Next and previous order selection follow the same guard with their own capability
     * interfaces.
     */
    private void doSelectNextOrderClicked() {
        IEnableSelectNextOrder vc = getIEnableSelectNextOrder();
        if (vc == null || !vc.canSelectNextOrder()) {
            return;
        }
        vc.doSelectNextOrder();
    }

    private void doSelectPreviousOrderClicked() {
        IEnableSelectPreviousOrder vc = getIEnableSelectPreviousOrder();
        if (vc == null || !vc.canSelectPreviousOrder()) {
            return;
        }
        vc.doSelectPreviousOrder();
    }

    /**
     * Archives the current selection only when the controller's canArchiveOrder agrees.
     */
    private void doSelectedArchiveClicked() {
        IEnableArchive vc = getIEnableArchiveController();
        if (vc == null || !vc.canArchiveOrder()) {
            return;
        }
        vc.doArchiveOrder();
    }

    private void doShipOrderClicked() {
        IEnableShipOrder vc = getIEnableShipOrder();
        if (vc == null || !vc.canShipOrder()) {
            return;
        }
        vc.doShipOrder();
    }

    /**
     * Unlike the Selected item, this path does not consult canArchiveOrder; only a missing
     * controller stops archiving all shipped orders.
     */
    private void doShippedArchiveClicked() {
        IEnableArchive vc = getIEnableArchiveController();
        if (vc == null) {
            return;
        }
        vc.doArchiveShippedOrders();
    }

    private void doSoftwareUpdate() {
        Native.openURL("http://www.vendor.example/updates");
    }

    /**
     * Opens a new feedback dialog each time, parented to this menu's shell.
     */
    private void doSubmitFeedback() {
        new FeedbackDialog(shell).open();
    }

    private void doToggleDiagnosticConsole() {
        // toggle the visibility here
        DiagnosticController.getInstance().setVisible(!DiagnosticController.getInstance().isVisible());
    }

    /**
     * Three-way choice: any visible inspector means hide them all; otherwise any hidden inspector
     * is revealed; with none at all a new one opens. Example: 0 visible and 2 hidden reveals both,
     * 0 and 0 opens one.
     */
    private void doToggleInspector() {
        int visible = OrdersController.getInstance().getInspectorsVisible();
        int hidden = OrdersController.getInstance().getInspectorsHidden();
        if (visible > 0) {
            OrdersController.getInstance().hideInspectors();
        } else if (hidden > 0) {
            OrdersController.getInstance().revealInspectors();
        } else {
            OrdersController.getInstance().openNewInspector(true);
        }
    }

    /**
     * Reads the current visibility and sets the opposite; handleViewToggledEvent then updates the
     * item's label.
     */
    private void doToggleMessageConsole() {
        // toggle the visibility here
        MessageConsole.getInstance().setVisible(!MessageConsole.getInstance().isVisible());
    }

    /**
     * Only a missing controller stops unarchiving here; refreshUnarchive uses canUnarchiveOrder to
     * grey the item.
     */
    private void doUnarchiveClicked() {
        IEnableUnarchive vc = getIEnableUnarchiveController();
        if (vc == null) {
            return;
        }
        vc.doUnarchiveOrder();
    }

    private void doUseScaleClicked() {

        // Uses the untyped getController with a cast, which gives the same lookup as the typed
        // getters below.
        IEnableUseScale vc = (IEnableUseScale) getController(IEnableUseScale.class);

        if (vc == null || !vc.canUseScale()) {
            return;
        }
        vc.doUseScale();
    }

    /**
     * getIEnableViewOptions returns only a controller that can show options, so the second check
     * here matters only if that changes between the two calls.
     */
    private void doViewOptions() {
        IEnableViewOptions vc = getIEnableViewOptions();
        if (vc == null || !vc.canShowViewOptions()) {
            return;
        }
        vc.doShowViewOptions();
    }

    /**
     * Void acts only when the best IEnableVoid controller exists and allows voiding.
     */
    private void doVoidClicked() {
        IEnableVoid vc = getIEnableVoidController();
        if (vc == null || !vc.canVoidOrder()) {
            return;
        }
        vc.doVoidOrder();
    }

    /**
     * Every capability lookup in this class goes through WindowManager.getBestController, which
     * returns a single controller for an interface; the typed getters below only add the cast.
     */
    private Object getController(Class<?> controllerType) {
        return WindowManager.getInstance().getBestController(controllerType);
    }

    /**
     * Each typed getter returns what WindowManager gives for its interface, and every caller in
     * this class treats a null result as no capable window.
     */
    @NotNull
    private IEnableAddBox getIEnableAddBoxController() {
        return (IEnableAddBox) WindowManager.getInstance().getBestController(IEnableAddBox.class);
    }

    @NotNull
    private IEnableArchive getIEnableArchiveController() {
        return (IEnableArchive) WindowManager.getInstance().getBestController(IEnableArchive.class);
    }

    @NotNull
    private IEnableDelete getIEnableDeleteController() {
        return (IEnableDelete) WindowManager.getInstance().getBestController(IEnableDelete.class);
    }

    @NotNull
    private IEnableDontShipOrder getIEnableDontShipOrder() {
        return (IEnableDontShipOrder) WindowManager.getInstance().getBestController(IEnableDontShipOrder.class);
    }

    @NotNull
    private IEnableExportPdf getIEnableExportPdf() {
        return (IEnableExportPdf) WindowManager.getInstance().getBestController(IEnableExportPdf.class);
    }

    @NotNull
    private IEnableIdentifyAndRemoveBox getIEnableIdentifyAndRemoveBoxController() {
        return (IEnableIdentifyAndRemoveBox) WindowManager.getInstance().getBestController(
                IEnableIdentifyAndRemoveBox.class);
    }

    @NotNull
    private IEnablePrint getIEnablePrint() {
        return (IEnablePrint) WindowManager.getInstance().getBestController(IEnablePrint.class);
    }

    @NotNull
    private IEnableSelectNextOrder getIEnableSelectNextOrder() {
        return (IEnableSelectNextOrder) WindowManager.getInstance().getBestController(IEnableSelectNextOrder.class);
    }

    @NotNull
    private IEnableSelectPreviousOrder getIEnableSelectPreviousOrder() {
        return (IEnableSelectPreviousOrder) WindowManager.getInstance().getBestController(
                IEnableSelectPreviousOrder.class);
    }

    @NotNull
    private IEnableShipOrder getIEnableShipOrder() {
        return (IEnableShipOrder) WindowManager.getInstance().getBestController(IEnableShipOrder.class);
    }

    @NotNull
    private IEnableUnarchive getIEnableUnarchiveController() {
        return (IEnableUnarchive) WindowManager.getInstance().getBestController(IEnableUnarchive.class);
    }

    /**
     * Unlike the other lookups, this scans every IEnableViewOptions controller WindowManager
     * lists, in its order, and returns the first that can show options now, or null when none can.
     */
    @Nullable
    private IEnableViewOptions getIEnableViewOptions() {
        for (ViewController vc : WindowManager.getInstance().getControllers(IEnableViewOptions.class)) {
            if (((IEnableViewOptions) vc).canShowViewOptions()) {
                return (IEnableViewOptions) vc;
            }
        }
        return null;
    }

    @NotNull
    private IEnableVoid getIEnableVoidController() {
        return (IEnableVoid) WindowManager.getInstance().getBestController(IEnableVoid.class);
    }

    /**
     * The bar object itself stays the same across rebuilds, although its items are replaced each
     * time.
     */
    public Menu getMenuBar() {
        return menuBar;
    }

    /**
     * Focus the relevant search field here
     */
    private void handleFind() {
        // Find needs a live bar, no shutdown and a focused control before it looks at the active
        // shell.
        if (!isHealthyState())
            return;

        Shell activeShell = Display.getCurrent().getActiveShell();
        if (!canFind(activeShell)) {
            return;
        }

        // An inspector focuses its own search field; the main window delegates to OrdersController
        // to focus the search field for the orders table.
        if (activeShell instanceof OrderInspectorShell) {
            ((OrderInspectorShell) activeShell).getSearchText().setFocus();

        } else if (activeShell instanceof StatusBarShell) {
            OrdersController.getInstance().setSearchTextFocus();
        }
    }

    /**
     * View has been toggled.
     */
    @CallbackTarget
    public void handleSwtViewToggledEvent() {
        // Queues the relabelling with SwtThread.asyncExec, so the notification itself never
        // touches the menu items.
        SwtThread.asyncExec(new Runnable() {
            public void run() {
                handleViewToggledEvent();
            }
        });
    }

    /**
     * Sets toggle labels from current window visibility, checking each item for disposal because a
     * rebuild may have replaced it.
     */
    public void handleViewToggledEvent() {
        if (menuBar == null || menuBar.isDisposed()) {
            return;
        }

        if (diagnosticConsole != null && !diagnosticConsole.isDisposed()) {
            diagnosticConsole.setText((DiagnosticController.getInstance().isVisible()) ? "Hide &Diagnostics"
                    : "Show &Diagnostics");
        }
        if (viewMessageConsole != null && !viewMessageConsole.isDisposed()) {
            viewMessageConsole.setText((MessageConsole.getInstance().isVisible()) ? "Hide &Messages"
                    : "Show &Messages");
        }
        if (viewShowInspector != null && !viewShowInspector.isDisposed()) {
            // Label choice: 1 visible gives Hide Inspector, 3 visible Hide Inspectors, 0 visible
            // with 2 hidden Show Inspectors, and 0 visible with 0 or 1 hidden Show Inspector.
            int visible = OrdersController.getInstance().getInspectorsVisible();
            int hidden = OrdersController.getInstance().getInspectorsHidden();
            if (visible == 1) {
                viewShowInspector.setText("Hide &Inspector");
            } else if (visible > 1) {
                viewShowInspector.setText("Hide &Inspectors");
            } else if (hidden > 1) {
                viewShowInspector.setText("Show &Inspectors");
            } else {
                viewShowInspector.setText("Show &Inspector");
            }
        }

        // Run after the labels change, as init does after building, so Native can adjust
        // accelerators across the whole bar.
        Native.fixMenuAccelerators(menuBar);
    }

    /**
     * Builds the top-level menus in bar order, then adjusts accelerators and runs refresh so items
     * start with correct enablement. reinit calls this again after disposing the old top-level
     * items, so every item field is reassigned here.
     */
    private void init() {
        initFileMenu();
        initEditMenu();
        initViewMenu();
        initShippingMenu();
        initStoresMenu();
        initBusinessSystemsMenu();
        initRulesMenu();

        // The developer menu is built only when Application.isDeveloper is true, and sits between
        // Rules and Help.
        if (Application.isDeveloper())
            initDeveloperMenu();

        initHelpMenu();
        Native.fixMenuAccelerators(menuBar);
        refresh();
    }

    /**
     * Plugin items for this location code come first, then the modules link, the cloud submenu and
     * Manage Modules, with separators between the groups.
     */
    private void initBusinessSystemsMenu() {
        MenuItem businessSystemsItem = new MenuItem(menuBar, SWT.CASCADE);
        businessSystemsItem.setText("&Business Systems");

        Menu businessSystemsMenu = new Menu(shell, SWT.DROP_DOWN);
        businessSystemsItem.setMenu(businessSystemsMenu);

        addPluginMenus(businessSystemsMenu, 2021);
        new MenuItem(businessSystemsMenu, SWT.SEPARATOR);

        MenuItem getModules = new MenuItem(businessSystemsMenu, SWT.PUSH);
        getModules.setText("Get ReadyModules...");
        getModules.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doGetModules();
            }
        });

        new MenuItem(businessSystemsMenu, SWT.SEPARATOR);
        initReadyCloudMenu(businessSystemsMenu);

        addManageModulesItem(businessSystemsMenu);
    }

    /**
     * Builds the cloud cascade: upload, restore orders, restore settings, a separator and
     * settings. The submenu is created on the parent menu rather than on the shell.
     */
    private void initReadyCloudMenu(Menu parent) {
        MenuItem readyCloudMenuItem = new MenuItem(parent, SWT.CASCADE);
        readyCloudMenuItem.setText("ReadyCloud");
        Menu submenu = new Menu(parent);
        readyCloudMenuItem.setMenu(submenu);
        initReadyCloudUploadOrdersMenuItem(submenu);
        initReadyCloudRestoreOrdersMenuItem(submenu);
        initReadyCloudRestoreSettingsMenuItem(submenu);
        new MenuItem(submenu, SWT.SEPARATOR);
        initReadyCloudSettingsMenuItem(submenu);
    }

    /**
     * Starts disabled; the refresh run at the end of init and later order-table selection changes
     * set it from OrdersController.canUploadOrder.
     */
    private void initReadyCloudUploadOrdersMenuItem(Menu menu){
    	readyCloudUploadOrdersMenuItem = new MenuItem(menu, SWT.PUSH);
        readyCloudUploadOrdersMenuItem.setText("Re-upload selected orders");
        readyCloudUploadOrdersMenuItem.setEnabled(false);
        readyCloudUploadOrdersMenuItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                OrdersController.getInstance().doUploadOrder();
            }
        });
    }
    
    /**
     * Enabled together with Restore Settings only when the cloud API reports READY status.
     */
    private void initReadyCloudRestoreOrdersMenuItem(Menu menu){
    	restoreOrdersItem = new MenuItem(menu, SWT.PUSH);
    	restoreOrdersItem.setText("Restore Orders...");
        restoreOrdersItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doRestoreOrdersClicked();
            }
        });
    }
    
    private void initReadyCloudRestoreSettingsMenuItem(Menu menu){
    	restoreSettingsItem = new MenuItem(menu, SWT.PUSH);
        restoreSettingsItem.setText("Restore Settings...");
        restoreSettingsItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doRestoreSettingsClicked();
            }
        });
    }

    /**
     * Opens the cloud settings window through its singleton controller.
     */
    private void initReadyCloudSettingsMenuItem(Menu submenu) {
        MenuItem settingsMenuItem = new MenuItem(submenu, SWT.PUSH);
        settingsMenuItem.setText("Settings...");
        settingsMenuItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                ReadyCloudSettingsController.getInstance().setVisible(true);
            }
        });
    }

    /**
     * DeveloperMenuController adds its own entries to the bar, given the shell for its drop-downs.
     */
    private void initDeveloperMenu() {
        DeveloperMenuController devMode = DeveloperMenuController.getInstance();
        devMode.buildMenu(menuBar, shell);
    }

    /**
     * Assigns editMenu, which the constructor's Show and Hide listeners and refreshEditMenu depend
     * on.
     */
    private void initEditMenu() {
        MenuItem editItem = new MenuItem(menuBar, SWT.CASCADE);
        editItem.setText("&Edit");

        editMenu = new Menu(shell, SWT.DROP_DOWN);
        editItem.setMenu(editMenu);

        cut = new MenuItem(editMenu, SWT.PUSH);
        cut.setText("Cut");
        // MOD1 is the platform's primary modifier: Ctrl on Windows and Linux, Command on macOS.
        cut.setAccelerator(SWT.MOD1 + 'X');
        cut.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doCut();
            }
        });

        copy = new MenuItem(editMenu, SWT.PUSH);
        copy.setText("&Copy");
        copy.setAccelerator(SWT.MOD1 + 'C');
        copy.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doCopy();
            }
        });

        paste = new MenuItem(editMenu, SWT.PUSH);
        paste.setText("Paste");
        paste.setAccelerator(SWT.MOD1 + 'V');
        paste.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doPaste();
            }
        });

        selectAll = new MenuItem(editMenu, SWT.PUSH);
        selectAll.setText("Select &All");
        selectAll.setAccelerator(SWT.MOD1 + 'A');
        selectAll.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doSelectAll();
            }
        });
        new MenuItem(editMenu, SWT.SEPARATOR);
        // Ctrl or Command+F reaches handleFind, which focuses a search field only in the shells
        // canFind accepts.
        find = new MenuItem(editMenu, SWT.PUSH);
        find.setText("&Find");
        find.setAccelerator(SWT.MOD1 + 'F');
        find.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                handleFind();
            }
        });
    }

    /**
     * The map name is final so each of the three actions exports with the map it was built for;
     * one cascade with three entries is created per map name.
     */
    private void initExportSubMenu(Menu parent, final String text) {
        MenuItem standardMenuITem = new MenuItem(parent, SWT.CASCADE);
        standardMenuITem.setText(text);

        Menu standardExportMenu = new Menu(shell, SWT.DROP_DOWN);
        standardMenuITem.setMenu(standardExportMenu);

        MenuItem unarchivedOrders = new MenuItem(standardExportMenu, SWT.CASCADE);
        unarchivedOrders.setText("Unarchived Orders");
        unarchivedOrders.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doExportUnarchived(text);
            }
        });

        MenuItem selectedOrders = new MenuItem(standardExportMenu, SWT.CASCADE);
        selectedOrders.setText("Selected Orders");
        selectedOrders.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doExportSelected(text);
            }
        });

        MenuItem shippedOrders = new MenuItem(standardExportMenu, SWT.CASCADE);
        shippedOrders.setText("Shipped");
        shippedOrders.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doExportShipped(text);
            }
        });
    }

    /**
     * Builds File and keeps fields for the items whose enablement depends on the active
     * controller: add box, close, scale, ship, stop shipping, archive selected, unarchive, void,
     * delete, next, previous, keyed import, PDF and print.
     */
    private void initFileMenu() {
        MenuItem fileItem = new MenuItem(menuBar, SWT.CASCADE);
        fileItem.setText("&File");
        Menu fileMenu = new Menu(shell, SWT.DROP_DOWN);
        fileItem.setMenu(fileMenu);

        MenuItem newLabelItem = new MenuItem(fileMenu, SWT.PUSH);
        newLabelItem.setText("&New Label...");
        newLabelItem.setAccelerator(SWT.MOD1 + 'N');
        newLabelItem.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                doNewLabelClicked();
            }
        });

        addBoxItem = new MenuItem(fileMenu, SWT.PUSH);
        addBoxItem.setText("&New Box");
        // Adding Shift separates New Box from New Label on MOD1+N.
        addBoxItem.setAccelerator(SWT.MOD1 + SWT.SHIFT + 'N');
        addBoxItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doNewBoxClicked();
            }
        });

        MenuItem newInspector = new MenuItem(fileMenu, SWT.PUSH);
        newInspector.setText("New &Inspector");
        newInspector.setAccelerator(SWT.MOD1 + SWT.MOD3 + 'I');
        newInspector.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                doNewInspector();
            }
        });

        // Enabled only when the best ShellController exists and reports it can be closed.
        closeWindowItem = new MenuItem(fileMenu, SWT.NONE);
        closeWindowItem.setText("Close Window");
        closeWindowItem.setAccelerator(SWT.MOD1 + 'W');
        closeWindowItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doCloseClicked();
            }
        });

        new MenuItem(fileMenu, SWT.SEPARATOR);
        // The scale, ship and stop-shipping items below are each enabled by their own refresh
        // method from the matching capability interface.
        useScaleItem = new MenuItem(fileMenu, SWT.PUSH);
        useScaleItem.setText("Take Scale Weight");
        useScaleItem.setAccelerator(SWT.F5);
        useScaleItem.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                doUseScaleClicked();
            }
        });

        shipOrderItem = new MenuItem(fileMenu, SWT.PUSH);
        shipOrderItem.setText("Ship Order");
        shipOrderItem.setAccelerator(SWT.F10);
        shipOrderItem.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                doShipOrderClicked();
            }
        });

        dontShipOrderItem = new MenuItem(fileMenu, SWT.PUSH);
        dontShipOrderItem.setText("Stop Shipping Order");
        dontShipOrderItem.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                doDontShipOrderClicked();
            }
        });

        // Archive Order is a cascade: All Shipped is not kept as a field, while Selected is, so
        // that refreshArchive can grey it.
        MenuItem archiveItem = new MenuItem(fileMenu, SWT.CASCADE);
        archiveItem.setText("Archive Order");

        Menu archiveMenu = new Menu(shell, SWT.DROP_DOWN);
        archiveItem.setMenu(archiveMenu);

        MenuItem allShippedOrders = new MenuItem(archiveMenu, SWT.PUSH);
        allShippedOrders.setText("All Shipped");
        allShippedOrders.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                doShippedArchiveClicked();
            }
        });

        // refreshArchive enables this item only when the best IEnableArchive controller can
        // archive the current orders.
        selectedArchiveOrders = new MenuItem(archiveMenu, SWT.PUSH);
        selectedArchiveOrders.setText("Selected");
        selectedArchiveOrders.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                doSelectedArchiveClicked();
            }
        });

        unarchiveItem = new MenuItem(fileMenu, SWT.PUSH);
        unarchiveItem.setText("Unarchive Order");
        unarchiveItem.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                doUnarchiveClicked();
            }
        });

        orderVoidItem = new MenuItem(fileMenu, SWT.PUSH);
        orderVoidItem.setText("Void Order");
        orderVoidItem.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                doVoidClicked();
            }
        });

        orderDeleteItem = new MenuItem(fileMenu, SWT.PUSH);
        orderDeleteItem.setText("Delete");
        orderDeleteItem.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                doDeleteClicked();
            }
        });
        new MenuItem(fileMenu, SWT.SEPARATOR);
        nextItem = new MenuItem(fileMenu, SWT.PUSH);
        nextItem.setText("Select Next Order");
        // Bitwise OR combines disjoint flag bits, so it produces the same accelerator value as the
        // plus used elsewhere.
        nextItem.setAccelerator(SWT.MOD1 | SWT.ARROW_RIGHT);
        nextItem.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                doSelectNextOrderClicked();
            }
        });

        previousItem = new MenuItem(fileMenu, SWT.PUSH);
        previousItem.setText("Select Previous Order");
        previousItem.setAccelerator(SWT.MOD1 | SWT.ARROW_LEFT);
        previousItem.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                doSelectPreviousOrderClicked();
            }
        });

        new MenuItem(fileMenu, SWT.SEPARATOR);
        MenuItem orderMapper = new MenuItem(fileMenu, SWT.PUSH);
        orderMapper.setText("Manage Imports...");
        orderMapper.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                doImportMapClicked();
            }
        });
        new MenuItem(fileMenu, SWT.SEPARATOR);

        MenuItem importItem = new MenuItem(fileMenu, SWT.PUSH);
        importItem.setText("&Import...");
        importItem.setAccelerator(SWT.MOD1 + SWT.SHIFT + 'I');
        // Import uses a plain Listener on SWT.Selection rather than a SelectionAdapter; both run
        // on item selection.
        importItem.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                OrdersController.getInstance().doImportClicked();
            }
        });

        keyedImportItem = new MenuItem(fileMenu, SWT.PUSH);
        keyedImportItem.setText("&Keyed Import");
        keyedImportItem.setAccelerator(SWT.MOD1 + 'K');
        keyedImportItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doKeyedImportClicked();
            }
        });

        // Export Order menu items...

        addPluginMenus(fileMenu, 1);

        // Location 1 plugin items were added directly into File just above; the Export Order(s)
        // submenu starts with location 2 plugin items, then the CSV and ODBC cascades built from
        // export maps.
        MenuItem exportOrders = new MenuItem(fileMenu, SWT.CASCADE);
        exportOrders.setText("Export Order(s)");
        Menu exportOrderSubMenu = new Menu(shell, SWT.DROP_DOWN);
        exportOrders.setMenu(exportOrderSubMenu);
        addPluginMenus(exportOrderSubMenu, 2);

        MenuItem exportCsvOrders = new MenuItem(exportOrderSubMenu, SWT.CASCADE);
        exportCsvOrders.setText("CSV");
        Menu csvExportMenu = new Menu(shell, SWT.DROP_DOWN);
        exportCsvOrders.setMenu(csvExportMenu);

        MenuItem exportODBCOrders = new MenuItem(exportOrderSubMenu, SWT.CASCADE);
        exportODBCOrders.setText("ODBC");
        Menu odbcExportMenu = new Menu(shell, SWT.DROP_DOWN);
        exportODBCOrders.setMenu(odbcExportMenu);

        // Both cascades are filled before their Settings items are added, so map entries always
        // appear above Settings.
        addExportCsvMenus(csvExportMenu);
        addExportODBCMenus(odbcExportMenu);

        // A separator is added only when map entries exist, so an empty CSV or ODBC cascade shows
        // just Settings. Example: two CSV maps give map, map, separator, Settings.
        if (csvExportMenu.getItemCount() > 0) {
            new MenuItem(csvExportMenu, SWT.SEPARATOR);
        }

        if (odbcExportMenu.getItemCount() > 0) {
            new MenuItem(odbcExportMenu, SWT.SEPARATOR);
        }

        MenuItem settingCsvMenuItem = new MenuItem(csvExportMenu, SWT.PUSH);
        settingCsvMenuItem.setText("Settings");
        settingCsvMenuItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doExportCsvSetting();
            }
        });

        MenuItem settingOdbcMenuItem = new MenuItem(odbcExportMenu, SWT.PUSH);
        settingOdbcMenuItem.setText("Settings");
        settingOdbcMenuItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doExportODBCSetting();
            }
        });

        // Product export lives directly in File, outside the order export cascade, and does not
        // depend on any export map.
        MenuItem prodTableExport = new MenuItem(fileMenu, SWT.PUSH);
        prodTableExport.setText("Export All Products");
        prodTableExport.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doExportProductTable();
            }
        });

        // Printing menu items...
        new MenuItem(fileMenu, SWT.SEPARATOR);
        // Enabled only when the best IEnableExportPdf controller can export the current view.
        exportPdfItem = new MenuItem(fileMenu, SWT.PUSH);
        exportPdfItem.setText("Export PDF...");
        exportPdfItem.setAccelerator(SWT.MOD1 + SWT.SHIFT + 'P');
        exportPdfItem.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                doExportPdf();
            }
        });
        new MenuItem(fileMenu, SWT.SEPARATOR);
        MenuItem printSetup = new MenuItem(fileMenu, SWT.PUSH);
        printSetup.setText("Print Setup...");
        printSetup.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                doPrintSetup();
            }
        });
        // Enabled only when the best IEnablePrint controller can print; MOD1+Shift+P is used by
        // Export PDF.
        printItem = new MenuItem(fileMenu, SWT.PUSH);
        printItem.setText("&Print...");
        printItem.setAccelerator(SWT.MOD1 + 'P');
        printItem.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                doPrint();
            }
        });

        // Auto-print toggle...
        printAuto = new MenuItem(fileMenu, SWT.CHECK);
        printAuto.setText("Print Automatically");
        // The check mark shows the inverse of the noAutoPrint preference, and togglePrintAuto
        // writes the inverse back, so checked means automatic printing is on.
        printAuto.setSelection(!Preferences.getInstance().noAutoPrint());
        printAuto.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                togglePrintAuto();
            }
        });

        // Off macOS, a separator and Exit end the File menu; on macOS the menu ends with the
        // auto-print toggle.
        if (!CoreUtil.isMac()) {
            new MenuItem(fileMenu, SWT.SEPARATOR);
            MenuItem exitItem = new MenuItem(fileMenu, SWT.PUSH);
            exitItem.setText("&Exit");
            exitItem.addSelectionListener(new SelectionAdapter() {

                public void widgetSelected(@NotNull SelectionEvent e) {
                    doExit(e);
                }
            });
        }
    }

    private void initHelpMenu() {
        MenuItem helpItem = new MenuItem(menuBar, SWT.CASCADE);
        helpItem.setText("&Help");
        Menu helpMenu = new Menu(shell, SWT.DROP_DOWN);
        helpItem.setMenu(helpMenu);

        // About and its separator are added only off macOS, so there the Help menu starts with the
        // demos link.
        if (!CoreUtil.isMac()) {
            MenuItem about = new MenuItem(helpMenu, SWT.PUSH);
            about.setText("About ReadyShipper");
            about.addSelectionListener(new SelectionAdapter() {

                public void widgetSelected(SelectionEvent e) {
                    doAbout();
                }
            });
            new MenuItem(helpMenu, SWT.SEPARATOR);
        }

        MenuItem getDemosDownloads = new MenuItem(helpMenu, SWT.PUSH);
        getDemosDownloads.setText("Get Demos and Downloads");
        getDemosDownloads.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                doGetDemos();
            }
        });

        MenuItem getSupplies = new MenuItem(helpMenu, SWT.PUSH);
        getSupplies.setText("Get Supplies");
        getSupplies.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                doGetSupplies();
            }
        });

        MenuItem getSupport = new MenuItem(helpMenu, SWT.PUSH);
        getSupport.setText("Get Support");
        getSupport.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                doGetSupport();
            }
        });

        MenuItem softwareUpdate = new MenuItem(helpMenu, SWT.PUSH);
        softwareUpdate.setText("Get Updates");
        softwareUpdate.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                doSoftwareUpdate();
            }
        });
        new MenuItem(helpMenu, SWT.SEPARATOR);

        MenuItem submitFeedback = new MenuItem(helpMenu, SWT.PUSH);
        submitFeedback.setText("Submit Feedback...");
        submitFeedback.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doSubmitFeedback();
            }
        });

        MenuItem resetLicense = new MenuItem(helpMenu, SWT.PUSH);
        resetLicense.setText("Reset License Key");
        resetLicense.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doResetLicense();
            }
        });

        // Plugin items for location code 10 are appended after the fixed Help entries.
        addPluginMenus(helpMenu, 10);
    }

    /**
     * Rules holds an Automation cascade with plugin items for location code 100 and the rules
     * editor, then the modules link, recipes and its own Manage Modules item.
     */
    private void initRulesMenu() {
        MenuItem rulesItem = new MenuItem(menuBar, SWT.CASCADE);
        rulesItem.setText("&Rules");
        Menu rulesMenu = new Menu(shell, SWT.DROP_DOWN);
        rulesItem.setMenu(rulesMenu);

        MenuItem automation = new MenuItem(rulesMenu, SWT.CASCADE);
        automation.setText("Automation");
        Menu autoMenu = new Menu(shell, SWT.DROP_DOWN);
        automation.setMenu(autoMenu);

        addPluginMenus(autoMenu, 100);

        new MenuItem(autoMenu, SWT.SEPARATOR);
        MenuItem automationRulesEditor = new MenuItem(autoMenu, SWT.PUSH);
        automationRulesEditor.setText("Automation Rules Editor...");
        automationRulesEditor.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                doAutomationRuleEditorClicked();
            }
        });

        new MenuItem(rulesMenu, SWT.SEPARATOR);
        MenuItem getModules = new MenuItem(rulesMenu, SWT.PUSH);
        getModules.setText("Get ReadyModules...");
        getModules.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doGetModules();
            }
        });

        new MenuItem(rulesMenu, SWT.SEPARATOR);

        MenuItem recipeManager = new MenuItem(rulesMenu, SWT.PUSH);
        recipeManager.setText("Manage Recipes...");
        recipeManager.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                doManageRecipesClicked();
            }
        });

        MenuItem configurePlugins = new MenuItem(rulesMenu, SWT.PUSH);
        configurePlugins.setText("Manage Modules...");
        configurePlugins.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doConfigurePlugins();
            }
        });
    }

    private void initShippingMenu() {
        MenuItem modulesItem = new MenuItem(menuBar, SWT.CASCADE);
        modulesItem.setText("&Shipping");
        Menu shippingMenu = new Menu(shell, SWT.DROP_DOWN);
        modulesItem.setMenu(shippingMenu);

        // Plugin items for this location code head the Shipping menu.
        addPluginMenus(shippingMenu, 4021);

        new MenuItem(shippingMenu, SWT.SEPARATOR);

        if (PluginManager.getInstance().isLoaded()) {
            // The discount item appears only when plugins are loaded and the plugin with this id
            // is a ShippingModule; it opens that module's account settings.
            final Plugin p = PluginManager.getPluginById("Express 1 Shipping Module 1");
            if (p != null && p instanceof ShippingModule) {
                MenuItem getDiscount = new MenuItem(shippingMenu, SWT.PUSH);
                getDiscount.setText("Get Discount Insurance");
                getDiscount.addListener(SWT.Selection, new Listener() {
                    public void handleEvent(Event e) {
                        ((ShippingModule) p).showAccountSettings();
                    }
                });
            }
        }

        // This separator is added whether or not the discount item exists, so without it two
        // separators sit next to each other.
        new MenuItem(shippingMenu, SWT.SEPARATOR);

        MenuItem getModules = new MenuItem(shippingMenu, SWT.PUSH);
        getModules.setText("Get Shipping Modules...");
        getModules.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doGetShippingModules();
            }
        });

        addManageModulesItem(shippingMenu);
    }

    private void initStoresMenu() {
        MenuItem storesItem = new MenuItem(menuBar, SWT.CASCADE);
        storesItem.setText("St&ores");
        storesMenu = new Menu(shell, SWT.DROP_DOWN);
        storesItem.setMenu(storesMenu);
        // The first build of the Stores contents; refreshStoresMenu later repeats it after
        // clearing the drop-down.
        buildStoresMenu();
    }

    /**
     * Appends to storesMenu without clearing it, so refreshStoresMenu disposes the old items
     * before calling this to keep entries from appearing twice.
     */
    private void buildStoresMenu() {
        addPluginMenus(storesMenu, 3021);

        new MenuItem(storesMenu, SWT.SEPARATOR);

        MenuItem getModules = new MenuItem(storesMenu, SWT.PUSH);
        getModules.setText("Get Store Modules...");
        getModules.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doGetStoreModules();
            }
        });

        addManageModulesItem(storesMenu);
    }

    /**
     * The inspector label starts as Hide Inspector and the two console items get no text here;
     * handleViewToggledEvent at the end of this method sets the real labels.
     */
    private void initViewMenu() {
        MenuItem viewItem = new MenuItem(menuBar, SWT.CASCADE);
        viewItem.setText("&View");
        Menu viewMenu = new Menu(shell, SWT.DROP_DOWN);
        viewItem.setMenu(viewMenu);

        viewShowInspector = new MenuItem(viewMenu, SWT.PUSH);
        viewShowInspector.setText("Hide &Inspector");
        viewShowInspector.setAccelerator(SWT.MOD1 + 'I');
        viewShowInspector.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                doToggleInspector();
            }
        });

        new MenuItem(viewMenu, SWT.SEPARATOR);
        viewMessageConsole = new MenuItem(viewMenu, SWT.PUSH);
        // Parses as MOD1 | (MOD2 + 'M') because plus binds tighter than OR; with disjoint bits
        // this equals MOD1 + MOD2 + 'M'.
        viewMessageConsole.setAccelerator(SWT.MOD1 | SWT.MOD2 + 'M');
        viewMessageConsole.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                doToggleMessageConsole();
            }
        });

        // The diagnostics label is set from DiagnosticController visibility by
        // handleViewToggledEvent.
        diagnosticConsole = new MenuItem(viewMenu, SWT.PUSH);
        diagnosticConsole.setAccelerator(SWT.MOD1 + 'D');
        diagnosticConsole.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doToggleDiagnosticConsole();
            }
        });

        new MenuItem(viewMenu, SWT.SEPARATOR);

        MenuItem resetWindows = new MenuItem(viewMenu, SWT.PUSH);
        resetWindows.setText("Reset Windows");
        resetWindows.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                doResetWindows();
            }
        });

        new MenuItem(viewMenu, SWT.SEPARATOR);
        // Enabled by refresh only when some IEnableViewOptions controller can show options.
        viewOptions = new MenuItem(viewMenu, SWT.PUSH);
        viewOptions.setText("View Options...");
        viewOptions.setAccelerator(SWT.MOD1 + 'J');
        viewOptions.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                doViewOptions();
            }
        });

        // register the handler for when a view is toggled
        NotificationCenter.defaultCenter().addObserver(this, "handleSwtViewToggledEvent",
                "ViewDidToggleNotification", null);

        // Sets the initial labels, including the text for the two console items created without
        // any.
        handleViewToggledEvent();
    }

    /**
     * Guards Edit-menu work: false when the bar is gone, during shutdown or when nothing has
     * focus. Display.getCurrent returns null off the UI thread, so callers must run on the SWT
     * thread.
     */
    public boolean isHealthyState() {
        return menuBar != null && !menuBar.isDisposed() && !Application.inShutDownState()
                && Display.getCurrent().getFocusControl() != null;
    }

    @CallbackTarget
    public void swtRefresh() {
        // Page changes reach refresh through asyncExec so the full recheck runs on the SWT thread.
        SwtThread.asyncExec(new Runnable() {
            public void run() {
                refresh();
            }
        });
    }

    @CallbackTarget
    public void refresh() {

        // Full recheck run after init, on activation, on page change and when setEnabled turns the
        // menu back on; it returns early once the bar is gone or the application is shutting down.
        if (menuBar == null) {
            return;
        } else if (menuBar.isDisposed()) {
            return;
        } else if (Application.inShutDownState()) {
            return;
        }

        // Close Window and View Options are decided inline here; most of the calls below only
        // queue their checks with asyncExec, so those items change after this method returns.
        if (closeWindowItem != null && !closeWindowItem.isDisposed()) {
            ShellController sc = (ShellController) WindowManager.getInstance().getBestController(
                    ShellController.class);
            // Enabled only when a ShellController is found and reports it can be closed.
            closeWindowItem.setEnabled(sc != null && sc.isClosable());
        }

        // Add the logic of each menu update
        if (viewOptions != null && !viewOptions.isDisposed()) {
            IEnableViewOptions vc = getIEnableViewOptions();
            viewOptions.setEnabled(vc != null && vc.canShowViewOptions());
        }

        refreshAddBox();
        refreshArchive();
        refreshUnarchive();
        refreshVoid();
        refreshDelete();
        refreshSelectNextOrder();
        refreshSelectPreviousOrder();
        refreshCanShipOrder();
        refreshCanDontShipOrder();
        refreshCanPrint();
        refreshCanExportPdf();
        refreshCanUseScale();
        refreshKeyedImport();
        refreshForceReadyCloudOrdersUpload();
        refreshRestoreBackupFromReadyCloud();
        // A new Event has type 0, not SWT.Show, so refreshEditMenu enables every Edit item and the
        // accelerators keep working.
        refreshEditMenu(new Event());
    }

    @CallbackTarget
    public void refreshAddBox() {

        // The queued refresh methods share one shape: once on the SWT thread, give up if the bar
        // or the item is missing or disposed, since a rebuild may have happened after queuing,
        // then enable the item exactly when a controller exists and its can-method is true.
        SwtThread.asyncExec(new Runnable() {
            public void run() {
                if (menuBar == null) {
                    return;
                } else if (menuBar.isDisposed()) {
                    return;
                } else if (addBoxItem == null) {
                    return;
                } else if (addBoxItem.isDisposed()) {
                    return;
                }

                IEnableAddBox addBoxController = getIEnableAddBoxController();
                addBoxItem.setEnabled(addBoxController != null && addBoxController.canAddBox());
            }
        });
    }

    @CallbackTarget
    public void refreshArchive() {

        // Only the Selected archive item is tracked; All Shipped stays enabled whatever the
        // controller reports.
        SwtThread.asyncExec(new Runnable() {
            public void run() {
                if (menuBar == null) {
                    return;
                } else if (menuBar.isDisposed()) {
                    return;
                } else if (selectedArchiveOrders == null) {
                    return;
                } else if (selectedArchiveOrders.isDisposed()) {
                    return;
                }

                IEnableArchive vc = getIEnableArchiveController();
                selectedArchiveOrders.setEnabled(vc != null && vc.canArchiveOrder());
            }
        });
    }

    @CallbackTarget
    public void refreshCanDontShipOrder() {

        SwtThread.asyncExec(new Runnable() {
            public void run() {
                if (menuBar == null) {
                    return;
                } else if (menuBar.isDisposed()) {
                    return;
                } else if (dontShipOrderItem == null) {
                    return;
                } else if (dontShipOrderItem.isDisposed()) {
                    return;
                }

                IEnableDontShipOrder vc = getIEnableDontShipOrder();
                dontShipOrderItem.setEnabled(vc != null && vc.canDontShipOrder());
            }
        });
    }

    @CallbackTarget
    public void refreshCanExportPdf() {

        // PDF export is enabled from the best IEnableExportPdf controller's canExportPdf.
        SwtThread.asyncExec(new Runnable() {
            public void run() {
                if (menuBar == null) {
                    return;
                } else if (menuBar.isDisposed()) {
                    return;
                } else if (exportPdfItem == null) {
                    return;
                } else if (exportPdfItem.isDisposed()) {
                    return;
                }

                IEnableExportPdf vc = getIEnableExportPdf();
                exportPdfItem.setEnabled(vc != null && vc.canExportPdf());
            }
        });
    }

    @CallbackTarget
    public void refreshCanPrint() {

        SwtThread.asyncExec(new Runnable() {
            public void run() {
                if (menuBar == null) {
                    return;
                } else if (menuBar.isDisposed()) {
                    return;
                } else if (printItem == null) {
                    return;
                } else if (printItem.isDisposed()) {
                    return;
                }

                IEnablePrint vc = getIEnablePrint();
                printItem.setEnabled(vc != null && vc.canPrint());
            }
        });
    }

    @CallbackTarget
    public void refreshCanShipOrder() {

        // Ship Order follows canShipOrder of the best IEnableShipOrder controller, and
        // doShipOrderClicked checks it again when the item is chosen.
        SwtThread.asyncExec(new Runnable() {
            public void run() {
                if (menuBar == null) {
                    return;
                } else if (menuBar.isDisposed()) {
                    return;
                } else if (shipOrderItem == null) {
                    return;
                } else if (shipOrderItem.isDisposed()) {
                    return;
                }

                IEnableShipOrder vc = getIEnableShipOrder();
                shipOrderItem.setEnabled(vc != null && vc.canShipOrder());
            }
        });
    }

    @CallbackTarget
    public void refreshCanUseScale() {

        SwtThread.asyncExec(new Runnable() {
            public void run() {
                if (menuBar == null) {
                    return;
                } else if (menuBar.isDisposed()) {
                    return;
                } else if (useScaleItem == null) {
                    return;
                } else if (useScaleItem.isDisposed()) {
                    return;
                }

                // Uses the untyped lookup, matching doUseScaleClicked.
                IEnableUseScale vc = (IEnableUseScale) getController(IEnableUseScale.class);
                useScaleItem.setEnabled(vc != null && vc.canUseScale());
            }
        });
    }

    @CallbackTarget
    public void refreshForceReadyCloudOrdersUpload() {

        // Tests only the item, not the bar, and asks OrdersController rather than WindowManager;
        // it runs after init and on each order-table selection change.
        SwtThread.asyncExec(new Runnable() {
            public void run() {
                if (readyCloudUploadOrdersMenuItem == null) {
                    return;
                } else if (readyCloudUploadOrdersMenuItem.isDisposed()) {
                    return;
                }

                readyCloudUploadOrdersMenuItem.setEnabled(OrdersController.getInstance().canUploadOrder());
            }
        });
    }

    public void refreshRestoreBackupFromReadyCloud() {
        
        SwtThread.asyncExec(new Runnable() {
            public void run() {
                if (menuBar == null) {
                    return;
                } else if (menuBar.isDisposed()) {
                    return;
                } else if (restoreSettingsItem == null) {
                    return;
                } else if (restoreSettingsItem.isDisposed()) {
                    return;
                }

                // Both restore items follow the cloud API status, enabled only when it equals
                // READY.
                boolean shouldEnable = (ReadyCloudAPI.getInstance().getEnabledStatus() == ReadyCloudAPI.ReadyCloudStatus.READY);
                restoreSettingsItem.setEnabled(shouldEnable);
                restoreOrdersItem.setEnabled(shouldEnable);
            }
        });
    }
    
    /**
     * The Edit refreshers run synchronously because refreshEditMenu calls them from the Show
     * listener, while the menu is opening.
     */
    public void refreshCopy() {
        if (!isHealthyState())
            return;

        Control control = Display.getCurrent().getFocusControl();
        copy.setEnabled(canCopy(control));
    }

    /**
     * Disabled whenever the focused control is disabled, read-only or lacks a cut method.
     */
    private void refreshCut() {
        if (!isHealthyState())
            return;

        Control control = Display.getCurrent().getFocusControl();
        cut.setEnabled(canCut(control));
    }

    @CallbackTarget
    public void refreshDelete() {

        // Delete is enabled from canDeleteOrder of the best IEnableDelete controller.
        SwtThread.asyncExec(new Runnable() {
            public void run() {
                if (menuBar == null) {
                    return;
                } else if (menuBar.isDisposed()) {
                    return;
                } else if (orderDeleteItem == null) {
                    return;
                } else if (orderDeleteItem.isDisposed()) {
                    return;
                }

                IEnableDelete vc = getIEnableDeleteController();
                orderDeleteItem.setEnabled(vc != null && vc.canDeleteOrder());
            }
        });
    }

    @CallbackTarget
    public void refreshEditMenu(@NotNull Event e) {
        // Called for Show, for Hide and from refresh with a blank Event; only an event whose type
        // is SWT.Show leads to checks against the focused control.
        if (menuBar == null) {
            return;
        } else if (menuBar.isDisposed()) {
            return;
        } else if (Application.inShutDownState()) {
            return;
        } else if (editMenu == null || editMenu.isDisposed()) {
            return;
        }

        // The Edit title is enabled again on every call, whatever setEnabled last did to it.
        editMenu.getParentItem().setEnabled(true);

        // while the edit menu is not showing, keep every item enabled so the
        // accelerators keep working
        if (e.type != SWT.Show) {
            cut.setEnabled(true);
            copy.setEnabled(true);
            paste.setEnabled(true);
            selectAll.setEnabled(true);
            find.setEnabled(true);
        } else {
            // While the menu opens, each item is enabled by its own check against the focused
            // control or, for Find, the active shell.
            refreshCut();
            refreshCopy();
            refreshPaste();
            refreshSelectAll();
            refreshFind();
        }
    }

    /**
     * Uses the active shell rather than the focused control, since Find depends on which window is
     * in front.
     */
    private void refreshFind() {
        if (!isHealthyState())
            return;

        Shell activeShell = Display.getCurrent().getActiveShell();
        find.setEnabled(canFind(activeShell));
    }

    @CallbackTarget
    public void refreshKeyedImport() {
        // Builds a new ImportDialogController only to reach its importer; keyed import is enabled
        // when an importer exists and has no import orders browser. Before plugins load, the item
        // keeps its current state.
        if (menuBar != null && !menuBar.isDisposed()) {
            if (keyedImportItem != null && !keyedImportItem.isDisposed()) {
                if (PluginManager.getInstance().isLoaded()) {
                    ImportDialogController dlg = new ImportDialogController();
                    Importer importer = dlg.getImporter();
                    keyedImportItem.setEnabled(importer != null && !importer.hasImportOrdersBrowser());
                }
            }
        }
    }

    /**
     * Same gating as canPaste: enabled, not read-only, with a paste method.
     */
    private void refreshPaste() {
        if (!isHealthyState())
            return;

        Control control = Display.getCurrent().getFocusControl();
        paste.setEnabled(canPaste(control));
    }

    /**
     * Enabled for any focused control that has a selectAll method.
     */
    private void refreshSelectAll() {
        if (!isHealthyState())
            return;

        Control control = Display.getCurrent().getFocusControl();
        selectAll.setEnabled(canSelectAll(control));
    }

    @CallbackTarget
    public void refreshSelectNextOrder() {
        // Next and previous items use the same queued check with their own capability interfaces.
        SwtThread.asyncExec(new Runnable() {
            public void run() {
                if (menuBar == null) {
                    return;
                } else if (menuBar.isDisposed()) {
                    return;
                } else if (nextItem == null) {
                    return;
                } else if (nextItem.isDisposed()) {
                    return;
                }

                IEnableSelectNextOrder vc = getIEnableSelectNextOrder();
                nextItem.setEnabled(vc != null && vc.canSelectNextOrder());
            }
        });
    }

    @CallbackTarget
    public void refreshSelectPreviousOrder() {

        SwtThread.asyncExec(new Runnable() {
            public void run() {
                if (menuBar == null) {
                    return;
                } else if (menuBar.isDisposed()) {
                    return;
                } else if (previousItem == null) {
                    return;
                } else if (previousItem.isDisposed()) {
                    return;
                }

                IEnableSelectPreviousOrder vc = getIEnableSelectPreviousOrder();
                previousItem.setEnabled(vc != null && vc.canSelectPreviousOrder());
            }
        });
    }

    @CallbackTarget
    public void refreshUnarchive() {

        // Unarchive is greyed from canUnarchiveOrder, although doUnarchiveClicked itself checks
        // only that a controller exists.
        SwtThread.asyncExec(new Runnable() {
            public void run() {
                if (menuBar == null) {
                    return;
                } else if (menuBar.isDisposed()) {
                    return;
                } else if (unarchiveItem == null) {
                    return;
                } else if (unarchiveItem.isDisposed()) {
                    return;
                }

                IEnableUnarchive vc = getIEnableUnarchiveController();
                unarchiveItem.setEnabled(vc != null && vc.canUnarchiveOrder());
            }
        });
    }

    @CallbackTarget
    public void refreshVoid() {

        // Void is enabled from canVoidOrder of the best IEnableVoid controller.
        SwtThread.asyncExec(new Runnable() {
            public void run() {
                if (menuBar == null) {
                    return;
                } else if (menuBar.isDisposed()) {
                    return;
                } else if (orderVoidItem == null) {
                    return;
                } else if (orderVoidItem.isDisposed()) {
                    return;
                }

                IEnableVoid vc = getIEnableVoidController();
                orderVoidItem.setEnabled(vc != null && vc.canVoidOrder());
            }
        });
    }

    @CallbackTarget
    public void reinit() {
        // The rebuild is queued to the SWT thread, so reinit may be called from notification
        // callbacks on any thread.
        SwtThread.asyncExec(new Runnable() {
            public void run() {

                if (MainFrame.getShell().isDisposed()) {
                    return;
                }

                if (menuBar != null) {
                    // Redraw of the main shell is off while every top-level item is disposed and
                    // init recreates them, so the bar is not seen half built.
                    MainFrame.getShell().setRedraw(false);
                    MenuItem[] menuItems = menuBar.getItems();
                    for (MenuItem menuItem : menuItems) {
                        menuItem.dispose();
                    }
                }

                // init reassigns every item field and registers the view toggle observer again
                // before redraw is turned back on and the frame is redrawn.
                init();
                MainFrame.getShell().setRedraw(true);
                MainFrame.getInstance().redraw();
            }
        });
    }

    @CallbackTarget
    public void refreshStoresMenu() {
        // Runs synchronously, unlike reinit, so it must be called on the SWT thread; only the
        // Stores drop-down is replaced.
        if (MainFrame.getShell().isDisposed()) {
            return;
        }

        if (storesMenu != null) {
            MainFrame.getShell().setRedraw(false);
            MenuItem[] menuItems = storesMenu.getItems();
            for (MenuItem menuItem : menuItems) {
                menuItem.dispose();
            }
        }

        // Refills the drop-down emptied above; init is not called, so every other menu and field
        // stays as it was.
        buildStoresMenu();

        MainFrame.getShell().setRedraw(true);

        // Only the frame redraw is queued; the menu contents have already been replaced when this
        // method returns.
        SwtThread.asyncExec(new Runnable() {
            @Override
            public void run() {
                MainFrame.getInstance().redraw();
            }
        });
    }

    @CallbackTarget
    public void handleSettingsReload() {
        // Waits on the SWT thread only to call reinit, which queues the rebuild again with
        // asyncExec, so the menu is rebuilt after this method returns.
        SwtThread.syncExec(new Runnable() {
            public void run() {
                reinit();
            }
        });
    }

    public void setEnabled(boolean isEnabled) {
        // Changes only top-level titles and their drop-downs; nested items keep their own enabled
        // state.
        for (MenuItem menuItem : getMenuBar().getItems()) {
            if (menuItem.getMenu() != null)
                menuItem.getMenu().setEnabled(isEnabled);
            menuItem.setEnabled(isEnabled);
        }
        // Re-enabling runs refresh so capability items return to their computed states.
        if (isEnabled)
            refresh();
    }

    private void togglePrintAuto() {
        // SWT flips a CHECK item's selection before sending the Selection event, so getSelection
        // is already the new state; checked stores dontAutoPrint as false.
        Preferences.getInstance().setDontAutoPrint(!printAuto.getSelection());
    }

    /**
     * Each rebuild replaces the returned item, so a reference held across reinit ends up pointing
     * at a disposed widget.
     */
    public MenuItem getReadyCloudUploadOrdersMenuItem() {
        return readyCloudUploadOrdersMenuItem;
    }
}
