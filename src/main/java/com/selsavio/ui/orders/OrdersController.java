/*
 * Drives the orders table page: it builds the SWT view lazily on the first getView call, binds a
 * BufferedOrderTableModel to the table, and wires toolbar buttons, mouse, menu and drag-and-drop
 * listeners plus NotificationCenter observers. Table row indices are turned into order primary
 * keys through model.getRowId, and most actions start from that list of selected keys. The can*
 * methods read the shared OrderSelectionState and the current page, and their results enable the
 * toolbar buttons and popup menu items. The do* methods hand work to handlers, peers and
 * background tasks, which then request a model reload. A selection survives a reload through
 * selectOnNextReload and lastSelected, and selection changes are broadcast to other network nodes
 * so that their tables can be colored.
 */
package com.selsavio.ui.orders;

import com.selsavio.base.Application;
import com.selsavio.base.ErrorMessageDialogExceptionHandler;
import com.selsavio.base.MainFrame;
import com.selsavio.base.Rs;
import com.selsavio.base.SwtThread;
import com.selsavio.base.WindowManager;
import com.selsavio.controllers.IEnableArchive;
import com.selsavio.controllers.IEnableDelete;
import com.selsavio.controllers.IEnableDontShipOrder;
import com.selsavio.controllers.IEnableExportPdf;
import com.selsavio.controllers.IEnablePrint;
import com.selsavio.controllers.IEnableSelectNextOrder;
import com.selsavio.controllers.IEnableSelectPreviousOrder;
import com.selsavio.controllers.IEnableShipOrder;
import com.selsavio.controllers.IEnableUnarchive;
import com.selsavio.controllers.IEnableViewOptions;
import com.selsavio.controllers.IEnableVoid;
import com.selsavio.controllers.ViewController;
import com.selsavio.cordage.automation.Rule;
import com.selsavio.cordage.base.Task;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.cordage.data.OrderFileImporter;
import com.selsavio.cordage.data.OrderImporter;
import com.selsavio.cordage.notificationcenter.Notification;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.orders.OrderItem;
import com.selsavio.cordage.plugins.Plugin;
import com.selsavio.cordage.plugins.automation.AutomationManager;
import com.selsavio.cordage.plugins.automation.AutomationRule;
import com.selsavio.cordage.plugins.automation.AutomationRuleManager;
import com.selsavio.cordage.plugins.automation.OrderAction;
import com.selsavio.cordage.util.CallbackTarget;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.DoneMethod;
import com.selsavio.data.BatchImportTask;
import com.selsavio.data.BufferedOrderTableModel;
import com.selsavio.data.OrderBuffer;
import com.selsavio.data.OrderTableColumn;
import com.selsavio.data.OrdersTransfer;
import com.selsavio.importing.ImportExportModule;
import com.selsavio.model.OrderPeer;
import com.selsavio.network.NetworkManager;
import com.selsavio.network.NetworkNode;
import com.selsavio.network.NetworkNotification;
import com.selsavio.orders.CombineOrdersTask;
import com.selsavio.orders.CreateReturnTask;
import com.selsavio.orders.OrderRef;
import com.selsavio.orders.OrderRelationService;
import com.selsavio.orders.OrderSearchSet;
import com.selsavio.orders.OrderService;
import com.selsavio.orders.SearchDescription;
import com.selsavio.orders.SearchSet;
import com.selsavio.plugins.PluginManager;
import com.selsavio.plugins.automation.AutomationRulesList;
import com.selsavio.plugins.scripting.automation.SmartSearch;
import com.selsavio.plugins.scripting.automation.SmartSearchManager;
import com.selsavio.printing.PrintHandler;
import com.selsavio.shipping.ShipHandler;
import com.selsavio.tracking.TrackMultiCarrierOrdersTask;
import com.selsavio.ui.Colors;
import com.selsavio.ui.FilterableViewController;
import com.selsavio.ui.Images;
import com.selsavio.ui.OrderStatusBarController;
import com.selsavio.ui.PageComposite;
import com.selsavio.ui.createorder.CreateOrderController;
import com.selsavio.ui.express1optin.Express1Optin;
import com.selsavio.ui.importdialog.ImportDialogController;
import com.selsavio.ui.messageconsole.CoreLinkHandler;
import com.selsavio.ui.messageconsole.LinkHandler;
import com.selsavio.ui.messageconsole.MessageConsole;
import com.selsavio.ui.printdialog.PrintDialogController;
import com.selsavio.util.SUtility;
import com.selsavio.util.gui.SGuiUtil;
import com.selsavio.util.gui.SSashForm;
import com.selsavio.util.gui.SStandardDialog;
import com.selsavio.util.gui.SwtAbstractTableModelBoltOn;
import com.selsavio.util.gui.SwtAbstractTmViewOptionsController;
import com.selsavio.util.gui.task.TaskProgressDialog;
import com.selsavio.voiding.OrdersVoidTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;

/**
 * Normally used as a single shared instance through getInstance. The IEnable* interfaces expose
 * can/do pairs, which the application's menus and toolbars poll and invoke. It also supplies
 * search sets to OrderSearchController and takes view filter strings through setViewFilter.
 */
