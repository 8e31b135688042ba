/*
 * Runs a floating inspector window that shows the rows of the currently selected orders in a
 * two-column tree of names and values. It lets the user edit values, drag order items onto boxes,
 * and add or remove boxes. initView builds the shell, wires the listeners and registers
 * notification observers. Those observers post their work to the SWT thread, where _update
 * compares the selection's ids and revision number with the tree input and then either swaps the
 * input or only refreshes. refreshUi recomputes the cached add/remove-box flags and the title.
 * Column widths are derived in handleResize, and the per-id tree state is written back to
 * Preferences on save and on close.
 */
package com.selsavio.ui.orders;

import com.google.common.collect.ImmutableList;
import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.controllers.IEnableAddBox;
import com.selsavio.controllers.IEnableIdentifyAndRemoveBox;
import com.selsavio.controllers.IEnableViewOptions;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.cordage.notificationcenter.Notification;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.orders.OrderItem;
import com.selsavio.cordage.util.CallbackTarget;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.inspector.InspectorRowProvider;
import com.selsavio.cordage.util.inspector.InspectorRowProviderWrapper;
import com.selsavio.cordage.util.inspector.OrderInspectorBoxRow;
import com.selsavio.cordage.util.inspector.OrderInspectorRow;
import com.selsavio.data.OrderBuffer;
import com.selsavio.data.OrderInspectorRows;
import com.selsavio.ui.help.HelpController;
import com.selsavio.ui.messageconsole.LinkHandler;
import com.selsavio.util.Native;
import com.selsavio.util.gui.ElementIndependentTreeViewState;
import com.selsavio.util.gui.SGuiUtil;
import com.selsavio.util.gui.SStandardDialog;
import com.selsavio.util.inspector.DragAndDropBoltOn;
import com.selsavio.util.inspector.Inspector;
import com.selsavio.util.inspector.InspectorViewOptionsController;
import com.selsavio.util.inspector.OrderInspectorRowNameColumnLabelProvider;
import com.selsavio.util.inspector.OrderInspectorRowValueColumnLabelProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.TreeViewerEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * As a DragAndDropFinder it answers getDragItem and getDropTarget for the drag helper. The
 * IEnable* interfaces are served by the can/do method pairs for adding boxes, removing boxes and
 * showing view options.
 */
