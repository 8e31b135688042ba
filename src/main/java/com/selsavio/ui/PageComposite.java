/*
 * Builds the main content area as a stack of page views, one visible at a time, and switches
 * between them by Page value. The constructor creates every view in a fixed order while reporting
 * progress to the splash window. It then fills the static pages and controllers arrays, whose
 * slots are addressed by Page.pageIndex, and shows the unarchived orders page. setPage swaps the
 * StackLayout's top control, applies an orders view filter and posts PageDidChangeNotification.
 * setPageView runs setPage synchronously on the UI thread, selects the tab inside a TabFolder page
 * and hands filters to filterable controllers. All navigation state is static, and setPage and
 * getPageView rely on the constructor having filled it.
 */
package com.selsavio.ui;

import com.selsavio.base.Rs;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.plugins.reports.ReportManager;
import com.selsavio.plugins.reports.ReportPlugin;
import com.selsavio.plugins.scripting.automation.ui.CreateAutomationRuleShellController;
import com.selsavio.registration.accounts.AccountsViewController;
import com.selsavio.ui.automation.AutomationController;
import com.selsavio.ui.network.NetworkSettingsController;
import com.selsavio.ui.orders.OrdersController;
import com.selsavio.ui.products.ProductController;
import com.selsavio.ui.settings.SettingsComposite;
import com.selsavio.ui.settings.SettingsContainersTabController;
import com.selsavio.ui.settings.SettingsLabelsAndFormsComposite;
import com.selsavio.ui.settings.SettingsShipFromController;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PageComposite extends Composite {
    /**
     * setPage posts this notification with the new current Page as its object. It skips the post
     * when a rules page request was redirected to the orders list.
     */
    @NotNull static public final String PageDidChangeNotification = "PageDidChangeNotification";

    /**
     * This is the slot of the orders view in pages and controllers. setPage routes view filters to
     * OrdersController only for pages in this slot.
     */
    @NotNull static public final int ORDERS_PAGE_INDEX = 0;
    /**
     * This is the last slot. It has a null entry in pages and holds the automation rules
     * controller in controllers, so setPage never makes it the top control.
     */
    @NotNull static public final int RULES_PAGE_INDEX = 17;
    @NotNull private static final Logger log = Logger.getLogger(PageComposite.class);
    /**
     * The constructor sets this before its own setPage call, because the static setPage and
     * setPageView use it to lay out and to reach the display.
     */
    private static PageComposite instance;
    /**
     * The index is Page.pageIndex. Slots 1, 2 and 17 hold null.
     */
    @Nullable private static Composite []pages;
    /**
     * This array runs parallel to pages. A slot is null where no controller is kept for that view.
     */
    @Nullable private static Object []controllers;
    private static StackLayout layout;
    /**
     * This stays null until the first setPage. getPage reports Page.NONE until then.
     */
    private static Page currentPage;

    @Nullable private static Page previousOrderPage;
    @NotNull private final SettingsComposite settingsComposite;

    /**
     * A Page names a navigation target by its slot in pages, the tab to select when that slot is a
     * TabFolder, and an optional filter string. Several constants share slot 0 or 3 and differ
     * only in their filter.
     */
    public static class Page {
        @NotNull static public Page NONE                    = new Page(-1, 0);
        @NotNull static public Page LAST_IMPORT_ORDERS      = new Page(0, 0, "lastImport");
        @NotNull static public Page ALL_UNARCHIVED_ORDERS   = new Page(0, 0, "unarchived");
        @NotNull static public Page MY_LOCKED_ORDERS        = new Page(0, 0, "locked");
        @NotNull static public Page UNSHIPPED_ORDERS        = new Page(0, 0,"unshipped");
        @NotNull static public Page INCOMPLETE_ORDERS       = new Page(0, 0, "incomplete");
        @NotNull static public Page ARCHIVED_ORDERS         = new Page(0, 0, "archived");
        @NotNull static public Page ON_HOLD                 = new Page(0, 0, "onHold");

        @NotNull static public Page ALL_SHIPPING_PRODUCT = new Page(3, 0, "ALL");
        @NotNull static public Page LIGHT_SHIPPING_PRODUCT = new Page(3, 0, "LIGHT");
        @NotNull static public Page HEAVY_SHIPPING_PRODUCT = new Page(3, 0, "HEAVY");
        @NotNull static public Page UNDESCRIBED_SHIPPING_PRODUCT = new Page(3, 0, "UNDESCRIBED");
        @NotNull static public Page MOST_RECENT_SHIPPING_PRODUCT = new Page(3, 0, "MOST_RECENT");

        @NotNull static public Page REPORTS_CARRIER         = new Page(5,  0);

        @NotNull static public Page REPORTS_ORDER           = new Page(10, 0);
        @NotNull static public Page REPORTS_PICK            = new Page(11, 0);
        @NotNull static public Page REPORTS_SHIPMANIFEST    = new Page(12, 0);
        @NotNull static public Page REPORTS_PACKINGSLIP     = new Page(16, 0);

        @NotNull static public Page SETTINGS_OPTIONS        = new Page(6,  0);
        @NotNull static public Page SETTINGS_LABELSANDFORMS = new Page(7,  0);
        @NotNull static public Page SETTINGS_LOGO           = new Page(7,  1);
        @NotNull static public Page SETTINGS_TERMS_CONDITIONS = new Page(7, 2);
        @NotNull static public Page SETTINGS_PACKAGE        = new Page(8,  0);
        @NotNull static public Page SETTINGS_SHIP_FROM_ADDRESS = new Page(9, 0);
        @NotNull static public Page SETTINGS_ACCOUNTS       = new Page(13, 0);
        @NotNull static public Page SETTINGS_NETWORKING     = new Page(14, 0);
        @NotNull static public Page SETTINGS_STORES         = new Page(15, 0);

        // PAGE_TAB_FOLDER_INDEXING
        protected int pageIndex;
        /**
         * setPageView selects this tab when pages[pageIndex] is a TabFolder. For example,
         * SETTINGS_LOGO (7, 1) selects the second tab of the labels and forms folder.
         */
        private final int tabIndex;
        /**
         * This is null for pages without a filter. For slot 0 setPage passes it to
         * OrdersController, and for other slots setPageView passes it to a filterable controller.
         */
        private final String viewFilter;

        public Page(int pageIndex, int tabIndex, String viewFilter) {
            this.pageIndex = pageIndex;
            this.tabIndex  = tabIndex;
            this.viewFilter = viewFilter;
        }

        public Page(int pageIndex, int tabIndex) {
            this(pageIndex, tabIndex, null);
        }

        /**
         * This is true for slot 0 and for slot 17.
         */
        public boolean isPageWithOrdersTable() {
            return isOrdersPage() || isRulesPage();
        }

        public boolean isOrdersPage() {
            return pageIndex == ORDERS_PAGE_INDEX;
        }

        public boolean isRulesPage() {
            return pageIndex == RULES_PAGE_INDEX;
        }

        @Override
        public boolean equals(Object o) {
            // Two pages are equal when slot, tab and filter all match. The filters are compared
            // through DBString wrappers rather than directly.
            if (o instanceof Page) {
                Page another = (Page) o;
                return pageIndex == another.pageIndex && tabIndex == another.tabIndex
                    && DBString.of(viewFilter).equals(DBString.of(another.viewFilter));
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            // viewFilter is left out of the hash, so the orders constants, which are all (0, 0),
            // share hash 0. This stays consistent with equals because equal pages have equal
            // indices. SETTINGS_LOGO (7, 1) hashes to 31 * 1 + 7 = 38.
            int result = tabIndex;
            result = 31 * result + pageIndex;
            return result;
        }
    }

    public PageComposite(Shell shell) {
        super(shell, SWT.NONE);
        // This must be set before the setPage call at the end of the constructor, which calls
        // instance.layout().
        instance = this;

        layout = new StackLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        setLayout(layout);

        // PAGE_TAB_FOLDER_INDEXING
        SplashWindow.setTaskDescription("Initializing UI (Shipping Panel)...");
        Composite     orders = OrdersController.getInstance().getView(this);// 0

        SplashWindow.progress();
        SplashWindow.setTaskDescription("Initializing UI (Products Panel)...");
        Composite    products = ProductController.getInstance().getView(this);// 3

        SplashWindow.progress();

        SplashWindow.setTaskDescription("Initializing UI (Reports Panel)...");
        // Report views are taken by list position. The array below places position 0 in slot 5, 1
        // in slot 10, 2 in slot 16, 3 in slot 11 and 4 in slot 12, so the plugin order decides
        // what each REPORTS_ page shows.
        Composite carrierReport = ReportManager.getReportPlugins().get(0).getReportController().getView(this);

        Composite orderReport = ReportManager.getReportPlugins().get(1).getReportController().getView(this);
        Composite packingSlipReport = ReportManager.getReportPlugins().get(2).getReportController().getView(this);
        Composite pickReport = ReportManager.getReportPlugins().get(3).getReportController().getView(this);
        Composite shipmanifestReport = ReportManager.getReportPlugins().get(4).getReportController().getView(this);

        SplashWindow.progress();

        SplashWindow.setTaskDescription("Initializing UI (Settings Panel)...");

        Composite    automators = AutomationController.getInstance().getView(this);// 4
        settingsComposite = new SettingsComposite(this);// 6
        Composite    settings = settingsComposite.getPage();
        SplashWindow.progress();

        SettingsLabelsAndFormsComposite labelAndForm = new SettingsLabelsAndFormsComposite(this);// 7
        TabFolder    labelAndFormTabs = labelAndForm.getPage();
        SplashWindow.progress();

        Composite    packaging = new SettingsContainersTabController(this).getView(); // 8
        SplashWindow.progress();

        SettingsShipFromController shipFromController = SettingsShipFromController.getInstance();  // 9
        Composite shipFrom = shipFromController.getView(this);
        SplashWindow.progress();

        // The settings composite receives the ship-from controller only after that controller's
        // view exists.
        settingsComposite.setShipFromController(shipFromController);

        // The wrapper's grid layout supplies the margins, and the accounts view fills it through
        // FILL grid data.
        Composite accountsWrapper = createCompositeWithMargins(); // 13
        AccountsViewController accountsController = new AccountsViewController(accountsWrapper, Rs.getInstance().accounts);
        accountsController.getView().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        Composite storesWrapper = createCompositeWithMargins(); // 15
        final AccountsViewController storesController = new AccountsViewController(storesWrapper, Rs.getInstance().stores) ;
        storesController.getView().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        storesController.getView().setViewDescription("Setup your stores accounts.");
        storesController.getView().setViewIcon("/com/selsavio/images/icons/store-24.png");

        NetworkSettingsController networkController = NetworkSettingsController.getInstance();  // 14
        Composite  networkSettings = networkController.getView(this);
        networkSettings.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // The rules controller has no view of its own and is kept only in controllers[17].
        CreateAutomationRuleShellController automationRulesController
                = CreateAutomationRuleShellController.getInstance(); // 17
        SplashWindow.progress();

        // An element's position here is its pageIndex and must match the Page constants. Slots 1
        // and 2 have neither a view nor a controller.
        pages = new Composite[]{orders, null, null, products, automators,
                                carrierReport, settings, labelAndFormTabs, packaging, shipFrom, orderReport, pickReport, shipmanifestReport, accountsWrapper, networkSettings, storesWrapper, packingSlipReport, null, };
        controllers = new Object[] {OrdersController.getInstance(), null, null, ProductController.getInstance(), AutomationController.getInstance(),
                null, null, null, null, null, null, null, null, accountsController, null, storesController, null, automationRulesController};

        // currentPage is still null here, so the ordinary branch of setPage runs. It shows
        // pages[0], applies the "unarchived" filter and posts the change notification.
        setPage(Page.ALL_UNARCHIVED_ORDERS);

        layout(true);
    }

    @NotNull
    public static Object[] getControllers() {
        return controllers;
    }

    @NotNull
    private Composite createCompositeWithMargins() {
        Composite composite = new Composite(this, SWT.NONE);
        GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.marginHeight = 10;
        gridLayout.marginWidth = 10;
        gridLayout.verticalSpacing = 0;
        gridLayout.horizontalSpacing = 0;
        composite.setLayout(gridLayout);
        return composite;
    }

    protected static void setPage(@NotNull Page page) {
        // The old page is captured before it is overwritten, so the rules branch can see where
        // navigation came from.
        final Page previousPage = currentPage;

        currentPage = page;

        boolean refreshOutlineItemsTree = true;
        // For a rules page reached from an orders page, or as the first page, the top control is
        // left alone and the orders view stays visible. From SETTINGS_OPTIONS (slot 6), a rules
        // request becomes ALL_UNARCHIVED_ORDERS instead: pages[0] is shown, "unarchived" is
        // applied and no notification is posted.
        if (!page.isRulesPage()) {
            layout.topControl = pages[currentPage.pageIndex];
        } else if (previousPage != null && !previousPage.isOrdersPage()) {
            // the rules page is reached from the orders page only; otherwise fall back to the unarchived orders
            currentPage = Page.ALL_UNARCHIVED_ORDERS;
            layout.topControl = pages[currentPage.pageIndex];
            refreshOutlineItemsTree = false;
        }

        instance.layout();

        // Only slot 0 filters are applied here. Filters for other slots are handled in
        // setPageView.
        if (currentPage.viewFilter != null && currentPage.pageIndex == PageComposite.ORDERS_PAGE_INDEX) {
            OrdersController.getInstance().setViewFilter(currentPage.viewFilter);
        }

        if (refreshOutlineItemsTree) {
            NotificationCenter.defaultCenter().postNotification(PageDidChangeNotification, currentPage);
        }
    }

    @NotNull
    public static Page getPage() {
        return currentPage != null ? currentPage : Page.NONE;
    }

    /**
     * This returns silently until the constructor has run. The controller comes from the requested
     * page's slot and is looked up before the UI-thread call. syncExec blocks the caller until the
     * runnable has finished.
     */
    public static void setPageView(@NotNull final Page page) {
        if (instance == null) {
            return;
        }

        final Object controller = controllers[page.pageIndex];

        instance.getDisplay().syncExec(new Runnable() {
            @Override
            public void run() {
                // Both indices start at -1, so the log line shows -1 when there was no previous
                // page or when failure came before the index was read.
                int previousPageIndex = -1;
                int pageIndex = -1;
                if (currentPage != null) {
                    previousPageIndex = currentPage.pageIndex;
                }

                try {
                    // PAGE_TAB_FOLDER_INDEXING
                    pageIndex = page.pageIndex;
                    setPage(page);

                    // This uses the requested slot, not currentPage. After a rules request is
                    // redirected it reads pages[17], which is null, so no tab is selected.
                    Composite dc = pages[pageIndex];

                    if (dc instanceof TabFolder) {
                        ((TabFolder) dc).setSelection(page.tabIndex);
                    }

                    // For example, HEAVY_SHIPPING_PRODUCT (slot 3) passes "HEAVY" to the
                    // controller in slot 3 when that controller implements
                    // FilterableViewController.
                    if (page.pageIndex != ORDERS_PAGE_INDEX && page.viewFilter != null && controller != null && controller instanceof FilterableViewController) {
                        FilterableViewController filterable = (FilterableViewController) controller;
                        filterable.setViewFilter(page.viewFilter);
                    }
                } catch (Exception e) {
                    // Any exception from the switch is logged with the source and target slots and
                    // is not rethrown.
                    log.error(String.format("Error on changing tab %d to %d", previousPageIndex, pageIndex), e);
                }
            }
        });
    }

    @NotNull
    public SettingsComposite getSettingsComposite() {
        return settingsComposite;
    }

    @Nullable
    public static Composite getPageView(@NotNull Page page) {
        // This returns null for slots 1, 2 and 17.
        return pages[page.pageIndex];
    }
}
