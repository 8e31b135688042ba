/*
 * Backfills a generated unique id on orders whose unique_id column is NULL, then makes that column
 * NOT NULL and records the new minor version in config. update() fetches the matching order ids
 * through OrderBuffer, loads each order, locks it, sets the id and releases the lock. executed
 * counts every order handled, skipped ones included. ordersToConvert holds the order count during
 * the loop so that getTotalWork reports progress against it.
 */
package com.selsavio.db.updates;

import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.data.OrderBuffer;
import com.selsavio.db.UnknownDatabase;
import com.selsavio.orders.CoreOrderService;
import com.selsavio.orders.OrderSearchSet;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_80 extends SMDBUpdater1_4_X {

    /**
     * Order count for the running backfill; nonzero only inside update()'s loop.
     */
    private long ordersToConvert = 0;

    @Override
    public int getRequiredMinorVersionUpdate() {
        return 80;
    }

    @Override
    public boolean update() throws UnknownDatabase, SQLException {
        long[] orders = OrderBuffer.getInstance().getOrderIds(new OrderSearchSet("unique_id is NULL"));
        ordersToConvert = orders.length;
        executed = 0;
        for(long trueId : orders) {
            Order order = OrderBuffer.getInstance().getOrderByPK(trueId);
            // A missing order still counts as done, so executed can reach ordersToConvert.
            if(order == null) {
                executed++;
                continue;
            }

            if(order.getUniqueId().isEmpty()) {
                // The lock is taken only for orders whose id is still empty; the locked copy
                // returned here is the one modified.
                order = OrderBuffer.getInstance().getAndLockOrder(order);
                if(order == null) {
                    executed++;
                    continue;
                }

                try {
                    order.setUniqueId(DBString.of(CoreOrderService.generateUniqueId()));
                } finally {
                    OrderBuffer.getInstance().releaseOrderLock(order);
                }
            }
            executed++;
        }
        // Reset so getTotalWork falls back to the superclass value once the loop ends.
        ordersToConvert = 0;

        // The ALTER runs after the backfill so the column already holds values when it becomes NOT
        // NULL.
        String[] queries = {
                "ALTER TABLE orders MODIFY `unique_id` char(24) NOT NULL;",
                "UPDATE config SET value=\"" + getMinorVersionPostUpdate() + "\" WHERE name=\"dbminor\";"
        };
        execute(queries);
        return true;
    }

    @Override
    public long getTotalWork() {
        return ordersToConvert > 0 ? ordersToConvert : super.getTotalWork();
    }

    @Override
    @NotNull
    public String getWorkTask() {
        return "Adding unique ids to all orders...";
    }
}
