/*
 * Runs a background task that finds orders for one source and optional store, hands their ids to a
 * subclass to send updates, and then reports the outcome in the message console. call() sets the
 * progress text, runs the checkSignIn hook, stores the shared OrderBuffer in ob and then runs
 * findAndUpdateOrders, so ob is null until call() starts. findOrdersToUpdate picks ids according
 * to the Input mode and then applies an order_relations filter. updateOrders then either calls
 * sendUpdateRequests and displayUpdateResults, or adds a nothing-to-update warning. Subclasses
 * supply the source name, the custom field that holds the last update time, and the sending step.
 */
package com.selsavio.importing;

import com.selsavio.cordage.base.ConsoleErrorMessageExceptionHandler;
import com.selsavio.cordage.base.Task;
import com.selsavio.cordage.orders.CustomPropertyAccessor;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.PropertyAccessor;
import com.selsavio.cordage.util.dbtypes.DBDate;
import com.selsavio.data.OrderBuffer;
import com.selsavio.orders.SearchDescription;
import com.selsavio.orders.SearchSet;
import com.selsavio.ui.messageconsole.MessageConsole;
import com.selsavio.ui.orders.OrderSelectionState;
import com.selsavio.util.gui.task.TaskProgressDialog;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;

public abstract class UpdateOrdersTask extends Task {
    private static final Logger trace = Logger.getLogger("trace");
    
    @SuppressWarnings("HardCodedStringLiteral")
    public static enum Input {
        ALLSHIPPED_OUTDATED,
        SELECTED,
        ALLSHIPPED
    }

    /**
     * Shared order buffer, assigned in call(); findOrdersToUpdate and
     * updateOrdersLastUpdateTimestamp read it, so they need call() to have run first.
     */
    protected OrderBuffer ob;
    /**
     * Used as the count in the success message; displayUpdateResults writes no line while it is 0.
     */
    protected int updateOrdersCount = 0;
    protected Input input;
    private UpdateOrdersMessagesTemplate messagesTemplate;

    public UpdateOrdersTask(Input input) {
        // createMessagesTemplate is overridable and runs here before any subclass constructor
        // body, so an override must not depend on subclass fields.
        setMessagesTemplate(createMessagesTemplate());
        this.input = input;
    }

    @Override
    public String getName() {
        // With the default template and an orders name of "Shop", this gives "Shop Orders Update".
        return String.format(getMessagesTemplate().ordersUpdateMessage, getOrdersName());
    }

    public String getOrdersName() {
        return getOrdersSource();
    }

    public abstract String getOrdersSource();

    @Nullable
    public String getStoreId() {
        return null;
    }

    /**
     * Name of the order custom field that stores the last update time; it is used both to select
     * outdated orders and to stamp updated ones.
     */
    public abstract String getLastUpdateOrderCustomField();

    /**
     * Base search for every mode: shipped orders from getOrdersSource(), limited to getStoreId().
     */
    public SearchDescription targetSearch() {
        return new SearchDescription()
            .shipped()
            .withSource(getOrdersSource())
            .storeId(getStoreId());
    }

    private SearchSet targetOrdersSearchSet() {
        return preprocessed(targetSearch()).buildSearchSet();
    }

    /**
     * Adds unarchived() on top of targetSearch, so the two ALLSHIPPED modes skip archived orders
     * while SELECTED, which uses targetOrdersSearchSet, does not.
     */
    protected SearchSet shippedTargetOrdersSearchSet() {
        return preprocessed(targetSearch()).shipped().unarchived().buildSearchSet();
    }

    /**
     * Hook to narrow the search before both search sets are built; the default returns the
     * description untouched.
     */
    protected SearchDescription preprocessed(SearchDescription sd) {
        return sd;
    }

    public UpdateOrdersMessagesTemplate getMessagesTemplate() {
        return messagesTemplate;
    }

    public void setMessagesTemplate(UpdateOrdersMessagesTemplate messagesTemplate) {
        this.messagesTemplate = messagesTemplate;
    }

    public UpdateOrdersMessagesTemplate createMessagesTemplate() {
        return createDefaultUpdateMessagesTemplate();
    }

    @NotNull
    public static UpdateOrdersMessagesTemplate createDefaultUpdateMessagesTemplate() {
        UpdateOrdersMessagesTemplate t = new UpdateOrdersMessagesTemplate();

        t.ordersUpdateMessage = "%s Orders Update";
        t.updatingOrdersMessage = "Updating orders to %s...";
        t.nothingToUpdateMessage = "Nothing to update";
        t.ordersWereSuccessfullyUpdateMessage = "%d order(s) were successfully updated to %s.";
        
        return t;
    }

    @Override
    public Object call() throws Exception {
        // This source-based text is replaced by the orders-name text once updateOrders starts.
        setWorkTask(String.format(getMessagesTemplate().updatingOrdersMessage, getOrdersSource()));
        checkSignIn();
        // Must be assigned before findAndUpdateOrders, which reads ob through the search and
        // timestamp methods.
        ob = OrderBuffer.getInstance();
        findAndUpdateOrders();
        return null;
    }