public class OrdersController extends ViewController implements
        IEnableArchive,
        IEnableSelectNextOrder,
        IEnableSelectPreviousOrder,
        IEnableViewOptions,
        IEnableShipOrder,
        IEnableDontShipOrder,
        IEnablePrint,
        IEnableExportPdf,
        OrderSearchController.SearchSetProvider,
        IEnableDelete,
        IEnableVoid,
        IEnableUnarchive,
        FilterableViewController {
	
    /**
     * The general logger reports SWT errors from refreshUi, and the "trace" logger records the
     * archive-completion flow and the number of shipped orders found.
     */
    private static Logger log = Logger.getLogger(OrdersController.class);
    private static Logger trace = Logger.getLogger("trace");

    /**
     * Posted as a network notification whose object is this node's sorted array of selected order
     * keys; when another node posts it, handleOrdersSelected colors this table's rows by node.
     */
    public static final String OrderTableSelectionDidChangeNotification = "OrderTableSelectionDidChangeNotification";
    /**
     * Posted by handleOrderDidChange when an order's lock node id changes; other nodes react in
     * handleNetworkSoftLockChanged by recoloring their tables.
     */
    private static final String OrderNetworkSoftLockDidChangeNotification = "OrderNetworkSoftLockDidChangeNotification";

    /**
     * Taken from the OrderBuffer singleton in both constructors; it resolves keys to orders and
     * supplies the shipped and archived id sets.
     */
    private final OrderBuffer buffer;

    /**
     * Stays null until getView is first called; many can* methods test it first so they return
     * false before the UI exists.
     */
    @Nullable
    private OrdersComposite view = null;
    /**
     * Created in initializeView; canShowViewOptions returns false while it is still null.
     */
    private SwtAbstractTmViewOptionsController viewOptions;

    /**
     * Maps table rows to order keys and is also the lock that guards selectOnNextReload whenever
     * it is read or changed.
     */
    @NotNull
    private final BufferedOrderTableModel model;

    /**
     * Filled with exactly ten inspectors by initializeView, each one built with its list index as
     * its id.
     */
    public final ArrayList<OrderInspector> inspectors = new ArrayList<OrderInspector>();
    /**
     * Holds the inspectors that were visible when hideInspectors ran, so that revealInspectors can
     * bring back just those ones.
     */
    private final transient ArrayList<OrderInspector> hiddenInspectors = new ArrayList<OrderInspector>();
	
    // Fields for staying consistent during a reload
    private final transient ArrayList<Long> selectOnNextReload = new ArrayList<Long>();
    /**
     * The sorted keys that doSelectionChanged saw last; it detects real changes and is applied
     * again after a reload when no explicit reselection is pending.
     */
    private long[] lastSelected = null;
	
    /**
     * Owns the options panel beside the table; handleShutdown disposes it and sets it to null on
     * the SWT thread.
     */
    private OrderOptionsController orderOptionsController;
    /**
     * Created lazily by getInstance or replaced through setInstance.
     */
    private static OrdersController instance;
    /**
     * Holds the toolbar and table part of the view; it is null until initializeView runs, and
     * refreshUi checks it before touching the buttons.
     */
    public OrderToolsAndTableComposite toolView;
    /**
     * Stays null until initializeView creates it; getFinalSearchSet returns the base search set
     * until then.
     */
    private OrderSearchController searchController;

    /**
     * Counts nested pushRedrawStop calls; redraw is switched off on the first push and back on
     * when the count returns to zero.
     */
    private int redrawStop = 0;
    /**
     * Holds the result of the last updateEditableFlag call for the current selection;
     * isSelectedOrdersEditable returns it.
     */
    private boolean editable = true;

    /**
     * Cached answers from _cacheSelectNextPrevious; a change notification is posted only when a
     * value flips.
     */
    protected boolean canSelectNextOrder;
    protected boolean canSelectPreviousOrder;
    /**
     * These two sets form a cache of order keys known to be editable or not editable, kept current
     * by handleOrderDidChange and filled by updateEditableFlag.
     */
    private final HashSet<Long> editableOrder;
    private final HashSet<Long> uneditableOrder;
    private final AtomicInteger updateOverrideCounters = new AtomicInteger(0);

    /**
     * Chooses the base search set in getBaseSearchSet; the value can be a fixed keyword or
     * "smartsearch:" followed by a saved search name.
     */
    private String viewFilter = "unarchived";

    /**
     * Builds the instance on first use under the class lock; the private constructor also
     * registers it with WindowManager.
     */
    public static OrdersController getInstance() {
        if (instance == null) {
            synchronized (OrdersController.class) {
                if (instance == null) {
                    instance = new OrdersController();
                }
            }
        }
        return instance;
    }

    /**
     * Replaces the shared instance, for example with one built through the package-level
     * constructor.
     */
    public static void setInstance(OrdersController newInstance) {
        instance = newInstance;
    }

    /**
     * searchController is still null here, so getFinalSearchSet gives the model the base search
     * set for the default "unarchived" filter.
     */
    private OrdersController() {
        super("com.selsavio.ui.orders.OrdersController");
        buffer = OrderBuffer.getInstance();
        model = new BufferedOrderTableModel(
                buffer,
                getFinalSearchSet(),
                BufferedOrderTableModel.ALL_AVAILABLE_COLUMNS);
        editableOrder = new HashSet<Long>();
        uneditableOrder = new HashSet<Long>();
        canSelectNextOrder = false;
        canSelectPreviousOrder = false;
        WindowManager.getInstance().addController(this);
    }

    /**
     * Uses the given model, or builds a default one when it is null; unlike the private
     * constructor it does not register with WindowManager.
     */
    OrdersController(
            String text,
            BufferedOrderTableModel model) {
        super(text);
        buffer = OrderBuffer.getInstance();

        if (model == null) {
            model = new BufferedOrderTableModel(
                    buffer,
                    getFinalSearchSet(),
                    BufferedOrderTableModel.ALL_AVAILABLE_COLUMNS);
        }

        this.model = model;

        editableOrder = new HashSet<Long>();
        uneditableOrder = new HashSet<Long>();
    }

    /**
     * Builds the view only once; later calls return the same composite and ignore the parent they
     * are passed.
     */
    public Composite getView(Composite parent) {
        if (view == null) {
            initializeView(parent);
        }
        return view;
    }

    /**
     * The types of lines drawn in the orders table to outline a relation between linked orders.
     */
    public enum LinkedOrdersOutline {
        /**
         * PARENT draws a small circle with a line going down, CHILD draws an elbow from the top to
         * the right, and CHILDCHILD draws the elbow and also carries the vertical line on to the
         * row below.
         */
        PARENT,
        CHILD,
        CHILDCHILD
    }

    /**
     * Gives the gray used for the connecting lines and circles that the paint listener draws.
     */
    public static Color getConnectingLinesColor() {
        return Colors.getInstance().colorWithHexString("#999");
    }

    /**
     * Determines how a row is outlined as part of a group of linked orders.
     * <p/>A parent: the order in the next row has a parent relation pointing to this order.
     * <p/>A child: the order in the row before it is its parent, or the order in the row before
     * it has the same parent and is outlined itself.
     *
     * @param model the model containing the orders
     * @param rowIndex the row in the model which should be checked
     * @return the enum that is the outline, or null for no outline to be drawn
     */
    private LinkedOrdersOutline getModelRowOutline(@NotNull BufferedOrderTableModel model,
                                                   int rowIndex) {
        // A row index outside the model makes getRowId throw, and that is treated as "no outline"
        // instead of an error.
        long trueid;
        try {
            trueid = model.getRowId(rowIndex);
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
        // A key that the buffer can no longer resolve also means no outline is drawn.
        Order order = OrderBuffer.getInstance().getOrderByPK(trueid);
        if (order == null) {
            return null;
        }

        boolean relationOutlineParent = false;
        boolean relationOutlineChild = false;
        boolean relationOutlineChildHasChild = false;
        Order nextOrder;
        try {
            // The neighbor rows are read the same way, so the first row has no previous order and
            // the last row has no next order.
            nextOrder = OrderBuffer.getInstance().getOrderByPK(model.getRowId(rowIndex + 1));
        } catch (ArrayIndexOutOfBoundsException e) { // there is no next row so this is the last
            nextOrder = null;
        }
        Order prevOrder;
        try {
            prevOrder = OrderBuffer.getInstance().getOrderByPK(model.getRowId(rowIndex - 1));
        } catch (ArrayIndexOutOfBoundsException e) { // there is no previous row so this is the first
            prevOrder = null;
        }

        // check for parent first
        relationOutlineParent = nextOrder != null &&
                nextOrder.getParentRelation() != null &&
                OrderRelationService.getEffectiveFromUniqueId(nextOrder.getParentRelation()).
                        equals(order.getUniqueId().toString());

        // check if the parent of the current order is the order above it
        boolean previousOrderIsParentOfCurrentOrder =
                order.getParentRelation() != null &&
                prevOrder != null &&
                OrderRelationService.getEffectiveFromUniqueId(order.getParentRelation()).
                        equals(prevOrder.getUniqueId().toString());

        // check if the order above has a parent relation to the same parent as this order
        boolean previousOrderHasSameParentAsCurrentOrder =
                order.getParentRelation() != null &&
                prevOrder != null &&
                prevOrder.getParentRelation() != null &&
                OrderRelationService.getEffectiveFromUniqueId(order.getParentRelation()).
                        equals(OrderRelationService.
                                getEffectiveFromUniqueId(prevOrder.getParentRelation()));

        // now check for this order being a child
        relationOutlineChild = previousOrderIsParentOfCurrentOrder ||
                                (previousOrderHasSameParentAsCurrentOrder &&
                                        getModelRowOutline(model, rowIndex - 1) != null);
        // The sibling test recurses upward through rows that share a parent. For rows P, A, B,
        // where A and B both have parent P, row B finds A as its sibling, and A gets CHILD because
        // P is directly above it, so B is a child as well. The recursion stops at the first row
        // with no outline.
        if (relationOutlineChild) {
            // The next row can only carry the line on down if it has a parent relation at all.
            boolean nextOrderIsAChild = nextOrder != null &&
                                         nextOrder.getParentRelation() != null;
           // extend the line to be drawn down to accept the child's child
            boolean nextOrderIsSibling = nextOrderIsAChild;
            // Starts as false and is only computed when the next order is a child.
            boolean nextOrderDirectDescendant = false;

            if (nextOrderIsAChild) {
                // If the next order is a sibling or a direct child of this one, the vertical line
                // has to reach the bottom edge of this row, which gives CHILDCHILD.
                nextOrderIsSibling = OrderService.hasSameParentAs(nextOrder, order);
                nextOrderDirectDescendant = OrderService.isChildOf(nextOrder, order);
            }

            if (nextOrderIsSibling || nextOrderDirectDescendant) {
                relationOutlineChildHasChild = true;
            }
        }

        // The child test wins over the parent test, so a row that is both a child and a parent is
        // drawn as CHILD or CHILDCHILD and never as PARENT.
        if (relationOutlineChild) {
            return relationOutlineChildHasChild ?
                    LinkedOrdersOutline.CHILDCHILD :
                    LinkedOrdersOutline.CHILD;
        } else if (relationOutlineParent) {
            return LinkedOrdersOutline.PARENT;
        } else {
            return null;
        }
    }

	private void initializeView(Composite parent) {
        // The composite creates the table and the options panel; toolView is cached because nearly
        // every method below works with its table.
        view = new OrdersComposite(parent, SWT.NONE);
        toolView = view.orderToolsAndTableComposite;

        // The model calls this hook before each reload; the reload-finished callback further down
        // is the one that restores the selection.
        model.setBeforeReloadCallback(new Runnable() {
            @Override
            public void run() {
                handleBeforeReload();
            }
        });
        // Binds the model to the SWT table; the deletion and reload callbacks set on it below
        // connect table events back to this controller.
        SwtAbstractTableModelBoltOn tmbo =
                new SwtAbstractTableModelBoltOn("Orders Controller 0 Table", toolView.table, model, false);

        // Paints over each cell: a return badge on returned orders and linked-order lines in the
        // order-issues column.
        Listener paintListener = new Listener()
        {
            @Override
            public void handleEvent(Event e)
            {
                TableItem item = (TableItem)e.item;
                // The table index is used as the model row; rows the model does not hold are not
                // decorated.
                int rowIndex = toolView.table.indexOf(item);

                long trueid;
                try {
                    trueid = model.getRowId(rowIndex);
                } catch (ArrayIndexOutOfBoundsException ex) {
                    return;
                }

                final Order order = OrderBuffer.getInstance().getOrderByPK(trueid);
                Image badge = null;

                // When the first model column is ORDER_ISSUES it works as an icon column, so the
                // badge moves to column 1 and outlines are drawn only in column 0. For example,
                // with that column shown, e.index 1 gets the badge; without it, e.index 0 does.
                boolean isOrderIssuesColumnEnabled = OrderTableColumn.ORDER_ISSUES.getColumnValue().equals(model.getColumn(0));
                boolean isOrderIssuesColumn = isOrderIssuesColumnEnabled && e.index == 0;

                int firstNonIconColumn = isOrderIssuesColumnEnabled ? 1 : 0;
                if (e.index == firstNonIconColumn && order != null && order.isReturn().booleanValue(false)) {
                    badge = Images.imageWithName("/com/selsavio/images/icons/return-badge.png");
                }

                // The outline is computed only for the issues cell, because getModelRowOutline can
                // recurse up through several rows.
                final LinkedOrdersOutline outline = isOrderIssuesColumn ?
                        getModelRowOutline(model, rowIndex) :
                        null;

                switch (e.type) {
                    case SWT.PaintItem:
                        {
                            int iconWidth = 16;
                            int columnWidth = toolView.table.getColumn(e.index).getWidth();

                            if (badge != null) {
                                // Sets the badge 3 pixels in from the right edge of the cell and
                                // centers it vertically; a 16-pixel badge in a 20-pixel row is
                                // drawn at e.y + 2.
                                e.gc.drawImage(
                                        badge,
                                        e.x + columnWidth - badge.getBounds().width - 3,
                                        e.y + (e.height - badge.getBounds().height) / 2);
                            }

                            if (LinkedOrdersOutline.PARENT.equals(outline)) {
                                // The line sits half a row height in from the cell's right edge.
                                // With e.height 18 and a column width of 40, left is e.x + 31, the
                                // circle of radius 3 is centered at e.y + 9, and the line runs
                                // from e.y + 12 down to e.y + 18.
                                int lineSize = e.height / 2;
                                int radius = 3;
                                int left = e.x + columnWidth - lineSize;
                                int top = e.y;

                                e.gc.setForeground(getConnectingLinesColor());
                                e.gc.setLineWidth(1);
                                e.gc.drawOval(left - radius, top + e.height/2 - radius, radius*2, radius*2); // a "parent" circle
                                e.gc.drawLine(left, top + e.height/2 + radius, left, top + e.height); // a line from the circle down
                            }

                            if (LinkedOrdersOutline.CHILD.equals(outline) ||
                                LinkedOrdersOutline.CHILDCHILD.equals(outline)) {
                                // The horizontal part ends at left + lineSize, which is the right
                                // edge of the cell; the extra CHILDCHILD segment meets the
                                // vertical line of the row below.
                                int lineSize = e.height / 2;

                                int left = e.x + columnWidth - lineSize;
                                int top = e.y;

                                e.gc.setForeground(getConnectingLinesColor());
                                e.gc.setLineWidth(1);
                                e.gc.drawLine(left, top, left, top + e.height/2);
                                e.gc.drawLine(left, top + e.height/2, left + lineSize, top + e.height/2);
                                if (LinkedOrdersOutline.CHILDCHILD.equals(outline)) {
                                    e.gc.drawLine(left, top + e.height/2, left, top + e.height);
                                }
                            }
                        }
                        break;
                }
            }
        };
        toolView.table.addListener(SWT.PaintItem, paintListener);

        // Deleting through the table goes through doDeleteClicked, which asks for confirmation
        // before anything is removed.
        tmbo.setDeletionCallback(new Runnable() {

            @Override
            public void run() {
                doDeleteClicked();
            }
        });
        // After each reload handleTableReload selects the rows again, using the pending keys or
        // the last selection.
        tmbo.setOnReloadCallback(new Runnable() {

            @Override
            public void run() {
                handleTableReload();
            }
        });

        // The popup menu starts empty, and handlePopupShow rebuilds its items each time it opens
        // so they match the current selection.
        Menu menu = new Menu(toolView.getShell(), SWT.POP_UP);
        toolView.table.setMenu(menu);
        menu.addListener(SWT.Show, new Listener() {
            @Override public void handleEvent(Event e) {
                handlePopupShow(e);
            }
        });

        // Observers are registered by method name; the handlers below are marked with
        // @CallbackTarget so NotificationCenter can call them.
        NotificationCenter.defaultCenter().addObserver(
                this, "handleOrdersSelected", OrderTableSelectionDidChangeNotification, null);
        // Soft-lock and color notifications both lead to the table rows being recolored by node.
        NotificationCenter.defaultCenter().addObserver(
                this,
                "handleNetworkSoftLockChanged",
                OrderNetworkSoftLockDidChangeNotification,
                null);
        NotificationCenter.defaultCenter().addObserver(
                this,
                "handleColorManagerUpdate",
                "NetworkNodeColorDidChangeNotification",
                null);

        // Each toolbar button only forwards to a do* method, and those methods check their own
        // can* preconditions first.
        toolView.toolItemImport.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
                doImportClicked();
            }
        });
        toolView.toolItemNewOrder.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
                doNewOrderClicked();
            }
        });
        toolView.toolItemShipIt.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
                doShipOrder();
            }
        });
        toolView.toolItemStopShip.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
                doDontShipOrder();
            }
        });
        toolView.toolItemArchive.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
                doArchiveOrder();
            }
        });
        toolView.toolItemTrack.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
                handleTrack();
            }
        });

        toolView.toolItemVoid.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
                doVoidOrder();
            }
        });

        // Clicks and keyboard moves in the table go through doSelectionChanged, which only acts
        // when the sorted set of selected keys has changed.
        toolView.table.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
                doSelectionChanged();
            }
        });

        // A double-click brings back hidden inspectors or opens a new one, through
        // handleTableDoubleClicked.
        toolView.table.addListener(SWT.MouseDoubleClick, new Listener() {

            @Override
            public void handleEvent(Event e) {
                handleTableDoubleClicked();
            }
        });

        // Files dragged from the desktop are accepted as copies; DragEnter forces DROP_COPY, and
        // Drop passes the file names to handleFileDrop.
        FileTransfer fTransfer = FileTransfer.getInstance();
        Transfer[] transfers = {fTransfer};
        DropTarget target = new DropTarget(toolView.table, DND.DROP_COPY | DND.DROP_DEFAULT);
        target.setTransfer(transfers);
        target.addListener(DND.DragSetData, new Listener() {
            public void handleEvent(Event event) {
                handleDragEvent(event);
            }
        });
        target.addListener(DND.DragEnter, new Listener() {
            public void handleEvent(Event event) {
                handleFileDrag(event);
            }
        });
        target.addListener(DND.Drop, new Listener() {
            public void handleEvent(Event event) {
                handleFileDrop(event);
            }
        });
        // The search field is cleared before OrderSearchController is attached to it.
        toolView.getSearchText().setText("");

        // Once this is set, getFinalSearchSet returns the controller's combined search set instead
        // of only the view filter's.
        searchController = new OrderSearchController(
                toolView.getSearchText(),
                toolView.getSaveSearchButton(),
                model,
                this,
                toolView.table);

        // Only changes to the COLUMN_MEMORY preference have an effect; see handlePreferenceChange.
        NotificationCenter.defaultCenter().addObserver(
                this,
                "handlePreferenceChange",
                "PreferenceDidChangeNotification",
                null);

        NotificationCenter.defaultCenter().addObserver(
                this,
                "handleOrderDidChange",
                "OrderDidChangeNotification",
                null);
        // At shutdown the options controller is disposed and every observer this controller
        // registered is removed.
        NotificationCenter.defaultCenter().addObserver(
                this,
                "handleShutdown",
                "ProgramWillTerminateNotification",
                null);
        toolView.pack();
        // Built here because it needs the model; doShowViewOptions depends on this field.
        viewOptions = new SwtAbstractTmViewOptionsController(model);

        // Creates ten inspectors, each parented to the main shell and registered with
        // WindowManager; openNewInspector shows an error once all of them are visible.
        inspectors.clear();
        for (int id = 0; id < 10; id++) {
            OrderInspector inspector = new OrderInspector(this, id);
            inspector.setParent(MainFrame.getShell());
            WindowManager.getInstance().addController(inspector);
            inspectors.add(inspector);
        }

        // A double-click in the box and item tree opens an inspector link for the chosen box or
        // item.
        orderOptionsController = new OrderOptionsController(view.orderOptionsComposite);
        orderOptionsController.getBoxItemTreeViewer().getTree().
                addListener(SWT.MouseDoubleClick, new Listener() {
                    @Override public void handleEvent(Event e) {
                        handleOrderBoxTreeDoubleClick();
                    }
                });

        // Sets the enabled state of the toolbar buttons for the current, still empty, selection.
        refreshUi();
        setView(toolView);

        // These Can*DidChange notifications come, for example, from handlePageChange, and they
        // bring the toolbar enabled states up to date.
        NotificationCenter.defaultCenter().addObserver(
                this,
                "refreshUi",
                "CanShipOrderDidChangeNotification",
                null);
        NotificationCenter.defaultCenter().addObserver(
                this,
                "refreshUi",
                "CanDontShipOrderDidChangeNotification",
                null);
        NotificationCenter.defaultCenter().addObserver(
                this,
                "refreshUi",
                "CanVoidOrderDidChangeNotification",
                null);
        NotificationCenter.defaultCenter().addObserver(
                this,
                "refreshUi",
                "CanArchiveOrderDidChangeNotification",
                null);
        NotificationCenter.defaultCenter().addObserver(
                this,
                "handleLastImportOrdersDidChange",
                "LastImportOrdersListDidChangeNotification",
                null);
        NotificationCenter.defaultCenter().addObserver(
                this,
                "handlePageChange",
                "PageDidChangeNotification",
                null);

        // Makes the table a drag source for selected orders as well as a file drop target.
        addDragAndDrop();

        // Sets the next and previous flags from the table's current selection before any user
        // interaction.
        _cacheSelectNextPrevious();
        // When other nodes receive this, handleColorManagerUpdate makes each of them post its
        // current selection again, so this node can color rows selected elsewhere.
        NotificationCenter.defaultCenter().postNetworkNotification("NetworkNodeColorDidChangeNotification", null);
    }

    /**
     * Dragging rows carries OrderRef values built from the keys in OrderSelectionState through the
     * OrdersTransfer type, for example onto other views.
     */
    private void addDragAndDrop()
    {
        Table dragSourceControl = view.orderToolsAndTableComposite.table;
        DragSource dragSource = new DragSource(dragSourceControl, DND.DROP_MOVE);
        dragSource.setTransfer(new Transfer[] { OrdersTransfer.getInstance() });

        dragSource.addDragListener(new DragSourceListener()
        {
            // A drag with no selected orders is refused by setting doit to false.
            public void dragStart(DragSourceEvent event)
            {
                // Any selection begins a drag
                if (OrderSelectionState.getInstance().getSelectedOrderPKs().length < 1)
                    event.doit = false;
            }

            public void dragSetData(DragSourceEvent event)
            {
                // Provide the data of the requested type.
                event.data = OrderRef.fromTrueids(
                        OrderSelectionState.getInstance().getSelectedOrderPKs());
            }

            public void dragFinished(DragSourceEvent event)
            {
            }
        });
    }

    /**
     * The notification object tells whether the import was automatic; only a manual import
     * switches the UI to the last-import orders page.
     */
    @CallbackTarget public void handleLastImportOrdersDidChange(Notification notification) {
        Boolean isAutomatic = (Boolean) notification.getObject();
        if(isAutomatic == false)
            PageComposite.setPageView(PageComposite.Page.LAST_IMPORT_ORDERS);
    }

    /**
     * The dispose call runs on the SWT thread and waits there, and the observers are removed only
     * after it has finished.
     */
    @CallbackTarget public void handleShutdown() {
        SwtThread.syncExec(new Runnable() {
            @Override public void run() {
                freeOrderOptionsController();
            }
        });
        NotificationCenter.defaultCenter().removeObserver(this);
    }

    /**
     * Setting the field to null stops the controller from being disposed twice.
     */
    private void freeOrderOptionsController() {
        if (orderOptionsController != null) {
            orderOptionsController.dispose();
            orderOptionsController = null;
        }
    }

    /**
     * The local node's own lock changes are ignored here; only remote ones trigger a recolor.
     */
    @CallbackTarget public void handleNetworkSoftLockChanged(Notification notification) {
        if (notification.isLocal())
            return;
        model.refreshTableColoring();
    }

    /**
     * A local color change only recolors the table. A remote one makes this node post its
     * non-empty selection again so that the peer can color its rows.
     */
    @CallbackTarget public void handleColorManagerUpdate(Notification notification) {
        if (notification.isLocal()) {
            model.refreshTableColoring();
        } else {
            long[] selectedIds = getSelectedOrderPKs();
            if (selectedIds.length > 0) {
                NotificationCenter.defaultCenter().postNetworkNotification(
                        OrdersController.OrderTableSelectionDidChangeNotification,
                        selectedIds);
            }
        }
    }

    /**
     * Reacts only to network notifications from other nodes; their object is the sending node's
     * array of selected keys, which the model records against that node id.
     */
    @CallbackTarget public void handleOrdersSelected(Notification notification) {
        if (!(notification instanceof NetworkNotification))
            return;

        NetworkNode sourceNode = ((NetworkNotification) notification).getNetworkSource();
        if (sourceNode.isThisNode())
            return;

        assert notification.getObject() != null;
        model.updateOrderToNodeMapping(
                sourceNode.getId(),
                (long[]) notification.getObject());
        model.refreshTableColoring();
    }

    /**
     * Can be called from any thread because the work is queued with asyncExec; if the view has
     * been disposed by the time it runs, nothing happens.
     */
    @CallbackTarget public void refreshUi() {
        SwtThread.asyncExec(new Runnable() {
            @Override public void run() {
                if (toolView == null || toolView.isDisposed()) {
                    return;
                }
                try {
                    toolView.toolItemArchive.setEnabled(canArchiveOrder());
                    toolView.toolItemVoid.setEnabled(canVoidOrder());
                    toolView.toolItemShipIt.setEnabled(canShipOrder());
                    toolView.toolItemStopShip.setEnabled(canDontShipOrder());
                } catch (SWTException ex) {
                    log.error(ex.getMessage(), ex);
                }
            }
        });
    }

    /**
     * Does nothing until the view exists, and does nothing after it has been disposed.
     */
    @Override public void resetViewBounds() {
        if (view == null || view.isDisposed()) {
            return;
        }
        view.resetWeights();
    }

    /**
     * Posts all five capability notifications; four of them have refreshUi as their observer here,
     * so the toolbar follows the new page.
     */
    @CallbackTarget public void handlePageChange() {
        NotificationCenter nc = NotificationCenter.defaultCenter();
        nc.postNotification("CanShipOrderDidChangeNotification", this);
        nc.postNotification("CanDontShipOrderDidChangeNotification", this);
        nc.postNotification("CanVoidOrderDidChangeNotification", this);
        nc.postNotification("CanUnarchiveOrderDidChangeNotification", this);
        nc.postNotification("CanArchiveOrderDidChangeNotification", this);
    }

    /**
     * view is tested before toolView, because toolView is only set when the view is built.
     */
    @Override public boolean canArchiveOrder() {
        return this.view != null
                && this.toolView.table != null
                && PageComposite.getPage().isPageWithOrdersTable()
                && OrderSelectionState.getInstance().canArchive;
    }

    @Override public boolean canUnarchiveOrder() {
        return this.view != null
                && this.toolView.table != null
                && PageComposite.getPage().isPageWithOrdersTable()
                && OrderSelectionState.getInstance().canUnarchive;
    }

    private void handleBeforeReload() {
    }

    /**
     * Runs under the model lock. Keys queued during the reload take priority and are used only
     * once; if none are queued, lastSelected is applied again. For example, keys {5, 9} queued
     * while reloading become the new selection and the queue is emptied.
     */
    private void handleTableReload() {
        synchronized (model) {
            if (selectOnNextReload.size() == 0) {
                if (lastSelected == null) {
                    return;
                }
                setSelectedOrders(
                        lastSelected,
                        true);
                return;
            }

            // Retain the selection between reloads.
            long[] newSelection = CoreUtil.toLong(selectOnNextReload);
            selectOnNextReload.clear();
            setSelectedOrders(
                    newSelection,
                    true);
        }
    }

    /**
     * Does nothing after the "No orders were selected" error; otherwise tracking for all selected
     * orders runs synchronously on the calling thread.
     */
    private void handleTrack() {
        final long[] orderIds = getSelectedOrderPKsOrError();
        if (orderIds == null) {
            return;
        }

        new TrackMultiCarrierOrdersTask(orderIds).run();
    }

    /**
     * With no selection the menu is not shown. Otherwise the old items are disposed and the whole
     * menu is rebuilt each time so that the enabled states are current.
     */
    private void handlePopupShow(Event e) {
        final long[] ids = getSelectedOrderPKs();
        if (ids.length == 0) {
            e.doit = false;
            return;
        }

        boolean selectedMoreThanOne = ids.length > 1;

        Menu menu = (Menu) e.widget;
        for (MenuItem menuItem : menu.getItems()) {
            menuItem.dispose();
        }
        SGuiUtil.addMenuItem(menu, "Ship", canShipOrder(), false, new SelectionAdapter() {
            @Override public void widgetSelected(SelectionEvent e) {
                doShipOrder();
            }
        });
        SGuiUtil.addMenuItem(menu, "Void", canVoidOrder(), false, new SelectionAdapter() {
            @Override public void widgetSelected(SelectionEvent e) {
                doVoidOrder();
            }
        });
        // ids is not empty at this point, so Print is always enabled.
        boolean canPrintOrders = ids.length > 0;
        SGuiUtil.addMenuItem(menu, "Print...", canPrintOrders, true, new SelectionAdapter() {
            @Override public void widgetSelected(SelectionEvent e) {
                 PrintDialogController.open(ids);
            }
        });

        // Both return items are always enabled; doCreateReturn works only from the first selected
        // order.
        SGuiUtil.addMenuItem(menu, "Create Return", true, false, new SelectionAdapter() {
            @Override public void widgetSelected(SelectionEvent e) {
                doCreateReturn(false);
            }
        });

        SGuiUtil.addMenuItem(menu, "Create Email Return", true, false, new SelectionAdapter() {
            @Override public void widgetSelected(SelectionEvent e) {
                doCreateReturn(true);
            }
        });

        // The cascade item is enabled only when two or more orders are selected; its submenu shows
        // a placeholder until it is filled on first display.
        final MenuItem combineOrders =
                SGuiUtil.addMenuItem(menu, SWT.CASCADE, "Combine Orders To", selectedMoreThanOne, false, new SelectionAdapter() {});
        if (combineOrders.isEnabled()) {
            Menu combineOrdersMenu = new Menu(combineOrders);
            combineOrdersMenu.addListener(SWT.Show, new Listener() {
                @Override public void handleEvent(Event event) {
                    refreshCombineOrdersMenu((Menu)event.widget, ids);
                }
            });
            combineOrders.setMenu(combineOrdersMenu);
            SGuiUtil.addMenuItem(combineOrdersMenu, "No orders to combine to.", false, false, new SelectionAdapter() {});
        }

        // Rules come sorted by when they were last used. The count is checked after each item is
        // added, so at most 21 rule items appear.
        AutomationRulesList rules = AutomationRuleManager.getInstance().getRulesSortedByLastUsedDate();
        if (rules.size() > 0) {
            new MenuItem(menu, SWT.SEPARATOR);
            int count = 0;
            for (Rule rule_ : rules) {
                // Rules from the manager are cast to AutomationRule to reach their order-menu
                // name.
                final AutomationRule rule = (AutomationRule) rule_;
                String menuName = rule.getOrderMenuName();
                MenuItem menuItem = new MenuItem(menu, SWT.PUSH);
                menuItem.setText(menuName);
                menuItem.setEnabled(hasOrdersSelected());
                menuItem.addSelectionListener(new SelectionAdapter() {
                    @Override public void widgetSelected(SelectionEvent e) {
                        AutomationRuleManager.getInstance().executeRule(ids, rule);
                    }
                });

                // Only display the most recently used rules here.
                if (++count > 20) {
                    break;
                }
            }
        }

        // Actions without a menu name are skipped. Each item is enabled only if at least one
        // selected order passes the action's filter, and the keys that pass are fixed at the time
        // the menu is shown.
        List<OrderAction> orderActions = AutomationManager.getInstance().getOrderActions();
        if (orderActions.size() > 0) {
            new MenuItem(menu, SWT.SEPARATOR);
            for (final OrderAction action : orderActions) {
                String menuName = action.getOrderMenuName();
                if (menuName == null) {
                    continue;
                }

                MenuItem menuItem = new MenuItem(menu, SWT.PUSH);
                menuItem.setText(menuName);
                final long[] active = getValidActionIndexes(ids, action);
                menuItem.setEnabled(active.length > 0);
                menuItem.addSelectionListener(new SelectionAdapter() {
                    @Override public void widgetSelected(SelectionEvent e) {
                        action.perform(active);
                    }
                });
            }
        }
    }

    /**
     * Lists one entry per selected order; the entry that is chosen becomes the master order passed
     * to doCombineOrders.
     */
    private void refreshCombineOrdersMenu(Menu menu, final long[] selectedOrderIds) {
        for (MenuItem menuItem : menu.getItems()) {
            menuItem.dispose();
        }

        for (final long trueid : selectedOrderIds) {
            Order o = OrderBuffer.getInstance().getOrderByPK(trueid);

            SGuiUtil.addMenuItem(menu, o.toString(), true, false, new SelectionAdapter() {
                @Override public void widgetSelected(SelectionEvent e) {
                    doCombineOrders(o.getTrueIdLong());
                }
            });
        }
    }

    /**
     * Returns an empty array when the action cannot run, every id when it has no search set, and
     * otherwise only the ids that match the set. The time spent is logged through multiTock.
     */
    protected long[] getValidActionIndexes(long[] ids, OrderAction action) {
        long t = System.currentTimeMillis();
        long[] active = new long[0];
        if (action.canPerform()) {
            active = ids;
            SearchSet ss = (SearchSet)action.getCanPerformSearchSet();
            if (ss != null) {
                active = OrderBuffer.getInstance().filterOrders(ids, ss);
            }
        }
        CoreUtil.multiTock(t,
                "getValidActionIndexes " + action);
        return active;
    }

    /**
     * Clears the list after showing the inspectors, so a second call does nothing.
     */
    public void revealInspectors() {
        for (OrderInspector inspector : hiddenInspectors) {
            inspector.setVisible(true);
        }
        hiddenInspectors.clear();
    }

    /**
     * Records only the inspectors that were visible, then hides all of them.
     */
    public void hideInspectors() {
        for (OrderInspector inspector : inspectors) {
            if (inspector.isVisible()) {
                hiddenInspectors.add(inspector);
            }
            inspector.setVisible(false);
        }
    }

    /**
     * The preference key is compared by identity; only column memory changes lead to a resize,
     * which is queued on the SWT thread.
     */
    @CallbackTarget
    public void handlePreferenceChange(@NotNull Notification notification) {
        Object object = notification.getObject();
        if (object == RegistryKey.COLUMN_MEMORY) {
        SwtThread.asyncExec(new Runnable() {
            @Override
            public void run() {
                    handleResize();
            }
        });
        }
    }

    /**
     * Gives search providers only the view filter's set, without the text typed into the search
     * field.
     */
    @Override public OrderSearchSet getSearchSet() {
        return getBaseSearchSet();
    }

    /**
     * Uses the search controller's set once it exists and otherwise the plain view filter.
     */
    public OrderSearchSet getFinalSearchSet() {
        return searchController != null
                ? searchController.getSearchSet()
                : getBaseSearchSet();
    }

    /**
     * Each keyword adds its own criteria. A null filter matches nothing, and an unknown keyword
     * produces a description with no criteria added. "smartsearch:Rush" looks up the saved search
     * "Rush" and matches nothing if no such search exists.
     */
    private OrderSearchSet getBaseSearchSet() {
        SearchDescription sd = new SearchDescription();

        if (viewFilter == null) {
            return sd.none().buildSearchSet();
        }

        if ("shipped".equals(viewFilter)) {
            sd.shipped();
        }

        if ("unshipped".equals(viewFilter)) {
            sd.unshipped().notOnHold();
        }

        if ("unarchived".equals(viewFilter)) {
            sd.unarchived();
        }

        if ("archived".equals(viewFilter)) {
            sd.archived();
        }

        if ("incomplete".equals(viewFilter)) {
            sd.unshipped().incomplete();
        }

        if ("notIncomplete".equals(viewFilter)) {
            sd.unshipped().notIncomplete();
        }

        if ("onHold".equals(viewFilter)) {
            sd.unshipped().onHold();
        }

        // "todays" and "yesterdays" compare import dates with the current time and also limit the
        // result to unshipped orders.
        if ("todays".equals(viewFilter)) {
            sd.withImportDate(new DateTime()).unshipped();
        }

        if ("yesterdays".equals(viewFilter)) {
            sd.withImportDate(new DateTime().minusDays(1)).unshipped();
        }

        // "lastImport" restricts the set to the keys of the most recent import, and "locked" to
        // orders locked by this node.
        if ("lastImport".equals(viewFilter)) {
            sd.withLastImport(Rs.getInstance().getLastImportOrderTrueIds());
        }

        if ("locked".equals(viewFilter)) {
            sd.withLockNodeId(NetworkManager.getNodeId());
        }

        if (viewFilter.startsWith("smartsearch:")) {
            // Only the text between the first and second colon is used as the name.
            String name = viewFilter.split(":")[1];
            SmartSearch ss = SmartSearchManager.getInstance().getSmartSearch(name);

            return ss != null ? ss.buildSearchSet() : sd.none().buildSearchSet();
        }

        return sd.buildSearchSet();
    }

    /**
     * Hidden inspectors are shown again first; if any inspector is then visible, every visible one
     * gets focus, and otherwise a new one is opened.
     */
    private void handleTableDoubleClicked() {
        revealInspectors();
        if (getInspectorsVisible() > 0) {
            for (OrderInspector inspector : inspectors) {
                if (inspector.isVisible())
                    inspector.focus();
            }
        } else {
            openNewInspector(true);
        }
    }

    /**
     * Works only when exactly one order is selected. Box links are 1-based, so visible box number
     * 0 becomes "Box 1", and item links use the item's index within the order.
     */
    private void handleOrderBoxTreeDoubleClick() {
        final long[] selectedOrderPKs = getSelectedOrderPKs();
        if (selectedOrderPKs.length != 1)
            return;

        final Object selected = ((IStructuredSelection) orderOptionsController.
                getBoxItemTreeViewer().getSelection()).getFirstElement();

        String link = null;
        if (selected instanceof OrderBox) {
            OrderBox box = (OrderBox) selected;
            link = CoreLinkHandler.getInspectLink(
                    box.getOrder(),
                    "Boxes/name:Box " + (box.getVisibleBoxNumber() + 1));
        } else if (selected instanceof OrderItem) {
            OrderItem item = (OrderItem) selected;
            link = CoreLinkHandler.getInspectLink(
                    item.getBox().getOrder(),
                    String.format(
                            "Items/nature:Order.items[%d]",
                            item.getIndexInTheOrder()));
        }

        if (link != null) {
            new LinkHandler().handleLink(link);
        }
    }

    /**
     * Also requires the controller to be active and the current page to show the orders table.
     */
    @Override public boolean canShowViewOptions() {
        return viewOptions != null
                && isActive()
                && PageComposite.getPage().isPageWithOrdersTable();
    }

    @Override public void doShowViewOptions() {
        viewOptions.setVisible(true);
    }

    /**
     * Reads the selection on the SWT thread and waits for it. The keys follow the table's
     * selection order, rows outside the model are skipped, and a missing or disposed view gives an
     * empty array.
     */
    public long[] getSelectedOrderPKs() {
        final ArrayList<Long> ids = new ArrayList<Long>();
        SwtThread.syncExec(new Runnable() {
            @Override public void run() {
                    if (view == null || view.isDisposed()) {
                        return;
                    }
                    if (toolView.table == null || toolView.table.isDisposed())
                        return;

                    int[] selections = toolView.table.getSelectionIndices();
                    if (selections.length == 0)
                        return;

                    for (int selection : selections) {
                        try {
                            ids.add(model.getRowId(selection));
                        } catch (ArrayIndexOutOfBoundsException e) {
                        }
                    }
            }
        });
        return CoreUtil.toLong( ids );
    }

    /**
     * Returns the keys of every row the model currently holds, not only the selected ones.
     */
    public long[] getVisibleOrderPKs() {
        return model.getRowIds();
    }

    /**
     * Shows an error dialog and returns null when nothing is selected, so callers have to check
     * for null.
     */
    private long[] getSelectedOrderPKsOrError() {
        final long[] ids = getSelectedOrderPKs();
        if (ids.length == 0) {
            Application.getSharedApplication().
                    displayErrorDialog("No orders were selected.", false);
            return null;
        }
        return ids;
    }


    /**
     * Shipped orders that are still unarchived; these are the candidates for archiving.
     */
    public long[] getShippedOrdersID() {
        return buffer.getOrderIds(OrderBuffer.SEARCH_SET_SHIPPED_UNARCHIVED);
    }

    public long[] getAllShippedOrdersID() {
        return buffer.getOrderIds(OrderBuffer.SEARCH_SET_SHIPPED);
    }

    public long[] getArchiveOrdersID() {
        return buffer.getOrderIds(OrderBuffer.SEARCH_SET_ALL_ORDERS_ARCHIVED);
    }

    private void handleNewInspector() {
        openNewInspector(true);
    }


    /**
     * Steps in order: drop the orders that are already archived, let handleUnshippedOrder confirm
     * or filter out unshipped ones, then archive with handleArchiveDone as the completion
     * callback.
     */
    @Override public void doArchiveOrder() {
        long[] ids = getSelectedOrderPKsOrError();
        if (ids == null) {
            return;
        }

        long[] archivedId = getArchiveOrdersID();
        ids = SUtility.applySetTheory( ids, archivedId, SUtility.SET_FIRST_MINUS_INTERSECTION);
        if (ids == null || ids.length == 0) {
            return;
        }

        ArrayList<Object> vals = new ArrayList<Object>();
        if (!handleUnshippedOrder(ids, vals)) {
            return;
        }
        int cnt = vals.size();
        ids = new long[cnt];
        for (int i = 0; i < cnt; i++) {
            ids[i] = (Long) vals.get(i);
        }

        OrderPeer.archive(buffer, ids, new Runnable() {
            @Override public void run() {
                handleArchiveDone();
            }
        });
    }

    /**
     * Fills vals and returns true when archiving should go on. With ids {1, 2, 3} and only 2
     * shipped: YES adds all three, NO adds only 2, and CANCEL, or NO with no shipped ids, returns
     * false. If no selected order is unshipped, no dialog is shown.
     */
    private boolean handleUnshippedOrder(long[] ids, ArrayList<Object> vals) {
        long[] allshippedIds = getShippedOrdersID();
        long[] selectedshippedIds = SUtility.applySetTheory( ids, allshippedIds,
                SUtility.SET_INTERSECTION);

        long[] unshippedIds = SUtility.applySetTheory( ids, allshippedIds,
                SUtility.SET_FIRST_MINUS_INTERSECTION);
        int cnt = unshippedIds.length;
        if (cnt == 0) {
            for (long id : ids) {
                vals.add(id);
            }
            return true;
        }
        SStandardDialog dialog = new SStandardDialog(
                "Archive Alert", "" + cnt
                + " order(s) have not been shipped yet. Are you sure you want to archive them?",
                SStandardDialog.Icon.QUESTION, SStandardDialog.Options.YES_NO_CANCEL, true);
        dialog.open();
        int opt = dialog.getReturnValue();
        if (opt == SWT.CANCEL) {
            return false;
        } else if (opt == SWT.NO) {
            cnt = selectedshippedIds.length;
            if (cnt == 0) {
                return false;
            }
            for (int i = 0; i < cnt; i++) {
                vals.add(selectedshippedIds[i]);
            }
            return true;
        } else if (opt == SWT.YES) {
            for (long id : ids) {
                vals.add(id);
            }
            return true;
        }
        return false;
    }

    /**
     * Archives every shipped, unarchived order, whether it is selected or not.
     */
    @Override public void doArchiveShippedOrders() {
        long[] ids = getShippedOrdersID();
        if (ids == null || ids.length == 0) {
            Application.getSharedApplication().
                    displayErrorDialog("No shipped orders were present.", false);
            return;
        }
        OrderPeer.archive(buffer, ids, new Runnable() {
            @Override public void run() {
                handleArchiveDone();
            }
        });
    }

    /**
     * Clears the selection on the SWT thread. The reload is skipped while the archived filter is
     * shown, because newly archived orders still belong in that view.
     */
    public void handleArchiveDone() {
        trace.info("OrdersController#handleArchiveDone called");
        SwtThread.syncExec(new Runnable() {
            @Override public void run() {
                trace.info("OrdersController#handleArchiveDone clearing selection");
                setSelectedOrders(new long[0], false);
                if (!"archived".equals(viewFilter)) {
                    trace.info("OrdersController#handleArchiveDone requesting model reload");
                    model.setReloadNeeded();
                }
            }
        });
    }

    /**
     * These completion callbacks only mark the model for reload; the table refreshes itself
     * afterwards.
     */
    public void handleOnHoldDone() {
        model.setReloadNeeded();
    }

    public void handleReleaseHoldDone() {
        model.setReloadNeeded();
    }

    public void handleUnarchiveDone() {
        model.setReloadNeeded();
    }

	public void handleSoftLockDone() {
		model.setReloadNeeded();
	}

	public void handleUploadDone() {
		model.setReloadNeeded();
	}

    /**
     * Only selected orders that are archived are unarchived; if none of them are, an error is
     * shown.
     */
    @Override public void doUnarchiveOrder() {
        long[] ids = getSelectedOrderPKsOrError();
        if (ids == null) {
            return;
        }
        ids = SUtility.applySetTheory( ids, getArchiveOrdersID(), SUtility.SET_INTERSECTION);
        if (ids.length == 0) {
            Application.getSharedApplication().
                    displayErrorDialog("No archived orders were present.", false);
            return;
        }
        OrderPeer.unarchive(buffer, ids, new Runnable() {
            @Override public void run() {
                handleUnarchiveDone();
            }
        });
    }
    
    /**
     * Empty or null id arrays are ignored; otherwise the hold is applied through OrderPeer and the
     * model reloads when it is done.
     */
    public void doOnHoldOrders(long[] ids) {
        if (ids == null || ids.length == 0) {
            return;
        }

        OrderPeer.putOnHold(buffer, ids, new Runnable() {
            @Override
            public void run() {
                handleOnHoldDone();
            }
        });
    }
    
    public void doReleaseHoldOnOrders(long[] ids) {
        if (ids == null || ids.length == 0) {
            return;
        }

        OrderPeer.releaseHold(buffer, ids, new Runnable() {
            @Override
            public void run() {
                handleReleaseHoldDone();
            }
        });
    }
    
    @Override public void doUnarchiveArchivedOrders() {
    }

    /**
     * Hidden inspectors are shown again first, then the first inspector that is not visible is
     * shown.
     */
    public void openNewInspector(boolean focus) {
        revealInspectors();
        for (OrderInspector inspector : inspectors) {
            if (!inspector.isVisible()) {
                inspector.setVisible(true);
                return;
            }
        }
        Application.getSharedApplication().
                displayErrorDialog("Maximum number of inspectors reached.", false);
    }


    @Override public boolean canDontShipOrder() {
        return this.view != null
                && PageComposite.getPage().isPageWithOrdersTable()
                && OrderSelectionState.getInstance().canDontShip;
    }

    /**
     * Does nothing unless canDontShipOrder allows it; the selected keys go to
     * ShipHandler.stopShip.
     */
    @Override public void doDontShipOrder() {
        if (!canDontShipOrder()) {
            return;
        }

        final long ids[] = getSelectedOrderPKsOrError();
        ShipHandler.stopShip(ids);
    }

    @Override public boolean canShipOrder() {
        return this.view != null
               && PageComposite.getPage().isPageWithOrdersTable()
               && OrderSelectionState.getInstance().canShip;
    }

    /**
     * Gives the table focus and resets the Express1 opt-in flag, then queues the shipment on the
     * display thread so that the button event can finish first.
     */
    @Override public void doShipOrder() {
        if (!canShipOrder())
            return;
        final long ids[] = getSelectedOrderPKsOrError();
        if (ids == null)
            return;
        toolView.table.forceFocus();
        Express1Optin.getInstance().setShownForShipment(false);
        SwtThread.getDisplay().asyncExec(new Runnable() {
            @Override public void run()
            {
                ShipHandler.setToShip(ids);
            }
        });
    }
   
    /**
     * Needs only a non-empty selection in OrderSelectionState, not a capability flag.
     */
    public boolean canUploadOrder() {
        return this.view != null
               && PageComposite.getPage().isPageWithOrdersTable()
               && OrderSelectionState.getInstance().getSelectedOrderPKs().length > 0;
    }

    /**
     * The cloud upload is queued on the display thread, and handleUploadDone reloads the model
     * when it completes.
     */
    public void doUploadOrder() {
        if (!canUploadOrder())
            return;
        final long ids[] = getSelectedOrderPKsOrError();
        if (ids == null)
            return;
        toolView.table.forceFocus();
        SwtThread.getDisplay().asyncExec(new Runnable() {
            @Override public void run()
            {
                OrderPeer.forceOrdersReadyCloudUpload(OrderBuffer.getInstance(), ids, new Runnable() {
                    @Override
                    public void run()
					{
						handleUploadDone();
					}
				});
            }
        });
	}


    @Override public boolean canPrint() {
        return this.view != null
                && PageComposite.getPage().isPageWithOrdersTable()
                && OrderSelectionState.getInstance().canPrint;
    }

    @Override public void doPrint() {
        if (!canPrint())
            return;

        long[] ids = getSelectedOrderPKsOrError();
        if (ids == null)
            return;

        PrintDialogController.open(ids);
    }


    /**
     * PDF export is allowed exactly when printing is.
     */
    @Override public boolean canExportPdf() {
        return canPrint();
    }

    @Override public void doExportPdf() {
        if (!canExportPdf())
            return;

        long[] ids = getSelectedOrderPKsOrError();
        if (ids == null)
            return;

        PrintHandler.exportOrderPdfs(ids);
    }

    public void doImportClicked() {
        ImportDialogController dlg = new ImportDialogController();
        dlg.setVisible(true);
    }
    
    private void doNewOrderClicked() {
        CreateOrderController.getInstance().setVisible(true);
        CreateOrderController.getInstance().setShellActive();
    }

    /**
     * OrderDeletedThread asks the user for confirmation before it deletes the orders.
     */
    private void doDeleteClicked() {
        long[] ids = getSelectedOrderPKsOrError();
        if (ids == null) {
            return;
        }
        OrderDeletedThread deletedThread = new OrderDeletedThread(this, model, ids);
        deletedThread.runWithConfirmation();
    }


    /**
     * Replaces any keys already pending, under the model lock, so that the next reload selects
     * these orders.
     */
    public void setOrdersToSelectOnLoad(long[] longs) {
        synchronized (model) {
            selectOnNextReload.clear();
            selectOnNextReload.addAll(CoreUtil.toLong(longs));
        }
    }

    /**
     * While the model is reloading and evenIfReloading is false, the keys are added to the pending
     * list. Otherwise the caller's array is sorted in place and each row's key is found by binary
     * search. For example, keys {9, 5} become {5, 9}, and rows whose keys match are selected.
     */
    public void setSelectedOrders(long[] selectionIds,
            boolean evenIfReloading) {
        // If a shutdown is in progress, return immediately.
        if (Application.inShutDownState()) {
            return;
        }

        if (!evenIfReloading) {
            synchronized (model) {
                if (model.isReloading()) {
                    // Apply the selection once the current reload has finished.
                    selectOnNextReload.addAll(CoreUtil.toLong(selectionIds));
                    return;
                }
            }
        }

        Arrays.sort(selectionIds);
        final ArrayList<Integer> selectIndices = new ArrayList<Integer>();
        for (int i = 0; i < model.getRowCount(); i++) {
            if (Arrays.binarySearch(selectionIds, model.getRowId(i)) > -1) {
                selectIndices.add(i);
            }
        }

        final int[] selectIndicesInt = SUtility.toInt(selectIndices);
        SwtThread.syncExec(new Runnable() {
            @Override
            public void run() {
                if (Application.inShutDownState()) {
                    return;
                }
                // Redraw is switched off around the change to avoid flicker. doSelectionChanged is
                // called directly because SWT does not fire selection events when the selection is
                // set by code.
                toolView.table.setRedraw(false);
                toolView.table.setSelection(selectIndicesInt);
                doSelectionChanged();
                toolView.table.setRedraw(true);
            }
        });
    }

    /**
     * Does nothing while the controller is not visible. The shared selection state, editability,
     * toolbar and network broadcast are updated only when the sorted set of keys changes.
     */
    public void doSelectionChanged() {
        if (!this.isVisible())
            return;

        _cacheSelectNextPrevious();

        long[] newSelected = getSelectedOrderPKs();
        Arrays.sort(newSelected);
        if (lastSelected == null || !Arrays.equals(lastSelected, newSelected)) {
            OrderSelectionState.getInstance().setSelectedOrders(newSelected);
            updateEditableFlag(newSelected);
            refreshUi();
            NotificationCenter.defaultCenter().postNetworkNotification(
                    OrdersController.OrderTableSelectionDidChangeNotification,
                    newSelected);
        }
        lastSelected = newSelected;
    }
	
	/**
	 * Must run on the SWT thread because it reads the table; notifications go out only when a flag
	 * changes.
	 */
	protected void _cacheSelectNextPrevious() {
		int[] selections = toolView.table.getSelectionIndices();
		boolean newCanSelectNextOrder =
				_canSelectNextOrder(selections, toolView.table.getItemCount());
		if (newCanSelectNextOrder != canSelectNextOrder) {
			canSelectNextOrder = newCanSelectNextOrder;
			NotificationCenter.defaultCenter().postNotification(
					"CanSelectNextOrderDidChangeNotification",
					this);
		}
		boolean newCanSelectPreviousOrder = _canSelectPreviousOrder(selections);
		if (newCanSelectPreviousOrder != canSelectPreviousOrder) {
			canSelectPreviousOrder = newCanSelectPreviousOrder;
			NotificationCenter.defaultCenter().postNotification(
					"CanSelectPreviousOrderDidChangeNotification",
					this);
		}
	}

	@Override public boolean canSelectPreviousOrder() {
		return isVisible() && PageComposite.getPage().isPageWithOrdersTable() && canSelectPreviousOrder;
	}

	/**
	 * False when nothing is selected or the topmost selected row is row 0; for selections {3, 4}
	 * the result is true.
	 */
	protected boolean _canSelectPreviousOrder(int[] selections) {
		return selections.length > 0 && selections[0] != 0;
	}

	/**
	 * Replaces any multi-row selection with the single row just above the first selected row.
	 */
	@Override public void doSelectPreviousOrder() {
		if (!canSelectPreviousOrder())
			return;
		toolView.table.setSelection(toolView.table.getSelectionIndices()[0] - 1);
		doSelectionChanged();
	}


	@Override public boolean canSelectNextOrder() {
		return isVisible() && PageComposite.getPage().isPageWithOrdersTable() && canSelectNextOrder;
	}

    /**
     * False when nothing is selected or the last selected index is the final row; with 10 items, a
     * selection of {2, 9} gives false.
     */
    protected boolean _canSelectNextOrder(int[] selections, int itemCount) {
        return selections.length > 0 && selections[selections.length - 1] != itemCount - 1;
    }

	@Override public void doSelectNextOrder() {
		if (!canSelectNextOrder())
			return;
		int[] selections = toolView.table.getSelectionIndices();
		// Selects the single row just below the last selected row.
		toolView.table.setSelection(selections[selections.length - 1] + 1);
		doSelectionChanged();
	}

	/**
	 * Only acts when the view exists and the current page shows the orders table.
	 */
	public void setSearchTextFocus() {
		if (view == null) {
			return;
		}
        if (!PageComposite.getPage().isPageWithOrdersTable()) {
            return;
        }
        toolView.getSearchText().setFocus();
    }


    public void clearSearchText() {
        if (view == null)
            return;
        if (!PageComposite.getPage().isPageWithOrdersTable())
            return;
        toolView.getSearchText().setText("");
    }

    /**
     * Counts visible inspectors, while getInspectorsHidden counts those hidden by hideInspectors.
     */
    public int getInspectorsVisible() {
        int c = 0;
        for (OrderInspector inspector : inspectors)  {
            if (inspector.isVisible())
                c++;
        }
        return c;
    }
	
    public int getInspectorsHidden()  {
        return hiddenInspectors.size();
    }
	
    public int getSelectionCount()  {
        return toolView.table.getSelectionCount();
    }

    /**
     * Checks through the shared instance, so it reads that instance's table and not necessarily
     * this object's.
     */
    public boolean hasOrdersSelected() {
        return getInstance().getSelectionCount() > 0;
    }

    public Table getTable() {
        return toolView.table;
    }

    public BufferedOrderTableModel getModel() {
        return model;
    }

    public OrderOptionsController getOrderOptionsController() {
        return orderOptionsController;
    }

    /**
     * Selects the order, then offers the path to the options panel, then to each inspector in list
     * order. If none accepts it, the first inspector switches to the root section's view type and
     * tries again.
     */
    public void activateEditor(long trueid, String inspectorPath) {
        setSelectedOrders(new long[] { trueid }, false);
        if (getInstance().getOrderOptionsController().activateEdit(inspectorPath))
            return;

        OrderInspector firstInspector = null;

        for (OrderInspector inspector : inspectors) {
            if (firstInspector == null)
                firstInspector = inspector;

            if (inspector.tryToActivateEditor(inspectorPath))
                return;
        }

        if (firstInspector != null) {
            // The root section is the head of the inspector path, as split by
            // LinkHandler.headAndTail.
            String rootSection = LinkHandler.headAndTail(inspectorPath)[0];
            if (firstInspector.canEnableViewType(rootSection)) {
                if (!firstInspector.isVisible())
                    firstInspector.setVisible(true);

                firstInspector.activateViewType(rootSection);
            }

            firstInspector.tryToActivateEditor(inspectorPath);
        }
    }

	/**
	 * "importgroup" links select the import group whose index is the link's tail. Links whose tail
	 * is "issues" select the order whose key is the head, open the issues tab and bring the main
	 * window to the front.
	 */
	public void handleLink(String link){
		if (link == null)
			return;
		String [] headAndTail = LinkHandler.headAndTail(link);
		if (link.startsWith("importgroup")) {
			int groupIndex = Integer.parseInt(headAndTail[1]);
			setSelectedOrders(Rs.getInstance().getImportGroups().get(groupIndex), false);

		} else if ("issues".equals(headAndTail[1])) {
			try {
				setSelectedOrders(new long[] { Long.parseLong(headAndTail[0]) }, false);
				orderOptionsController.openIssuesTab();
				MainFrame.getInstance().setShellActive();
			} catch (NumberFormatException e) {
			}
		}
	}

    /**
     * Needs the view, the table, a page that shows the orders table and the delete flag from the
     * selection state.
     */
    @Override public boolean canDeleteOrder() {
        return this.view != null && toolView.table != null
                && PageComposite.getPage().isPageWithOrdersTable()
                && OrderSelectionState.getInstance().canDelete;
    }

    @Override public void doDeleteOrder() {
        if (!canDeleteOrder()) return;
        doDeleteClicked();
    }

    @Override public boolean canVoidOrder() {
        return this.view != null && toolView.table != null
                && PageComposite.getPage().isPageWithOrdersTable()
                && OrderSelectionState.getInstance().canVoid;
    }

    /**
     * Starts the void task in the background with a progress dialog.
     */
    @Override public void doVoidOrder() {
        if (!canVoidOrder())
            return;

        OrdersVoidTask ordersVoidTask = new OrdersVoidTask();
        TaskProgressDialog.execute(ordersVoidTask.asBackgroundTask());
    }

    /**
     * Create a return from the first selected order.
     */
    public void doCreateReturn(boolean emailReturn) {
        // Only the first selected key is used; nothing happens when nothing is selected. The new
        // return is selected once the task completes.
        long[] ids = getSelectedOrderPKs();
        if (ids.length < 1)
            return;

        final Task<Order> createReturnTask = new CreateReturnTask(ids[0], emailReturn);
        createReturnTask.done = new DoneMethod() {
            @Override public void done() {
                selectOrderFromTask(createReturnTask);
            }
        };
        TaskProgressDialog.execute(createReturnTask.asBackgroundTask());
    }

    /**
     * Needs at least two selected orders. masterId is passed to CombineOrdersTask together with
     * all the selected keys, and the resulting order is selected when it is done.
     */
    public void doCombineOrders(long masterId) {
        final long[] ids = getSelectedOrderPKs();
        if (ids.length < 2) {
            SStandardDialog.displayMessageDialog("Select at least two orders to combine.", false);
            return;
        }

        final Task<Order> t = new CombineOrdersTask(ids, masterId);
        t.done = new DoneMethod() {
            @Override
            public void done() {
                selectOrderFromTask(t);
            }
        };
        TaskProgressDialog.execute(
                t.asBackgroundTask(), true, new ErrorMessageDialogExceptionHandler("Combine Orders Error\n"));
    }

    /**
     * A null result, from a task that produced no order, leaves the selection as it is; otherwise
     * the order is selected later on the SWT thread.
     */
    public void selectOrderFromTask(Task<Order> orderTask) {
        final Order order = orderTask.getResult();
        if (order != null) {
            SwtThread.asyncExec(new Runnable() {
                @Override public void run() {
                    setSelectedOrders(new long[] { order.getTrueIdLong() }, false);
                }
            });
        }
    }

    /**
     * @return the primary keys of the selected orders that have been shipped.
     */
    public long[] getSelectedShippedOrderPKs() {
        // Returns an empty array instead of null in each empty case, and intersects the selection
        // with every shipped order, archived ones included.
        final long[] orderIds = getSelectedOrderPKs();
        if (orderIds == null || orderIds.length == 0) {
            return new long[0];
        }
        final long[] allShippedIds = getAllShippedOrdersID();
        if (allShippedIds == null || allShippedIds.length == 0) {
            return new long[0];
        }

        trace.info("Found " + allShippedIds.length + " shipped orders.");

        long t = System.currentTimeMillis();
        long[] ret = SUtility.applySetTheory(orderIds, allShippedIds, SUtility.SET_INTERSECTION);
        CoreUtil.multiTock(t, "applySetTheory");
        if (ret == null) {
            return new long[0];
        }
        return ret;
    }

    /**
     * Synchronize this with pop.
     */
    public synchronized void pushRedrawStop(Composite frame) {
        if (redrawStop == 0 && frame != null) {
            frame.redraw();
            frame.update();
            OrderStatusBarController statusBar = MainFrame.getStatusBar();
            if (statusBar != null) {
                statusBar.updateView();
            }
            frame.setRedraw(false);
        }
        redrawStop++;
    }

    /**
     * Synchronize this with push.
     */
    public synchronized void popRedrawStop(Composite frame) {
        // Each pop has to match an earlier push; redraw comes back and the frame is repainted when
        // the count drops to zero.
        redrawStop--;
        if (redrawStop == 0 && frame != null) {
            frame.setRedraw(true);
            frame.redraw();
            frame.update();
            OrderStatusBarController statusBar = MainFrame.getStatusBar();
            if (statusBar != null) {
                statusBar.updateView();
            }
        }
    }

    /**
     * Moves a key between the two cache sets only if it is already in one of them, then recomputes
     * editability for the current selection. A changed lock node id is cleared and broadcast to
     * the other nodes.
     */
    @CallbackTarget public void handleOrderDidChange(Notification aNotification) {
        if (Application.inShutDownState())
            return;

        // Maintain a record of which orders are editable so that the editability of the
        // selection can be determined without checking every order again.
        long trueid = (Long) aNotification.getObject();
        Order o = OrderBuffer.getInstance().getOrderByPK(trueid);
        if (o != null && o.isEditableEffective()) {
            if (uneditableOrder.contains(trueid)) {
				uneditableOrder.remove(trueid);
				editableOrder.add(trueid);
			}
		} else {
			if (editableOrder.contains(trueid)) {
				editableOrder.remove(trueid);
				uneditableOrder.add(trueid);
			}
		}
		updateEditableFlag(OrderSelectionState.getInstance().sortedSelectedIds);
		
		if (o != null && o.isLockNodeIdChanged()) {
            o.setLockNodeIdChanged(false);
            NotificationCenter.defaultCenter().postNetworkNotification(
                    OrderNetworkSoftLockDidChangeNotification,
                    null);
        }
	}
	
	/**
	 * More than 200 selected orders are treated as not editable without any checks. Otherwise keys
	 * are checked against the caches, and unknown keys are looked up and cached. For example, {1,
	 * 2} with 2 cached as not editable gives false.
	 */
	private void updateEditableFlag(long[] newSelected) {
        if (newSelected == null) {
            newSelected = new long[0];
        }
        if (newSelected.length <= 200) {
            // Update editability based on any orders not currently flagged as
            // editable or uneditable.
            editable = true;

            for (long id : newSelected) {
                if (!editableOrder.contains(id)) {
                    if (uneditableOrder.contains(id)) {
						// One of these orders is deemed uneditable.
                        editable = false;
                    } else {
						Order o = buffer.getOrderByPK(id);
                        if (o != null && o.isEditableEffective()) {
							editableOrder.add(id);
						} else {
							editable = false;
							uneditableOrder.add(id);
						}
					}
				}
			}
		} else {
			editable = false;
		}

	}

	/**
	 * Reflects the last selection passed to updateEditableFlag.
	 */
	public boolean isSelectedOrdersEditable() {
		return editable;
	}

	/*
	 * Redraw the hooked sashes so that the forms are correctly redrawn.
	 */
	public void handleResize() {
		// Assumes the table composite's parent is an SSashForm, and repaints each of its hooked
		// sashes.
		ArrayList<Sash> hookedSash = ((SSashForm) toolView.getParent()).getHookedSashes();
		for (Sash sash : hookedSash) {
			sash.redraw();
		}
	}

	/**
	 * Stores the filter string and passes the recomputed search set to the model.
	 */
	@Override public void setViewFilter(String stringLink) {
		viewFilter = stringLink;
		model.setUnsortedSearchSet(getFinalSearchSet());
        if (searchController != null) {
            searchController.setBackgroundTableImage();
        }
    }
    
    /**
     * Any drag that enters the table is marked as a copy.
     */
    private void handleFileDrag(Event event){
        event.detail = DND.DROP_COPY;     
    }
    
    /**
     * The importers are the ones last used for XML and for CSV. A file's type is taken from its
     * last three characters. A missing importer stops the loop for the rest of the files, and each
     * accepted file is imported while this method waits.
     */
    private void handleFileDrop(Event event) {
        if (event.data instanceof String[]) {
            String lastXMLImportType = (String)Preferences.get(RegistryKey.ORDERS_LAST_XML_IMPORT_TYPE);
            OrderFileImporter orderXMLFileImporter = (OrderFileImporter)getOrderImporter(lastXMLImportType);

            String lastCSVImportType = (String)Preferences.get(RegistryKey.ORDERS_LAST_CSV_IMPORT_TYPE);
            OrderFileImporter orderCSVFileImporter = (OrderFileImporter)getOrderImporter(lastCSVImportType);

            String[] fileNames = (String[])event.data;

            for (String file : fileNames) {
                if (CoreUtil.stringMatch(file.substring(file.length()-3), new String[]{"xml", "csv"})) {
                    OrderFileImporter orderFileImporter = orderCSVFileImporter;
                    String mapName = lastCSVImportType + " Map ";

                    if (CoreUtil.stringMatch(file.substring(file.length()-3), new String[] {"xml"})) {
                        orderFileImporter = orderXMLFileImporter;
                        mapName = lastXMLImportType + " Module ";
                    }

                    if (orderFileImporter == null) {
                        MessageConsole.addLineToHeader("Import Error", "Import Error", mapName + "no longer exist.");
                        return;
                    }
                    orderFileImporter.setFilename(file);
                    if (orderFileImporter.startImport(false)) {
                        BatchImportTask task = new BatchImportTask(orderFileImporter, false, null);
                        TaskProgressDialog.executeAndWait(task.asBackgroundTask(), true, null);
                    }
                }
            }
        }
    }
    

    /**
     * Returns the importer of the first module whose parser combo line equals the saved type, or
     * null if no module matches.
     */
    public OrderImporter getOrderImporter(String lastImportType) {
        @SuppressWarnings("unchecked") Iterator<Plugin> pi = PluginManager.importExportModuleIterator();
        while (pi.hasNext()) {
            ImportExportModule iem = (ImportExportModule)pi.next();
            if (iem.hasImporterComboLine()) {
                String line = iem.getParserComboLine();
                if (line.equals(lastImportType)) {
                    return iem.getOrderImporter();
                }
            }
        }
        return null;
    }
    
    private void handleDragEvent(Event event) {
        System.out.println("Was in Drag set Data");
    }

}
