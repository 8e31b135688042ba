/*
 * Marks FedEx SmartPost orders with a manifest ID and finds shipped SmartPost orders that still
 * lack one. setManifestIdForOrders takes a tape lock on each given order through the shared order
 * buffer and sets the manifest ID on a SmartPostOrder wrapper. It then writes one
 * SMARTPOST_MANIFEST_ID row per order into custom_fields on a single connection and commits.
 * findShippedNotSubmittedSmartPostOrders excludes orders that have that row, so once the commit
 * succeeds those IDs drop out of its next result.
 */
package com.selsavio.fedexsmartpost;

import com.selsavio.cordage.data.OrderBufferProvider;
import com.selsavio.cordage.fedexsmartpost.FedExSmartpostOrdersManager;
import com.selsavio.cordage.fedexsmartpost.SmartPostOrder;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.data.OrderBuffer;
import com.selsavio.db.Database;
import com.selsavio.db.SInsertStatement;
import com.selsavio.orders.SearchSet;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

public class RS7FedExSmartpostOrdersManager extends FedExSmartpostOrdersManager {
    public void setManifestIdForOrders(Long[] shippedNotSubmitted, DBString manifestIdNumber) {
        Connection myConnection = null;

        try {
            // A connection failure is rethrown unchecked before any tape lock is taken, so the
            // finally block below never runs in that case.
            myConnection = Database.getInstance().getConnection();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        try {
            for (long id : shippedNotSubmitted) {
                // getTapeLock may return null; that ID then skips the wrapper step but still gets
                // its custom_fields row in the second loop.
                Order order = OrderBufferProvider.getInstance().getOrderBuffer().getTapeLock(id);

                if (order != null) {
                    SmartPostOrder smartPostOrder = new SmartPostOrder(order);
                    smartPostOrder.setManifestId(manifestIdNumber);
                }
            }

            SInsertStatement insert = new SInsertStatement("custom_fields");

            insert.addColumns(new String[] {"trueid","name","value"});
            insert.setDuplicateUpdate(true);
            insert.finalizeColumnsAndConnect(myConnection);

            // Every ID in the array gets a row, and all rows carry the same manifestIdNumber.
            for (long id : shippedNotSubmitted) {
                insert.setDBType("trueid", DBLong.of(id));
                insert.setDBType("name", DBString.of("SMARTPOST_MANIFEST_ID"));
                insert.setDBType("value", manifestIdNumber);
                insert.insert();
            }


            insert.close();
            // The commit comes only after every row is inserted; an SQLException from any insert
            // skips it and is rethrown as a RuntimeException.
            myConnection.commit();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        finally {
            Database.safeClose(myConnection);

            // Releases the tape lock for every ID in the array, including IDs whose getTapeLock
            // returned null, whether or not the inserts succeeded.
            for (long id : shippedNotSubmitted) {
                OrderBufferProvider.getInstance().getOrderBuffer().releaseTapeLock(id);
            }
        }
    }

    public long[] findShippedNotSubmittedSmartPostOrders() {
        // Works on a copy so that the two conditions added below are not added to the shared
        // SEARCH_SET_SHIPPED.
        SearchSet searchSet = OrderBuffer.SEARCH_SET_SHIPPED.copy();
        ArrayList arrayList = new ArrayList();

        // Shipped via Fedex Smartpost
        arrayList.clear();
        arrayList.add("FedEx SmartPost");
        searchSet.addHorizontalAndSet("(orders.shipvia = ?)", arrayList);

        // Manifest number not set
        arrayList.clear();
        arrayList.add("SMARTPOST_MANIFEST_ID");
        // Excludes any order that has a SMARTPOST_MANIFEST_ID custom field, whatever its value;
        // this is the same row that setManifestIdForOrders writes.
        searchSet.addHorizontalAndSet("not exists (select * from custom_fields where custom_fields.trueid = orders.trueid and custom_fields.name = ?)", arrayList);

        return OrderBufferProvider.getInstance().getOrderBuffer().getOrderIds(searchSet);
    }
}