public class OrderInspector extends Inspector implements
        DragAndDropBoltOn.DragAndDropFinder, IEnableAddBox,
        IEnableIdentifyAndRemoveBox, IEnableViewOptions {

    /**
     * Writes debug and info lines for state creation and for the revision numbers seen by _update
     * and updateInput.
     */
    private final Logger trace = Logger.getLogger("trace");
    /**
     * Null until initView runs and again after destroyView, so the notification callbacks and
     * getTreeViewer check for null or disposal before touching it.
     */
    @Nullable
    private OrderInspectorShell view = null;
    private final OrdersController ordersPanel;
    /**
     * Shared order buffer: orders are looked up by primary key here, and every change goes between
     * getAndLockOrder and releaseOrderLock.
     */
    protected OrderBuffer buffer;
    /**
     * The same id keys this inspector's entry in the INSPECTOR_STATE map, names its model, appears
     * in the window title and offsets its default position.
     */
    private final int id;
    /**
     * Taken from, or created in, the preferences map in initView; saveState memorizes the tree
     * into it and puts it back under the same id.
     */
    private OrderInspectorState inspectorState;
    private InspectorViewOptionsController viewOptions;
    private OrderInspectorRowEditingSupport editingSupport;
    /**
     * Set by updateInput when the selection's batchableRevisionNumber is -1; while it is true the
     * input is an empty array, adding boxes is refused and the unavailable hint is shown.
     */
    private boolean tooManyOrders = false;
    /**
     * Cached answers from _canAddBox and _canRemoveBox, recomputed in refreshUi. Both start true,
     * so the first refresh posts a change notification for each flag that comes out false.
     */
    protected boolean canAddBox = true;
    protected boolean canRemoveBox = true;
    /**
     * Last batchableRevisionNumber applied; an unforced _update with the same ids returns early
     * unless the selection's revision is greater than this.
     */
    private long lastSumRev;

    /**
     * Per-inspector tree view state, stored as a value in the preferences map under this
     * inspector's id so it outlives the window.
     */
    public static class OrderInspectorState implements Serializable {

        private static final long serialVersionUID = 1L;
        private final ElementIndependentTreeViewState treeState = new ElementIndependentTreeViewState();
    }

    /**
     * Only records the controller, the buffer and the id and installs a model named after the id;
     * the window itself is built later in initView.
     */
    public OrderInspector(OrdersController ordersPanel,
                          int inspectorId) {
        super("Order Inspector " + inspectorId);
        this.ordersPanel = ordersPanel;
        buffer = OrderBuffer.getInstance();
        id = inspectorId;
        setModel(new OrderInspectorModel("orderInspector" + id));
    }

    /**
     * Order matters: the shell and the saved state come first; the observers are registered before
     * the first update(true) fills the tree; rememberColumns runs last, after the columns exist.
     */
    @Override
    protected void initView() {

        view = new OrderInspectorShell(MainFrame.getShell(), SWT.CLOSE | SWT.TITLE | SWT.RESIZE | SWT.TOOL);

        new InspectorFilterController(view.getSearchText(), view, this);
        setView(view);

        // If this id has no entry yet, a fresh state is put into the map object just read, so the
        // lookup just below always finds one.
        @SuppressWarnings("unchecked")
        HashMap<Integer, OrderInspectorState> states = (HashMap<Integer, OrderInspectorState>) Preferences.get(RegistryKey.INSPECTOR_STATE);
        if (states.get(id) == null) {
            trace.debug("Creating new state for inspector " + id);
            states.put(id, new OrderInspectorState());
        }
        inspectorState = states.get(id);
        // Recomputes both column widths whenever the window changes size.
        view.addListener(SWT.Resize, new Listener() {

            @Override
            public void handleEvent(final Event e) {
                handleResize();
            }
        });


        // Turns on tooltips for the label providers installed on the two columns below.
        ColumnViewerToolTipSupport.enableFor(getTreeViewer());

        TreeViewerColumn nameViewerColumn = new TreeViewerColumn(
                getTreeViewer(),
                view.propertyTableColumn);
        TreeViewerColumn valueViewerColumn = new TreeViewerColumn(
                getTreeViewer(),
                view.valueTableColumn);

        // The model supplies the rows; elsewhere the tree input is cast to a long[] of order
        // primary keys.
        getTreeViewer().setContentProvider(getModel());

        nameViewerColumn.setLabelProvider(new OrderInspectorRowNameColumnLabelProvider(this));

        // Held in a field so that updateInput and destroyView can deactivate it.
        editingSupport =
                new OrderInspectorRowEditingSupport(this, getTreeViewer());
        valueViewerColumn.setEditingSupport(editingSupport);

        valueViewerColumn.setLabelProvider(new OrderInspectorRowValueColumnLabelProvider(this, getTreeViewer()));

        // The helper receives this inspector as its DragAndDropFinder and so reaches getDragItem
        // and getDropTarget.
        new DragAndDropBoltOn(getTreeViewer().getTree(), this
        );

        // A plain selection recomputes the add/remove-box flags. A default selection opens the
        // row's link the same way a double click does.
        getTreeViewer().getTree().addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                handleSelectionChange();

            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                ISelection selection = getTreeViewer().getSelection();

                // Assumes the tree viewer reports a TreeSelection; handleLinkSelection ignores
                // anything that is not a single linked row.
                handleLinkSelection((TreeSelection) selection);


            }
        });

        getTreeViewer().addDoubleClickListener(new IDoubleClickListener() {

            /**
             * When something is double clicked, expand it one level and open
             * the link, if any.
             */
            @Override
            public void doubleClick(final DoubleClickEvent doubleClickEvent) {
                ISelection selection = doubleClickEvent.getSelection();

                if (selection instanceof IStructuredSelection)
                    getTreeViewer().expandToLevel(
                            ((IStructuredSelection) selection).getFirstElement(),
                            1);

                handleLinkSelection((TreeSelection) selection);


            }
        });

        getTreeViewer().getTree().addKeyListener(new KeyAdapter() {

            /**
             * Backspace or delete key = clear the selected row.
             */
            @Override
            public void keyPressed(final KeyEvent e) {
                if (e.keyCode == SWT.BS || e.keyCode == SWT.DEL) {
                    handleDeleteRow();
                }
            }
        });


        view.getViewOptionsButton().addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(final SelectionEvent e) {
                doShowViewOptions();
            }
        });
        view.getHelpButton().addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(final SelectionEvent e) {
                doHelp();
            }
        });


        // Each observer's second argument names the callback method, so these strings must match
        // the @CallbackTarget methods below. All three part-number events share one handler.
        NotificationCenter.defaultCenter().addObserver(this,
                "itemPartDataDidChange",
                "PartNumberDataDidCreateNotification", null);
        NotificationCenter.defaultCenter().addObserver(this,
                "itemPartDataDidChange",
                "PartNumberDataDidChangeNotification", null);
        NotificationCenter.defaultCenter().addObserver(this,
                "itemPartDataDidChange",
                "PartNumberDataDidDeleteNotification", null);
        NotificationCenter.defaultCenter().addObserver(this,
                "selectionStateDidChange",
                "OrderSelectionStateDidChangeNotification", null);
        NotificationCenter.defaultCenter().addObserver(this,
                "handlePreferenceChanged",
                "PreferenceDidChangeNotification", null);
        NotificationCenter.defaultCenter().addObserver(this,
                "forceUpdate",
                "PreferenceChangeDidAffectOrder", null);

        // Fills the tree before the view options controller is built on the same model.
        update(true);

        viewOptions = new InspectorViewOptionsController(view, this, getModel());

        // Enables cell editor activation on the tree viewer with the given JFace feature flags.
        TreeViewerEditor.create(getTreeViewer(), new ColumnViewerEditorActivationStrategy(getTreeViewer()), 58);

        // Registers both columns under the keys from getColumnPropName, which are the keys
        // getStoredColumnWidth later reads from COLUMN_MEMORY.
        rememberColumns(getTreeViewer().getTree().getColumns());
    }

    // Delete key behavior
    private void handleDeleteRow() {
        TreeSelection selection = (TreeSelection) getTreeViewer().getSelection();
        if (!(selection.getFirstElement() instanceof InspectorRowProviderWrapper)) {
            return;
        }
        InspectorRowProviderWrapper wrapper = (InspectorRowProviderWrapper) selection.getFirstElement();
        // A wrapper with no rows has nothing to clear.
        if (wrapper.getActual().size() < 1) {
            return;
        }
        InspectorRowProvider firstRow = wrapper.getActual().get(0);
        // The first row decides for the whole wrapper; the loop below then treats each of its rows
        // as an OrderInspectorRow.
        boolean isDBBooleanRows = firstRow instanceof OrderInspectorRow && (firstRow.getValueClass() == DBBoolean.class);

        // only boolean rows are cleared here
        if (isDBBooleanRows) {

            for (InspectorRowProvider row : wrapper.getActual()) {

                OrderInspectorRow orderRow = (OrderInspectorRow) row;
                Order order = orderRow.getOrder();
                // The order returned by the lock call is the one released, and the finally block
                // releases it even if setValue throws.
                order = OrderBuffer.getInstance().getAndLockOrder(order);
                try {
                    orderRow.setValue(DBBoolean.UNSET);
                } finally {
                    OrderBuffer.getInstance().releaseOrderLock(order);
                }

            }
        }
    }

    /**
     * Opens a link only when the selected wrapper holds exactly one OrderInspectorRow and that
     * row's link is not null; every other case does nothing.
     */
    private void handleLinkSelection(TreeSelection selection) {
        if (selection.getFirstElement() instanceof InspectorRowProviderWrapper) {
            InspectorRowProviderWrapper wrapper = (InspectorRowProviderWrapper) selection.getFirstElement();
            if (wrapper.getActual().size() == 1) {
                InspectorRowProvider row = wrapper.getActual().get(0);
                if (row instanceof OrderInspectorRow) {
                    OrderInspectorRow orderRow = (OrderInspectorRow) row;
                    if (orderRow.getLink() != null) {
                        new LinkHandler().handleLink(orderRow.getLink());
                    }
                }
            }
        }
    }

    /**
     * Returns a one-element OrderItem array when the selection is a single box-item row or
     * item-header row and the inspector is editable. An empty selection, several rows, a read-only
     * model or any other row type gives null.
     */
    public Object getDragItem(Event e) {
        IStructuredSelection selection =
                (IStructuredSelection) view.getTreeViewer().getSelection();
        InspectorRowProviderWrapper wrapper =
                (InspectorRowProviderWrapper) selection.getFirstElement();
        if (wrapper == null) {
            return null;
        }
        ArrayList<InspectorRowProvider> rows = wrapper.getActual();
        if (rows.size() != 1) {
            return null;
        }
        InspectorRowProvider row = rows.get(0);
        if (!isEditable()) {
            return null;
        }
        if (row instanceof OrderInspectorRows.OrderInspectorRowBoxItem) {
            return new OrderItem[]{((OrderInspectorRows.OrderInspectorRowBoxItem) row).getOrderItem()};
        }
        if (row instanceof OrderInspectorRows.OrderInspectorItemRowHeader) {
            return new OrderItem[]{((OrderInspectorRows.OrderInspectorItemRowHeader) row).getOrderItem()};
        }
        return null;
    }

    /**
     * The tree item under the pointer carries its wrapper as data; only a wrapper with exactly one
     * OrderInspectorBoxRow yields a target, which is that row's OrderBox.
     */
    public Object getDropTarget(Event e) {
        TreeItem item = (TreeItem) e.item;
        Object targetRowWrapper = item.getData();
        if (!(targetRowWrapper instanceof InspectorRowProviderWrapper)) {
            return null;
        }
        InspectorRowProviderWrapper wrapper = (InspectorRowProviderWrapper) targetRowWrapper;
        if (wrapper.getActual().size() != 1) {
            return null;
        }
        InspectorRowProvider targetRow = wrapper.getActual().get(0);
        if (!(targetRow instanceof OrderInspectorBoxRow)) {
            return null;
        }
        return ((OrderInspectorBoxRow) targetRow).getBox();
    }

    /**
     * Preference keys whose change makes handlePreferenceChanged force a full update; adding a key
     * here is enough to make the inspector redraw when that setting changes.
     */
    static final List<RegistryKey> SETTINGS_AFFECTING_VIEW = ImmutableList.of(
            RegistryKey.CHARGES_SUBTOTAL_METHOD,
            RegistryKey.CHARGES_SNH_METHOD,
            RegistryKey.CHARGES_TAX_METHOD,
            RegistryKey.CHARGES_TOTAL_METHOD,
            RegistryKey.WEIGHT_UNITS,
            RegistryKey.LENGTH_UNITS,
            RegistryKey.SETTINGS_REFERENCE_DEFAULT,
            RegistryKey.SETTINGS_REFERENCE_2_DEFAULT,
            RegistryKey.SETTINGS_DEFAULT_SHIP_TYPE,
            RegistryKey.SETTINGS_DEFAULT_SHIP_VIA);
    /**
     * Lower bounds used by handleResize when the shell is too narrow or a computed width would be
     * smaller.
     */
    private static final int nameColMinWidth = 100;
    private static final int valueColMinWidth = 140;

    @CallbackTarget
    public void handlePreferenceChanged(@NotNull Notification notification) {
        // The notification's object is the changed RegistryKey, compared against the list with
        // contains.
        Object key = notification.getObject();

        if (SETTINGS_AFFECTING_VIEW.contains(key)) {
            forceUpdate();
        }
    }

    /**
     * Also the observer for PreferenceChangeDidAffectOrder. The work is posted to the SWT thread,
     * and force=true skips the revision check in _update.
     */
    @CallbackTarget
    public void forceUpdate() {
        SwtThread.asyncExec(new Runnable() {
            @Override
            public void run() {
                update(true);
            }
        });
    }

    /**
     * saveState runs first because it reads the still-live tree viewer. Observers are removed
     * before disposal, and the view options window is hidden.
     */
    @Override
    protected void destroyView() {
        saveState();
        NotificationCenter.defaultCenter().removeObserver(this);
        if (viewOptions != null) {
            viewOptions.setVisible(false);
            viewOptions = null;
        }

        if (editingSupport != null) {
            editingSupport.deactivate();
            editingSupport = null;
        }
        view.dispose();
        view = null;
        setView(view);
    }

    /**
     * Width is 380 and height is the parent's height. x is the smaller of the parent's right edge
     * plus Native.H_SPACING and the display width minus the view width, plus id*20; y is the
     * parent's y plus id*20, so inspector 2 sits 40 pixels lower and further right than inspector
     * 0 would.
     */
    public void setDefaultViewBounds() {
        Shell parent = getParent();

        view.setSize(380, parent.getSize().y);
        view.setLocation(new Point(id * 20 + Math.min(parent.getLocation().x
                + parent.getSize().x + Native.H_SPACING,

                parent.getDisplay().getBounds().width - view.getSize().x), id
                * 20 + parent.getLocation().y));

    }

    /**
     * Forgetting the stored widths makes handleResize take its computed-width branch instead of
     * the stored one. The same forget is repeated after the resize.
     */
    public void resetViewBounds() {
        super.resetViewBounds();


        if (view != null) {

            TreeColumn[] cols = getTreeViewer().getTree().getColumns();
            forgetColumns(cols);

            handleResize();
            forgetColumns(cols);
        }
    }

    /**
     * Columns are temporarily forgotten so that any resizing triggered by refreshUi does not
     * overwrite the user's remembered widths; the finally block always restores them.
     */
    @CallbackTarget
    public void handleSelectionChange() {
        TreeColumn[] columns = getTreeViewer().getTree().getColumns();
        tempForgetColumns(columns, true);
        try {
            refreshUi();
        } finally {
            tempForgetColumns(columns, false);
        }
    }

    /**
     * Scroll position is memorized only when not on a Mac; tree state is memorized on every
     * platform. The updated state is then put back into Preferences under this id.
     */
    public synchronized void saveState() {
        if (!CoreUtil.isMac()) {
            inspectorState.treeState.memorizeScroll(getTreeViewer());
        }
        inspectorState.treeState.memorize(getTreeViewer());

        @SuppressWarnings("unchecked")
        HashMap<Integer, OrderInspectorState> states = (HashMap<Integer, OrderInspectorState>) Preferences.get(RegistryKey.INSPECTOR_STATE);

        states.put(id, inspectorState);
        Preferences.put(RegistryKey.INSPECTOR_STATE, states);

    }

    /**
     * Reads the first id of the tree input; a null or empty input gives null.
     */
    private Order getFirstOrder() {

        long[] ids = (long[]) getTreeViewer().getInput();
        if (ids == null || ids.length == 0) {
            return null;
        }

        return buffer.getOrderByPK(ids[0]);
    }

    /**
     * Adds one new empty box to each order in the input, each under its own lock. If an order
     * cannot be locked, an error is shown and the loop stops, so orders earlier in the array keep
     * their new box.
     */
    public void doAddBox() {
        if (!isEditable() || tooManyOrders) {
            return;
        }

        long[] ids = (long[]) getTreeViewer().getInput();
        if (ids == null || ids.length == 0) {
            return;
        }

        for (long id : ids) {
            Order order = buffer.getAndLockOrder(id);

            if (order == null) {
                SStandardDialog.displayErrorDialog("Unable to add box.");
                return;
            }

            try {
                order.addBox(new OrderBox());
            } finally {
                buffer.releaseOrderLock(order);
            }
        }
    }

    /**
     * Validates the whole selection before changing anything. Every row must be a box row, and the
     * order of each non-null box must hold at least two boxes; otherwise the method returns
     * without a change.
     */
    public void doRemoveBox() {
        if (!isEditable()) {
            return;
        }

        IStructuredSelection selection =
                (IStructuredSelection) getTreeViewer().getSelection();
        InspectorRowProviderWrapper wrapper =
                (InspectorRowProviderWrapper) selection.getFirstElement();
        if (wrapper == null) {
            return;
        }
        ArrayList<InspectorRowProvider> rows = wrapper.getActual();
        if (rows.size() == 0) {
            return;
        }

        for (InspectorRowProvider row : rows) {
            if (!(row instanceof OrderInspectorBoxRow)) {
                return;
            }
            OrderBox box = ((OrderInspectorBoxRow) row).getBox();
            if (box != null && box.getOrder().getBoxes().length < 2) {
                return;
            }
        }

        // For each box, its items are moved to another box of the same order, then the box is
        // removed under the order lock. For example, removing box 0 of an order with boxes [A, B]
        // moves A's items into B.
        for (InspectorRowProvider row : rows) {
            OrderInspectorBoxRow boxRow = (OrderInspectorBoxRow) row;
            OrderBox source = boxRow.getBox();

            if (source == null) {
                SStandardDialog.displayErrorDialog("Unable to delete box.");
                return;
            }

            Order order = source.getOrder();
            // The destination is box 0, or box 1 when the source box is box 0. This assumes the
            // order has at least two boxes, which is checked for every selected order above.
            OrderBox destination = order.getBox(0);
            if (destination == source) {
                destination = order.getBox(1);
            }


            // The order is locked only after the destination is chosen; the finally block releases
            // it even if the move or the removal throws.
            order = buffer.getAndLockOrder(order);

            try {
                // move the orderitems
                for (int i = source.getItemsBag().size() - 1; i >= 0; i--) {
                    OrderItem orderItem = source.getItem(i);
                    orderItem.moveToBox(destination);
                }

                if (source.getItemsBag().size() != 0) {
                    // this shouldn't happen.
                    throw new Error("Failed to empty box!");
                }

                // now remove the box
                order.removeBox(source);


            } finally {
                buffer.releaseOrderLock(order);
            }
        }

        // Forces a full refresh so the removed boxes disappear from the tree.
        update(true);
    }

    /**
     * Both navigation helpers simply delegate the move to the orders controller.
     */
    private void doPreviousOrder() {
        ordersPanel.doSelectPreviousOrder();
    }

    private void doNextOrder() {

        ordersPanel.doSelectNextOrder();
    }

    /**
     * Returns the value cached by the last refreshUi, not a fresh check.
     */
    public boolean canAddBox() {
        return canAddBox;
    }

    /**
     * True only with a live view, a non-empty input, fewer than the batch limit of orders and an
     * editable model.
     */
    private boolean _canAddBox() {
        if (view == null || getTreeViewer() == null) {
            return false;
        }
        long[] ids = (long[]) getTreeViewer().getInput();
        return ids != null && ids.length > 0 && !tooManyOrders
                && this.isEditable();
    }

    public boolean canRemoveBox() {
        return canRemoveBox;
    }

    /**
     * Reads canAddBox(), which refreshUi has just recomputed, so the add check is always evaluated
     * first. Only the first selected row is checked for being a box row, and only the first order
     * in the input for having more than one box.
     */
    private boolean _canRemoveBox() {
        if (!isVisible()) {
            return false;
        }

        if (!canAddBox()) {
            return false;
        }

        IStructuredSelection selection =
                (IStructuredSelection) getTreeViewer().getSelection();
        InspectorRowProviderWrapper wrapper =
                (InspectorRowProviderWrapper) selection.getFirstElement();

        boolean boxSelected = false;
        if (wrapper != null) {
            ArrayList<InspectorRowProvider> rows = wrapper.getActual();
            if (rows.size() > 0 && rows.get(0) instanceof OrderInspectorBoxRow) {
                boxSelected = true;
            }
        }

        Order selectedOrder = getFirstOrder();

        return selectedOrder != null && selectedOrder.getBoxes().length > 1
                && boxSelected;

    }

    /**
     * False before initView creates the controller, after destroyView clears it, or while the
     * inspector is not active.
     */
    public boolean canShowViewOptions() {
        return viewOptions != null && isActive();
    }

    public void doShowViewOptions() {
        viewOptions.setVisible(true);
    }

    /**
     * Each flag's notification is posted only when its value actually flips. The title is then
     * chosen from the input: for example, three ids give "Inspector - Editing 3 orders"; one id
     * found in the buffer gives "Inspector - Order" followed by its id; no ids, or one id missing
     * from the buffer, give "Inspector".
     */
    private void refreshUi() {
        boolean previousCanAddBox = canAddBox;
        canAddBox = _canAddBox();
        if (canAddBox != previousCanAddBox) {
            NotificationCenter.defaultCenter().postNotification(
                    "CanAddBoxDidChangeNotification", this);
        }

        boolean previousCanRemoveBox = canRemoveBox;
        canRemoveBox = _canRemoveBox();

        if (canRemoveBox != previousCanRemoveBox) {
            NotificationCenter.defaultCenter().postNotification(
                    "CanRemoveBoxDidChangeNotification", this);
        }

        // A null input is treated as an empty array so that the title logic below never
        // dereferences null.
        long[] ids = (long[]) getTreeViewer().getInput();
        if (ids == null) {
            ids = new long[0];
        }
        Order order = null;
        if (ids.length == 1) {
            order = buffer.getOrderByPK(ids[0]);
        }

        if (tooManyOrders) {
            view.setUnavailableHint(String.format("Only %d orders can be batch edited at a time.\nPlease, select fewer orders to use the inspector.", 200));
        } else {
            view.setInpectorIsVisible();
            handleResize();
        }
        if (tooManyOrders) {
            view.setText(String.format("Inspector - >%d orders selected", 200));
        } else if (!(ids.length == 0 || (ids.length == 1 && order == null))) {

            if (ids.length == 1) {
                view.setText("Inspector - Order " + order.getId());
            } else {
                view.setText(String.format("Inspector - Editing %d orders", ids.length));
            }


        } else {
            view.setText("Inspector");
        }

    }

    /**
     * Replaces the tree input from the shared selection state. It first deactivates any open cell
     * editor; the old tree state is saved before the new ids are set, except in the too-many case.
     */
    private void updateInput() {
        editingSupport.deactivate();

        OrderSelectionState selectionState = OrderSelectionState.getInstance();
        if (selectionState.batchableRevisionNumber == -1) {
            tooManyOrders = true;
            getTreeViewer().setInput(new long[0]);
        } else {
            tooManyOrders = false;
            saveState();
            getTreeViewer().setInput(selectionState.sortedSelectedIds);
        }
        // In the too-many case this stores -1, so the next unforced _update with unchanged ids
        // still compares against that value.
        lastSumRev = selectionState.batchableRevisionNumber;
        trace.info("New input (sumrev: " + lastSumRev + ")");
        refreshUi();
    }

    /**
     * Decision order: changed ids, or an empty input while too many orders are selected, replace
     * the input. Otherwise an unforced call returns early unless the revision has grown. Otherwise
     * state is saved and the UI refreshed. For example, same ids, force false, revision 5 and
     * lastSumRev 5 return at once. The finally block restores the column flags on every path, the
     * early return included.
     */
    protected void _update(boolean force) {
        if (view == null || view.isDisposed()) {
            return;
        }
        TreeColumn[] columns = getTreeViewer().getTree().getColumns();
        tempForgetColumns(columns, true);
        try {
            OrderSelectionState selectionState = OrderSelectionState.getInstance();
            long[] newIds = selectionState.sortedSelectedIds;
            long[] ids = (long[]) getTreeViewer().getInput();
            if (!Arrays.equals(newIds, ids) || (tooManyOrders && ids.length == 0)) {
                updateInput();
            } else if (!force && selectionState.batchableRevisionNumber <= lastSumRev) {
                return;
            } else {
                saveState();
                trace.info("New sumrev: " + selectionState.batchableRevisionNumber + " Last sumrev: " + lastSumRev);
                lastSumRev = selectionState.batchableRevisionNumber;
                refreshUi();
            }
            // Reached after either input branch; the saved tree state is restored after the
            // refresh so the new rows exist when it is applied.
            getTreeViewer().refresh();
            inspectorState.treeState.restore(getTreeViewer());
        } finally {
            tempForgetColumns(columns, false);
        }
    }

    /**
     * Unforced update on the SWT thread, so the revision comparison in _update decides whether
     * anything is redrawn.
     */
    @CallbackTarget
    public void selectionStateDidChange(Notification aNotification) {
        if (view == null || view.isDisposed()) {
            return;
        }

        SwtThread.asyncExec(new Runnable() {

            public void run() {
                update();
            }
        });
    }

    /**
     * A null or List object means no single part number, so an update is scheduled at once.
     * Otherwise each item's part number in the input orders is trimmed and upper-cased and
     * compared with the notification's string. The first match schedules exactly one update and
     * returns; no match means no update.
     */
    @CallbackTarget
    public void itemPartDataDidChange(Notification aNotification) {
        if (view == null || view.isDisposed()) {
            return;
        }

        Object partNumber = aNotification.getObject();
        if (partNumber == null || partNumber instanceof List) {
            // No single part number given. Just update.
            SwtThread.asyncExec(new Runnable() {

                public void run() {
                    update();
                }
            });
            return;
        }

        long[] ids = (long[]) getTreeViewer().getInput();
        for (long id : ids) {
            Order order = buffer.getOrderByPK(id);

            for (OrderItem item : order.getItems()) {
                String itemPartNumber =
                        item.getPartNumber().toString("").trim().toUpperCase();
                if (itemPartNumber.equals((String) partNumber)) {
                    SwtThread.asyncExec(new Runnable() {

                        public void run() {
                            update();
                        }
                    });

                    return;
                }
            }
        }
    }

    /**
     * Throws IllegalStateException rather than reopening a disposed window; callers must check
     * visibility first.
     */
    public void focus() {
        if (view == null || view.isDisposed()) {
            throw new IllegalStateException("Inspector has been disposed.");
        }

        view.setVisible(true);
        view.setFocus();
    }

    public int getId() {
        return id;
    }

    /**
     * Delegates to the model installed as the tree's content provider.
     */
    public boolean isEditable() {
        OrderInspectorModel contentProvider =
                (OrderInspectorModel) view.getTreeViewer().getContentProvider();
        return contentProvider.isEditable();
    }

    private void doHelp() {
        HelpController.showHelpText(
                "Inspector",
                "<p>Use the Order Inspector window to conveniently view and correct order information before shipping.</p>"
                        + "<p>The inspector is set to a default view. You can adjust this view by clicking on the settings icon located at the bottom left of the Inspector window. Use any of the assorted categories shown to view only the information that is most important to you.</p>"
                        + "<p>To add or correct information in the Inspector, click on virtually any of the order information listed to modify it. When your information is displayed in red it means that there is an issue with the order that will prevent it from being shipped.</p>"
                        + "<p>You can open multiple inspectors, and customize each with a unique view into your orders. With one Inspector open, click on the Inspector icon located on ParcelDesk's main shipping screen. A second Inspector will open that can be customized and resized to a new view.</p>"
                        + "<p>Each Order Inspector has a memory of its own. They can be closed and reopened in the order that they were created and retain their custom views.</p>"
                        + "<p>For more information on the many ways to use the Order Inspector, look to the Demo page at <a href='http://www.shipping-demo.example/demo.html'>www.shipping-demo.example</a>.</p>",
                view.getShell());
    }

    /**
     * Returns null once the view is gone, so callers after destroyView get null rather than a
     * disposed viewer.
     */
    public TreeViewer getTreeViewer() {
        if (view == null || view.isDisposed()) {
            return null;
        }

        return view.getTreeViewer();
    }

    /**
     * Builds the top-level rows from the model for the currently selected order keys,
     * independently of what the tree shows, and casts each element to InspectorRowProvider.
     */
    private InspectorRowProvider[] getActiveRowProviders() {
        Object[] elements =
                getModel().getElements(
                        OrderSelectionState.getInstance().getSelectedOrderPKs()
                );
        InspectorRowProvider[] rowProviders =
                new InspectorRowProvider[elements.length];
        for (int i = 0; i < elements.length; i++) {
            rowProviders[i] = (InspectorRowProvider) elements[i];
        }
        return rowProviders;
    }

    /**
     * True when the path resolves to a row among those providers.
     */
    public boolean canActivateEditor(String inspectorPath) {
        return InspectorRowProvider.getRowByPath(getActiveRowProviders(),
                inspectorPath
        ) != null;
    }

    /**
     * Reveals the row, then opens the cell editor on column 1, the value column. A path with no
     * row returns quietly, but a hidden inspector throws.
     */
    public void activateEditor(String inspectorPath) {
        if (!isVisible()) {
            throw new IllegalStateException(
                    "Can only activate an editor in a visible inspector."
            );
        }

        InspectorRowProvider row =
                InspectorRowProvider.getRowByPath(getActiveRowProviders(),
                        inspectorPath
                );
        if (row == null) {
            return;
        }

        getTreeViewer().reveal(row);
        getTreeViewer().editElement(row, 1);
    }

    /**
     * Makes the inspector visible and focused before activateEditor, which would otherwise throw;
     * returns false without touching the window when the path has no row.
     */
    public boolean tryToActivateEditor(String inspectorPath) {
        if (canActivateEditor(inspectorPath)) {
            if (!isVisible()) {
                setVisible(true);
            }
            focus();
            activateEditor(inspectorPath);
            return true;
        }

        return false;
    }

    /**
     * True only for a type the model offers that is not already active.
     */
    public boolean canEnableViewType(String viewType) {
        return getModel().getAvailableViewTypes().contains(viewType)
                && !getModel().getActiveViewTypes().contains(viewType);
    }

    /**
     * Copies the active list and appends the type without checking for duplicates, then forces an
     * update so the new rows appear.
     */
    @SuppressWarnings("unchecked")
    public void activateViewType(String viewType) {
        ArrayList<String> options =
                new ArrayList<String>(getModel().getActiveViewTypes());
        options.add(viewType);
        getModel().setActiveViewTypes(options);
        update(true);
    }

    /**
     * Reapplies the tree state last memorized by saveState to the given viewer.
     */
    public void restoreToPreviousSearch(TreeViewer treeViewer) {
        inspectorState.treeState.restore(treeViewer);
    }

    /**
     * Chooses widths from stored preferences, falling back to measured text and the minimums. Both
     * stored: use them and widen the value column to fill, so 120/150 in a 400 shell gives
     * 120/280. Only the value width stored, say 200 in a 300 shell: the name column gets the
     * remaining 100, capped at its measured width. Nothing stored: a 200 shell gives 100/140; a
     * 400 shell with a measured name of 180 gives 180/220.
     */
    public void handleResize() {
        Tree tree = getTreeViewer().getTree();
        TreeColumn[] columns = tree.getColumns();
        TreeColumn nameCol = columns[0];
        TreeColumn valueCol = columns[1];
        int shellWidth = view.getSize().x;
        int prefNameColWidth = getStoredColumnWidth(nameCol);
        int prefValueColWidth = getStoredColumnWidth(valueCol);
        int nameWidthToSet, valueWidthToSet;
        if (prefNameColWidth > 0 && prefValueColWidth > 0) {
            nameWidthToSet = prefNameColWidth;
            valueWidthToSet = prefValueColWidth;
            if (nameWidthToSet + valueWidthToSet < shellWidth) {
                valueWidthToSet = shellWidth - nameWidthToSet;
            }
        } else if (prefNameColWidth > 0) {
            nameWidthToSet = prefNameColWidth;
            if (shellWidth - nameWidthToSet < valueColMinWidth) {
                valueWidthToSet = valueColMinWidth;
            } else {
                valueWidthToSet = shellWidth - nameWidthToSet;
            }
        } else if (prefValueColWidth > 0) {
            valueWidthToSet = prefValueColWidth;
            if (shellWidth - valueWidthToSet < nameColMinWidth) {
                nameWidthToSet = nameColMinWidth;
            } else {
                int calculatedNameColWidth = getCalculatedNameColumnWidth(tree);
                if (shellWidth - valueWidthToSet < calculatedNameColWidth) {
                    nameWidthToSet = shellWidth - valueWidthToSet;
                } else {
                    nameWidthToSet = calculatedNameColWidth;
                }
            }
            if (nameWidthToSet + valueWidthToSet < shellWidth) {
                valueWidthToSet = shellWidth - nameWidthToSet;
            }
        } else {
            int calculatedNameColWidth = getCalculatedNameColumnWidth(tree);
            if (nameColMinWidth + valueColMinWidth > shellWidth) {
                nameWidthToSet = nameColMinWidth;
                valueWidthToSet = valueColMinWidth;
            } else if (shellWidth - calculatedNameColWidth < valueColMinWidth) {
                nameWidthToSet = shellWidth - valueColMinWidth;
                valueWidthToSet = valueColMinWidth;
            } else {
                nameWidthToSet = calculatedNameColWidth;
                valueWidthToSet = shellWidth - calculatedNameColWidth;
            }
        }
        // Platform-dependent amount subtracted from the value column width and from the clamped
        // tree width hint; other platforms use the default of 24.
        int widthAdjustment = 24;
        if (CoreUtil.isMac()) {
            widthAdjustment = 15;
        } else if (Native.isWindowsVistaOrAbove()) {
            widthAdjustment = 32;
        }
        // We don't remember tree width adjustments.
        tempForgetColumns(columns, true);
        try {
            nameCol.setWidth(nameWidthToSet);
            valueCol.setWidth(valueWidthToSet - widthAdjustment);
            GridData treeGridData = (GridData) tree.getLayoutData();
            // The hint is reset to SWT.DEFAULT first so the layout reports the tree's natural width. The
            // tree is only clamped to the shell when it actually overflows.
            treeGridData.widthHint = SWT.DEFAULT;
            view.layout();
            // Only if the natural width exceeds the shell is the hint set to the shell width minus
            // the adjustment, followed by a second layout pass.
            Point treeSize = tree.getSize();
            if (treeSize.x > shellWidth) {
                treeGridData.widthHint = shellWidth - widthAdjustment;
                view.layout();
            }
        } finally {
            // Don't leave these columns forgotten.
            tempForgetColumns(columns, false);
        }
    }

    /**
     * Returns -1 when COLUMN_MEMORY has no entry for the column's key; callers treat only values
     * above zero as stored, so a stored 0 also falls back.
     */
    @SuppressWarnings("unchecked")
    private static int getStoredColumnWidth(TreeColumn column) {
        HashMap<String, Integer> columnMap =
                (HashMap<String, Integer>) Preferences.getInstance().getValue(
                        RegistryKey.COLUMN_MEMORY
                );
        String columnName = getColumnPropName(column);
        if (columnMap.containsKey(columnName)) {
            return columnMap.get(columnName);
        }

        return -1;
    }

    /**
     * Measures the text with a GC that is disposed in the finally block; the result is never below
     * nameColMinWidth, even for an empty tree, where the measurement is 0.
     */
    private static int getCalculatedNameColumnWidth(Tree tree) {
        int calculatedNameColWidth = -1;
        GC gc = new GC(tree);
        try {
            calculatedNameColWidth = getMaxSizeItem(tree.getItems(), gc);
        } finally {
            gc.dispose();
        }
        return Math.max(calculatedNameColWidth, nameColMinWidth);
    }

    /**
     * Takes the widest of each item's x offset plus its text width plus 5, over every item and its
     * child items; an item at x 20 with text 90 wide gives 115. Null or empty arrays give 0.
     */
    private static int getMaxSizeItem(TreeItem[] items, GC gc) {
        int maxi = 0;
        if (items == null || items.length == 0) {
            return maxi;
        }
        for (TreeItem item : items) {
            maxi = Math.max(maxi, getMaxSizeItem(item.getItems(), gc));
            maxi =
                    Math.max(maxi, item.getBounds().x + gc.textExtent(item.getText()).x + 5);
        }
        return maxi;
    }

    /**
     * Builds a key such as the class name followed by the header text in brackets. Changing a
     * column's header text therefore changes its key and drops its stored width.
     */
    private static String getColumnPropName(TreeColumn column) {
        return OrderInspector.class.getName() + "[" + column.getText() + "]";
    }

    private static void forgetColumns(TreeColumn[] columns) {
        for (TreeColumn column : columns) {
            SGuiUtil.forgetColumn(getColumnPropName(column));
        }
    }

    /**
     * Registers each column with SGuiUtil under its property key.
     */
    private static void rememberColumns(TreeColumn[] columns) {
        for (TreeColumn column : columns) {
            SGuiUtil.remember(getColumnPropName(column), column);
        }
    }

    /**
     * Sets the SGuiUtil.TEMP_FORGET_COLUMNS_PROP data entry on each column. Callers set it to true
     * around programmatic width changes and always reset it to false in a finally block.
     */
    private static void tempForgetColumns(TreeColumn[] columns, boolean forget) {
        for (TreeColumn column : columns) {
            column.setData("SGuiUtil.TEMP_FORGET_COLUMNS_PROP", forget);
        }
    }
}
