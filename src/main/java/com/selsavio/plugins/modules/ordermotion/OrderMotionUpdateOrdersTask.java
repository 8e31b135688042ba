/*
 * Sends shipment status updates for shipped orders to OrderMotion and stamps each order with the
 * time it was last updated. The class plugs into UpdateOrdersTask by supplying a source name, a
 * search for this store's shipped orders, and the custom field that holds the timestamp.
 * sendUpdateRequests then walks the given ids, locking each order through OrderBuffer and sending
 * it through one shared request object. Failures are logged to the message console, and the
 * totalWork and workDone progress counters advance once per id.
 */
package com.selsavio.plugins.modules.ordermotion;

import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.xml.XMLResponseDocument;
import com.selsavio.data.OrderBuffer;
import com.selsavio.importing.UpdateOrdersTask;
import com.selsavio.orders.SearchDescription;
import com.selsavio.ui.messageconsole.MessageConsole;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

public class OrderMotionUpdateOrdersTask extends UpdateOrdersTask
{
    public static final String ORDER_MOTION_MESSAGETITLE = "OrderMotion Orders Update";

    public OrderMotionUpdateOrdersTask(Input input)
    {
        super(input);
    }

    @Override
    @NotNull
    public String getOrdersSource()
    {
        return "OrderMotion";
    }

    @Override
    public SearchDescription targetSearch()
    {
        // Appending the % wildcard matches any source that begins with OrderMotion, not only the
        // exact name.
        return new SearchDescription().shipped().withSource(getOrdersSource() + "%").storeId(getStoreId());
    }

    @Override
    public String getLastUpdateOrderCustomField()
    {
        // This key must stay equal to the literal used in markOrderUpdated, or timestamps are
        // written to a different field than the one reported.
        return "ORDERMOTION_LAST_UPDATE";
    }

    @Override
    protected void checkSignIn() throws Exception
    {
        // Fails before any order is locked or queried when the settings are incomplete.
        if (!OrderMotionSettings.isConfigured())
            throw new Exception("Orders cannot be exported to Order Motion because no HTTPBizID has been"+
                    "entered.");
    }

    public void sendUpdateRequests(long[] orders) throws Exception
    {
        OrderBuffer ob = OrderBuffer.getInstance();
        totalWork = orders.length;
        // A single request is reused, and setOrder replaces its order before each query.
        OrderMotionShipmentStatusUpdateRequest r = new OrderMotionShipmentStatusUpdateRequest();
        for (long id : orders )
        {
            // A missing order still runs the finally block, so releaseOrderLock receives null and
            // workDone still advances.
            Order o = ob.getAndLockOrder(id);
            try {
                if (o == null)
                    continue;

                setWorkTask("Updating " + o + "...");
                if (!o.hasShipped())
                {
                    MessageConsole.addLineToHeader("Export Warnings",ORDER_MOTION_MESSAGETITLE,
                            MessageConsole.orderMessage(o," this order cannot be exported to Order Motion because it hasn't been shipped yet."));
                    continue;
                }
                r.setOrder(o);
                XMLResponseDocument resp = null;
                try
                {
                    // A failed query is logged and skipped, leaving the order's timestamp
                    // unchanged.
                    resp = r.makeQuery();
                }
                catch (Exception e)
                {
                    MessageConsole.addLineToHeader("Export Warnings",ORDER_MOTION_MESSAGETITLE,
                            MessageConsole.orderMessage(o," this order could not be updated to Order Motion because of an error.("+e.getMessage()+")"));
                    continue;
                }
                // An empty Error element means success, and any text there means OrderMotion
                // rejected the update.
                DBString error = resp.getOne("ShipmentStatusUpdateResponse/ErrorData/Error");
                if (!error.isEmpty())
                {
                    MessageConsole.addLineToHeader("Export Warnings",ORDER_MOTION_MESSAGETITLE,
                            MessageConsole.orderMessage(o,"this order could not be updated. Order Motion reported an error. ("+error+")"));
                    // an order with nothing left to update counts as up to date
                    if (isNothingToUpdateError(error))
                        markOrderUpdated(o);
                }
                else
                {
                    markOrderUpdated(o);
                    // Only clean successes are counted here. Nothing-to-update errors get a
                    // timestamp but are not counted.
                    updateOrdersCount++;
                }
            }
            finally
            {
                ob.releaseOrderLock(o);
                workDone++;
            }
        }
    }

    private void markOrderUpdated(Order o)
    {
        o.setLastUpdateTimeStamp("ORDERMOTION_LAST_UPDATE",new DateTime());
    }

    private boolean isNothingToUpdateError(DBString error)
    {
        // This is a case-insensitive prefix match. For example, "NOTHING TO UPDATE for order 5"
        // matches, but "Error: nothing to update" does not.
        return error.toString("").toLowerCase().startsWith("Nothing to update".toLowerCase());
    }
}