    protected void findAndUpdateOrders() throws Exception {
        updateOrders(findOrdersToUpdate());
    }

    /**
     * Does nothing by default; an override that throws stops call() before any search or update.
     */
    protected void checkSignIn() throws Exception { }

    protected void updateOrders(@NotNull long[] ordersToUpdate)
            throws Exception {
        setWorkTask(String.format(getMessagesTemplate().updatingOrdersMessage, getOrdersName()));
        // An empty id array never reaches sendUpdateRequests; a warning line is added instead.
        if (ordersToUpdate.length > 0) {
            sendUpdateRequests(ordersToUpdate);
            displayUpdateResults();
        } else {
            MessageConsole.addLineToHeader("Export Warnings", 
                    String.format(getMessagesTemplate().ordersUpdateMessage,
                    getOrdersName()),
                    getMessagesTemplate().nothingToUpdateMessage);
        }
    }

    public abstract void sendUpdateRequests(@NotNull long[] ordersToUpdate)
            throws Exception;

    /**
     * Stamps every id with one timestamp taken before the loop, converted to DBDate through the
     * custom property accessor.
     */
    protected void updateOrdersLastUpdateTimestamp(@NotNull long[] orderIds) {
        DateTime updateTimestamp = new DateTime();
        trace.info(String.format("Updating %s orders timestamp to %s", getOrdersName(), updateTimestamp.toString()));
        PropertyAccessor<DBDate> lastUpdate = new CustomPropertyAccessor(getLastUpdateOrderCustomField()).withConversionTo(DBDate.class);
        for (long id : orderIds) {
            // Each order is locked for the write and unlocked in finally, so a failing setValue
            // does not leave the lock held; such a failure still ends the loop for the remaining
            // ids.
            Order o = ob.getAndLockOrderByPk(id);
            try {
                lastUpdate.setValue(o, DBDate.of(updateTimestamp));
            } finally {
                ob.releaseOrderLock(o);
            }
        }
    }

    @NotNull
    protected long[] findOrdersToUpdate() {
        setWorkTask("Searching orders to update...");
        long[] ordersToUpdate;

        // Each branch yields the candidate ids, which then pass through the common relation filter
        // below.
        if (input.equals(Input.SELECTED)) {
            ordersToUpdate = ob.filterOrders(getSelectedOrders(), targetOrdersSearchSet());
        } else if (input.equals(Input.ALLSHIPPED_OUTDATED)) {
            ordersToUpdate = ob.getShippedNotUpdatedOrderIds(shippedTargetOrdersSearchSet(), getLastUpdateOrderCustomField());
        } else if (input.equals(Input.ALLSHIPPED)) {
            ordersToUpdate = ob.getOrderIds(shippedTargetOrdersSearchSet());
        } else {
            throw new AssertionError("Either selected or allShipped should be set");
        }

        // Keeps orders with no unique_id, and orders whose unique_id is not the to_unique_id of
        // any order_relations row with relation_type 2; this applies after every mode, including
        // SELECTED.
        SearchSet ordersWhichAreNotSplitChildren = new SearchSet("orders", "((unique_id is null) OR ((unique_id is not null) AND " +
                " (NOT EXISTS (SELECT * FROM order_relations WHERE to_unique_id = unique_id AND relation_type = 2))))");
        ordersToUpdate = ob.filterOrders(ordersToUpdate, ordersWhichAreNotSplitChildren);
        
        trace.info(String.format("Found %d orders to update to %s", ordersToUpdate.length, getOrdersName()));
        // Logs the full comma-joined id list, so the trace line grows with the number of orders
        // found.
        trace.info(String.format("Found order IDs for input '%s' : %s", input, CoreUtil.join(ordersToUpdate, ",")));
        return ordersToUpdate;
    }

    /**
     * Primary keys currently selected in the orders view; only the SELECTED mode uses them.
     */
    protected long[] getSelectedOrders() {
        return OrderSelectionState.getInstance().getSelectedOrderPKs();
    }

    protected void displayUpdateResults() {
        // A zero count adds no console line at all, not even a warning.
        if (updateOrdersCount == 0) {
            return;
        }
        MessageConsole.addLineToHeader("Export Warnings", 
                String.format(getMessagesTemplate().ordersUpdateMessage, getOrdersName()),
                getOrdersSuccessfullyUpdatedMessage());
    }

    public String getOrdersSuccessfullyUpdatedMessage() {
        return String.format(getMessagesTemplate().ordersWereSuccessfullyUpdateMessage,
                updateOrdersCount,
                getOrdersSource());
    }

    public void startWithProgressDialog() {
        // Runs asBackgroundTask() in a progress dialog; errors go to a console handler titled with
        // the orders name, such as "Shop Error".
        TaskProgressDialog.execute(asBackgroundTask(), false, new ConsoleErrorMessageExceptionHandler(String.format("%s Error", getOrdersName())));
    }
}
