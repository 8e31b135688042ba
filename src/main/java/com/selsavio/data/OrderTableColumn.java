/*
 * Defines every column an order table can offer, pairing a virtual field with an
 * OrderTableColumnValue, usually an anonymous subclass that overrides only what differs for that
 * column. Most constants declare a Java type for the cell, mark it read-only, and give a
 * parenthesised SQL fragment. That fragment reads the orders table, the ship_to_address or
 * bill_to_address joins, or a correlated subquery on items, boxes or custom fields matched on
 * orders.trueid. A few constants override applySort instead and push their ORDER BY text straight
 * into an OrderSearchSet, and several override neither. Fragments that concatenate strings or
 * order a GROUP_CONCAT branch on Database.isSqlite(). Callers reach the chosen behaviour through
 * the column field or getColumnValue().
 */
package com.selsavio.data;

import com.selsavio.cordage.data.virtualfields.VirtualField;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.plugins.OrderIssue;
import com.selsavio.db.Database;
import com.selsavio.network.NetworkManager;
import com.selsavio.orders.OrderSearchSet;
import com.selsavio.orders.OrderService;

import org.eclipse.swt.graphics.Image;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Constants are declared in ordinal order, so inserting or moving one shifts the ordinal of every
 * constant after it.
 */
public enum OrderTableColumn {
    /**
     * Icon column: the cell value is an image resource path picked from the order's live state,
     * while sorting uses a separate weighted SQL sum built in getDatabaseExpression.
     */
    ORDER_ISSUES(new OrderTableColumnValue(VirtualField.ORDER_ISSUES) {
        // Picks one icon by precedence. A shipped order shows the lock icon only when another node
        // holds a soft lock, and nothing otherwise. An unshipped order shows the hold icon first,
        // then the lock, then whatever OrderIssue picks from the issue mask. For example, an
        // unshipped order that is both on hold and locked elsewhere shows the hold icon, because
        // the hold test runs first.
        @Override
        @Nullable
        public Object getValueFrom(@NotNull Order order) {
            // Shipped orders skip the hold and issue checks entirely, so a shipped order with
            // issue bits set still shows no issue icon.
            if (order.hasShipped()) {
                // Soft-lock state is asked of OrderService on every call, in both the shipped and
                // the unshipped branch.
                if (OrderService.isSoftLockedBySomeOtherNode(order)) {
                    return "/com/selsavio/images/icons/lock-16x16.png";
                } else {
                    return null;
                }
            } else if (order.isOnHold()) {
                return "/com/selsavio/images/icons/on-hold-icon.png";
            } else if (OrderService.isSoftLockedBySomeOtherNode(order)) {
                return "/com/selsavio/images/icons/lock-16x16.png";
            } else {
                // The whole mask is handed over, and OrderIssue decides which set bit supplies the
                // icon.
                return OrderIssue.getHighestSeverityIssueIcon(order.getIssueMask());
            }
        }

        // Declared as Image while getValueFrom yields a resource path String.
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return Image.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        // Each term adds a distinct power of two: 32 for truestatus bit 1, 16 for a non-zero hold,
        // 8 for a lock owned by a node other than this one, and 4, 2, 1 for issuemask bits 8, 4,
        // 2. Since 32 exceeds 16+8+4+2+1 = 31, each flag outranks all lower ones combined, and
        // every combination yields its own total. Example: an unshipped order on hold with
        // issuemask 6 scores 16+2+1 = 19. The parenthesis opened in the first term closes in the
        // last, and the local node id is read on each call.
        @Override
        public String getDatabaseExpression() {
            // Sort weight: shipped, on hold, locked elsewhere, then issue severities
            return String.format("(0 + (CASE WHEN (orders.truestatus & %d) > 0 THEN %d ELSE 0 END)", 1, 1 << 5) +
                   " + " + String.format("(CASE WHEN orders.hold <> 0 THEN %d ELSE 0 END)", 1 << 4) +
                   " + " + String.format("(CASE WHEN orders.lock_node_id IS NOT NULL AND orders.lock_node_id <> '%s' THEN %d ELSE 0 END)", NetworkManager.getNodeId(), 1 << 3) +
                   " +" + String.format("(CASE WHEN (orders.issuemask & %d) > 0 THEN %d ELSE 0 END)", 8, 1 << 2) +
                   " + " + String.format("(CASE WHEN (orders.issuemask & %d) > 0 THEN %d ELSE 0 END)", 4, 1 << 1) +
                   " + " + String.format("(CASE WHEN (orders.issuemask & %d) > 0 THEN %d ELSE 0 END))", 2, 1 << 0);
        }

        @Override
        @NotNull
        public String getColumnDescription() {
            return "Order Issues [Icon]";
        }

        // Minimum width in the table's width units; the maximum below reuses it.
        @Override
        public int getColumnMinimumWidth() {
            return 37;
        }

        // Returning the minimum as the maximum pins the column at 37, so changing the minimum
        // changes the maximum too.
        @Override
        public int getColumnMaximumWidth() {
            return getColumnMinimumWidth();
        }
    }),
    /**
     * Reads the same truestatus bit (value 1) that ORDER_ISSUES weights at 32 and STATUS sorts on;
     * the fragment yields 1 when the bit is set and 0 otherwise.
     */
    HAS_SHIPPED(new OrderTableColumnValue(VirtualField.HAS_SHIPPED) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return Boolean.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @Override
        public String getDatabaseExpression() {
            return String.format("(orders.truestatus & %d)", 1);
        }
    }),
    PRIMARY_ID(new OrderTableColumnValue(VirtualField.PRIMARY_ID) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @NotNull
        @Override
        public String getDatabaseExpression() {
            return "(orders.id)";
        }
    }),
    ORDER_NUMBER(new OrderTableColumnValue(VirtualField.ORDER_NUMBER) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @NotNull
        @Override
        public String getDatabaseExpression() {
            return "(orders.numid)";
        }
    }),
    SHIP_TO_COMPANY(new OrderTableColumnValue(VirtualField.SHIP_TO_COMPANY) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @NotNull
        @Override
        public String getDatabaseExpression() {
            return "(ship_to_address.company)";
        }
    }),
    /**
     * Builds the same full-name expression as SHIP_TO_NAME over the ship-to join.
     */
    SHIP_TO(new OrderTableColumnValue(VirtualField.SHIP_TO) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @NotNull
        @Override
        public String getDatabaseExpression() {
            // On SQLite, || returns NULL when either side is NULL, so COALESCE falls back to the
            // first name alone, then the last name alone, then ''. Example: nameFirst 'Ann' with
            // nameLast NULL gives 'Ann'; both NULL gives ''.
            if (Database.isSqlite()) {
                return "(COALESCE(" +
                       "ship_to_address.nameFirst || ' ' || ship_to_address.nameLast, " +
                       "ship_to_address.nameFirst, " +
                       "ship_to_address.nameLast, ''))";
            } else {
                // CONCAT_WS skips NULL arguments, so one missing half yields the other half
                // without a stray separator.
                return "(CONCAT_WS(' ', ship_to_address.nameFirst, ship_to_address.nameLast))";
            }
        }
    }),
    SHIP_TO_EMAIL(new OrderTableColumnValue(VirtualField.SHIP_TO_EMAIL) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @NotNull
        @Override
        public String getDatabaseExpression() {
            return "(ship_to_address.email)";
        }
    }),
    SHIP_TO_ADDRESS_1(new OrderTableColumnValue(VirtualField.SHIP_TO_ADDRESS_1) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @NotNull
        @Override
        public String getDatabaseExpression() {
            return "(ship_to_address.address1)";
        }
    }),
    SHIP_TO_ADDRESS_2(new OrderTableColumnValue(VirtualField.SHIP_TO_ADDRESS_2) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @NotNull
        @Override
        public String getDatabaseExpression() {
            return "(ship_to_address.address2)";
        }
    }),
    SHIP_TO_CITY(new OrderTableColumnValue(VirtualField.SHIP_TO_CITY) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @NotNull
        @Override
        public String getDatabaseExpression() {
            return "(ship_to_address.city)";
        }
    }),
    SHIP_TO_STATE(new OrderTableColumnValue(VirtualField.SHIP_TO_STATE) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @NotNull
        @Override
        public String getDatabaseExpression() {
            return "(ship_to_address.state)";
        }
    }),
    SHIP_TO_ZIP(new OrderTableColumnValue(VirtualField.SHIP_TO_ZIP) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @NotNull
        @Override
        public String getDatabaseExpression() {
            return "(ship_to_address.zip)";
        }
    }),
    SHIP_TO_COUNTRY(new OrderTableColumnValue(VirtualField.SHIP_TO_COUNTRY) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @NotNull
        @Override
        public String getDatabaseExpression() {
            return "(ship_to_address.country)";
        }
    }),
    SHIP_TO_PHONE(new OrderTableColumnValue(VirtualField.SHIP_TO_PHONE) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @NotNull
        @Override
        public String getDatabaseExpression() {
            return "(ship_to_address.phone)";
        }
    }),
    /**
     * Same expression as SHIP_TO, kept as its own constant so each virtual field has a column.
     */
    SHIP_TO_NAME(new OrderTableColumnValue(VirtualField.SHIP_TO_NAME) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @NotNull
        @Override
        public String getDatabaseExpression() {
            // Same NULL fallback chain as SHIP_TO on SQLite.
            if (Database.isSqlite()) {
                return "(COALESCE(" +
                       "ship_to_address.nameFirst || ' ' || ship_to_address.nameLast, " +
                       "ship_to_address.nameFirst, " +
                       "ship_to_address.nameLast, ''))";
            } else {
                return "(CONCAT_WS(' ', ship_to_address.nameFirst, ship_to_address.nameLast))";
            }
        }
    }),
    /**
     * Full-name expression like SHIP_TO, but over the bill_to_address join.
     */
    BILL_TO(new OrderTableColumnValue(VirtualField.BILL_TO) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @NotNull
        @Override
        public String getDatabaseExpression() {
            // On SQLite the chain is full name, first name, last name, then ''; elsewhere
            // CONCAT_WS drops whichever half is NULL.
            if (Database.isSqlite()) {
                return "(COALESCE(" +
                       "bill_to_address.nameFirst || ' ' || bill_to_address.nameLast, " +
                       "bill_to_address.nameFirst, " +
                       "bill_to_address.nameLast, ''))";
            } else {
                return "(CONCAT_WS(' ', bill_to_address.nameFirst, bill_to_address.nameLast))";
            }
        }
    }),
    BILL_TO_PHONE(new OrderTableColumnValue(VirtualField.BILL_TO_PHONE) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @NotNull
        @Override
        public String getDatabaseExpression() {
            return "(bill_to_address.phone)";
        }
    }),
    BILL_TO_ZIP(new OrderTableColumnValue(VirtualField.BILL_TO_ZIP) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @NotNull
        @Override
        public String getDatabaseExpression() {
            return "(bill_to_address.zip)";
        }
    }),
    BILL_TO_COMPANY(new OrderTableColumnValue(VirtualField.BILL_TO_COMPANY) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @NotNull
        @Override
        public String getDatabaseExpression() {
            return "(bill_to_address.company)";
        }
    }),
    /**
     * Same expression as BILL_TO.
     */
    BILL_TO_NAME(new OrderTableColumnValue(VirtualField.BILL_TO_NAME) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @NotNull
        @Override
        public String getDatabaseExpression() {
            if (Database.isSqlite()) {
                return "(COALESCE(" +
                       "bill_to_address.nameFirst || ' ' || bill_to_address.nameLast, " +
                       "bill_to_address.nameFirst, " +
                       "bill_to_address.nameLast, ''))";
            } else {
                return "(CONCAT_WS(' ', bill_to_address.nameFirst, bill_to_address.nameLast))";
            }
        }
    }),
    BILL_TO_ADDRESS_1(new OrderTableColumnValue(VirtualField.BILL_TO_ADDRESS_1) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @NotNull
        @Override
        public String getDatabaseExpression() {
            return "(bill_to_address.address1)";
        }
    }),
    BILL_TO_ADDRESS_2(new OrderTableColumnValue(VirtualField.BILL_TO_ADDRESS_2) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @NotNull
        @Override
        public String getDatabaseExpression() {
            return "(bill_to_address.address2)";
        }
    }),
    BILL_TO_CITY(new OrderTableColumnValue(VirtualField.BILL_TO_CITY) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @NotNull
        @Override
        public String getDatabaseExpression() {
            return "(bill_to_address.city)";
        }
    }),
    BILL_TO_STATE(new OrderTableColumnValue(VirtualField.BILL_TO_STATE) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @NotNull
        @Override
        public String getDatabaseExpression() {
            return "(bill_to_address.state)";
        }
    }),
    BILL_TO_COUNTRY(new OrderTableColumnValue(VirtualField.BILL_TO_COUNTRY) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @NotNull
        @Override
        public String getDatabaseExpression() {
            return "(bill_to_address.country)";
        }
    }),
    BILL_TO_EMAIL(new OrderTableColumnValue(VirtualField.BILL_TO_EMAIL) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @NotNull
        @Override
        public String getDatabaseExpression() {
            return "(bill_to_address.email)";
        }
    }),
    /**
     * Sorts on the raw ordertime value of the order.
     */
    ORDER_DATE(new OrderTableColumnValue(VirtualField.ORDER_DATE) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @NotNull
        @Override
        public String getDatabaseExpression() {
            return "(orders.ordertime)";
        }
    }),
    ORDER_DATE_DATE_ONLY(new OrderTableColumnValue(VirtualField.ORDER_DATE_DATE_ONLY) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @NotNull
        @Override
        public String getDatabaseExpression() {
            return "(orders.ordertime)";
        }
    }),
    /**
     * The full, date-only and time-only order-date columns all sort on orders.ordertime, so this
     * column orders rows by full timestamp, not by time of day alone.
     */
    ORDER_DATE_TIME_ONLY(new OrderTableColumnValue(VirtualField.ORDER_DATE_TIME_ONLY) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @NotNull
        @Override
        public String getDatabaseExpression() {
            return "(orders.ordertime)";
        }
    }),
    IS_ALREADY_IMPORTED(new OrderTableColumnValue(VirtualField.IS_ALREADY_IMPORTED) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @NotNull
        @Override
        public String getDatabaseExpression() {
            // True in the default (empty) namespace. Sorting orders on that flag only, not on any
            // import detail.
            return "(orders.namespace = '')";
        }
    }),
    /**
     * Sorts on the raw importtime value of the order.
     */
    IMPORT_DATE(new OrderTableColumnValue(VirtualField.IMPORT_DATE) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @NotNull
        @Override
        public String getDatabaseExpression() {
            return "(orders.importtime)";
        }
    }),
    IMPORT_DATE_DATE_ONLY(new OrderTableColumnValue(VirtualField.IMPORT_DATE_DATE_ONLY) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @NotNull
        @Override
        public String getDatabaseExpression() {
            return "(orders.importtime)";
        }
    }),
    /**
     * Like the order-date variants, all three import-date columns share orders.importtime, so rows
     * sort by full timestamp here as well.
     */
    IMPORT_DATE_TIME_ONLY(new OrderTableColumnValue(VirtualField.IMPORT_DATE_TIME_ONLY) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @NotNull
        @Override
        public String getDatabaseExpression() {
            return "(orders.importtime)";
        }
    }),
    /**
     * Shipped time; FUTURE_SHIP_DATE below reads a separate futureshiptime column.
     */
    SHIP_DATE(new OrderTableColumnValue(VirtualField.SHIP_DATE) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @NotNull
        @Override
        public String getDatabaseExpression() {
            return "(orders.shiptime)";
        }
    }),
    FUTURE_SHIP_DATE(new OrderTableColumnValue(VirtualField.FUTURE_SHIP_DATE) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @NotNull
        @Override
        public String getDatabaseExpression() {
            return "(orders.futureshiptime)";
        }
    }),
    SHIP_DATE_DATE_ONLY(new OrderTableColumnValue(VirtualField.SHIP_DATE_DATE_ONLY) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @NotNull
        @Override
        public String getDatabaseExpression() {
            return "(orders.shiptime)";
        }
    }),
    /**
     * All three ship-date columns share orders.shiptime, so this time-only column still sorts by
     * full timestamp.
     */
    SHIP_DATE_TIME_ONLY(new OrderTableColumnValue(VirtualField.SHIP_DATE_TIME_ONLY) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @NotNull
        @Override
        public String getDatabaseExpression() {
            return "(orders.shiptime)";
        }
    }),
    SHIP_VIA(new OrderTableColumnValue(VirtualField.SHIP_VIA) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @NotNull
        @Override
        public String getDatabaseExpression() {
            return "(orders.shipvia)";
        }
    }),
    SHIP_TYPE(new OrderTableColumnValue(VirtualField.SHIP_TYPE) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @NotNull
        @Override
        public String getDatabaseExpression() {
            return "(orders.shiptype)";
        }
    }),
    /**
     * Joins shipvia and shiptype with a single space into one sort key.
     */
    SHIPPING_METHOD(new OrderTableColumnValue(VirtualField.SHIPPING_METHOD) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @NotNull
        @Override
        public String getDatabaseExpression() {
            // Same NULL-tolerant concatenation as the name columns: with shiptype NULL the key is
            // shipvia alone, and with both NULL it is ''.
            if (Database.isSqlite()) {
                return "(COALESCE(orders.shipvia || ' ' || orders.shiptype, orders.shipvia, orders.shiptype, ''))";
            } else {
                return "(CONCAT_WS(' ', orders.shipvia, orders.shiptype))";
            }
        }
    }),
    SHIPPED_WITH_ACCOUNT(new OrderTableColumnValue(VirtualField.SHIPPED_WITH_ACCOUNT) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        // Sorting comes from a custom_fields lookup appended straight to the search set's ORDER
        // BY, with no database expression defined here. The scalar subquery gives NULL when the
        // order has no row under that name.
        @Override
        public void applySort(@NotNull OrderSearchSet base) {
            base.addOrderBy("(SELECT value FROM custom_fields cf WHERE orders.trueid = cf.trueid AND name='" +
                    Order.CustomNames.SHIPPED_WITH_ACCOUNT + "')");
        }
    }),
    /**
     * Overrides only the column class and editability; value, expression and sort are all
     * inherited from OrderTableColumnValue.
     */
    SHIPPER(new OrderTableColumnValue(VirtualField.SHIPPER) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }
    }),
    /**
     * Like SHIPPER, everything beyond class and editability is inherited.
     */
    DELIVERY_CONFIRMATION(new OrderTableColumnValue(VirtualField.DELIVERY_CONFIRMATION) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }
    }),
    /**
     * Like SHIPPER, everything beyond class and editability is inherited.
     */
    SIGNATURE_REQUIRED(new OrderTableColumnValue(VirtualField.SIGNATURE_REQUIRED) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }
    }),
    /**
     * Like SHIPPER, everything beyond class and editability is inherited.
     */
    ADULT_SIGNATURE_REQUIRED(new OrderTableColumnValue(VirtualField.ADULT_SIGNATURE_REQUIRED) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }
    }),
    /**
     * COUNT(*) gives 0 for an order with no boxes, so box-less orders sort as zero rather than
     * NULL.
     */
    BOX_COUNT(new OrderTableColumnValue(VirtualField.BOX_COUNT) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return Integer.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @NotNull
        @Override
        public String getDatabaseExpression() {
            return "(SELECT COUNT(*) FROM boxes b WHERE orders.trueid=b.trueid)";
        }
    }),
    /**
     * Sums quantities rather than counting rows, so two lines of quantity 3 and 1 give 4. An order
     * with no items gets NULL from SUM, not 0.
     */
    ITEM_COUNT(new OrderTableColumnValue(VirtualField.ITEM_COUNT) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return Integer.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @NotNull
        @Override
        public String getDatabaseExpression() {
            return "(SELECT SUM(quantity) FROM items i WHERE orders.trueid=i.trueid)";
        }
    }),
    TOTAL(new OrderTableColumnValue(VirtualField.TOTAL) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @NotNull
        @Override
        public String getDatabaseExpression() {
            return "(orders.total)";
        }
    }),
    TOTAL_CURRENCY(new OrderTableColumnValue(VirtualField.TOTAL_CURRENCY) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @NotNull
        @Override
        public String getDatabaseExpression() {
            return "(orders.total_currency)";
        }
    }),
    /**
     * Computed from the order's boxes, unlike BILLED_SHIP_COST, which reads a stored order column.
     */
    SHIP_COST(new OrderTableColumnValue(VirtualField.SHIP_COST) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @NotNull
        @Override
        public String getDatabaseExpression() {
            // Adds shipcost over every box of the order; with no boxes there is no group, so the
            // subquery returns NULL.
            return "(SELECT SUM(b.shipcost) FROM boxes b WHERE b.trueid=orders.trueid GROUP BY trueid)";
        }
    }),
    SHIP_COST_CURRENCY(new OrderTableColumnValue(VirtualField.SHIP_COST_CURRENCY) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @NotNull
        @Override
        public String getDatabaseExpression() {
            return "(orders.shipping_currency)";
        }
    }),
    /**
     * Tests truestatus bit 2, so the fragment yields 2 when set and 0 otherwise, not 1.
     */
    TO_SHIP(new OrderTableColumnValue(VirtualField.TO_SHIP) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return Boolean.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @Override
        public String getDatabaseExpression() {
            return String.format("(orders.truestatus & %d)", 2);
        }
    }),
    VALIDATED(new OrderTableColumnValue(VirtualField.VALIDATED) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return Boolean.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        // Sorts by the sum of the ship-from and ship-to validated columns. If either side is NULL,
        // the whole sum is NULL.
        @Override
        public void applySort(@NotNull OrderSearchSet base) {
            base.addOrderBy("(ship_from_address.validated + ship_to_address.validated)");
        }
    }),
    /**
     * Computed from items at sort time, whereas OVERRIDE_WEIGHT reads box weights.
     */
    CALCULATED_WEIGHT(new OrderTableColumnValue(VirtualField.CALCULATED_WEIGHT) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        // Each item line counts as quantity times unitweight. When unitweight is NULL, the catalog
        // weight from prodid_data is used instead, matched on the item code trimmed and
        // upper-cased. Example: quantity 3 with a NULL unitweight and a catalog weight of 2
        // contributes 6. A line with neither weight contributes NULL, which SUM ignores.
        @Override
        public void applySort(@NotNull OrderSearchSet base) {
            base.addOrderBy("(SELECT SUM(quantity*IFNULL(unitweight,(SELECT p.weight FROM prodid_data AS p WHERE code=TRIM(UPPER(items.code))))) FROM items WHERE items.trueid=orders.trueid)");
        }
    }),
    OVERRIDE_WEIGHT(new OrderTableColumnValue(VirtualField.OVERRIDE_WEIGHT) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @NotNull
        @Override
        public String getDatabaseExpression() {
            // Sums the weight column of the order's boxes; an order with no boxes gets NULL.
            return "(SELECT SUM(weight) FROM boxes WHERE boxes.trueid=orders.trueid)";
        }
    }),
    /**
     * Like SHIPPER, everything beyond class and editability is inherited.
     */
    WHOLE_POUNDS_WEIGHT(new OrderTableColumnValue(VirtualField.WHOLE_POUNDS_WEIGHT) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }
    }),
    /**
     * Like SHIPPER, everything beyond class and editability is inherited.
     */
    OUNCES_ABOVE_WHOLE_POUNDS_WEIGHT(new OrderTableColumnValue(VirtualField.OUNCES_ABOVE_WHOLE_POUNDS_WEIGHT) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }
    }),
    PO_NUMBER(new OrderTableColumnValue(VirtualField.PO_NUMBER) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        // Scalar lookup in order-level custom_fields under the PO_NUMBER name; orders without that
        // row get NULL.
        @NotNull
        @Override
        public String getDatabaseExpression() {
            return "(SELECT value FROM custom_fields cf WHERE orders.trueid = cf.trueid AND name='" +
                   Order.CustomNames.PO_NUMBER.getName() + "')";
        }
    }),
    INVOICE_NUMBER(new OrderTableColumnValue(VirtualField.INVOICE_NUMBER) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        // Same lookup pattern as PO_NUMBER, under the INVOICE_NUMBER name.
        @NotNull
        @Override
        public String getDatabaseExpression() {
            return "(SELECT value FROM custom_fields cf WHERE orders.trueid = cf.trueid AND name='" +
                   Order.CustomNames.INVOICE_NUMBER.getName() + "')";
        }
    }),
    REFERENCE_1(new OrderTableColumnValue(VirtualField.REFERENCE_1) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        // Reads order-level custom_fields, while REFERENCE_2 reads box_custom_fields; both take
        // their names from OrderBox.CustomNames.
        @Override
        public void applySort(@NotNull OrderSearchSet base) {
            base.addOrderBy("(SELECT value FROM custom_fields cf WHERE orders.trueid = cf.trueid AND name='" +
                    OrderBox.CustomNames.REFERENCE_1 + "')");
        }
    }),
    REFERENCE_2(new OrderTableColumnValue(VirtualField.REFERENCE_2) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        // Sorts on box_custom_fields matched by order trueid, through applySort rather than a
        // database expression.
        @Override
        public void applySort(@NotNull OrderSearchSet base) {
            base.addOrderBy("(SELECT value FROM box_custom_fields cf WHERE orders.trueid = cf.trueid AND name='" +
                    OrderBox.CustomNames.REFERENCE_2 + "')");
        }
    }),
    /**
     * The five custom-field columns share OrderTableColumnCustomField. The second argument runs 0
     * through 4, one below the number in the constant name.
     */
    CUSTOM_FIELD_1(new OrderTableColumnCustomField(VirtualField.CUSTOM_FIELD_1, 0)),
    CUSTOM_FIELD_2(new OrderTableColumnCustomField(VirtualField.CUSTOM_FIELD_2, 1)),
    CUSTOM_FIELD_3(new OrderTableColumnCustomField(VirtualField.CUSTOM_FIELD_3, 2)),
    CUSTOM_FIELD_4(new OrderTableColumnCustomField(VirtualField.CUSTOM_FIELD_4, 3)),
    CUSTOM_FIELD_5(new OrderTableColumnCustomField(VirtualField.CUSTOM_FIELD_5, 4)),
    SOURCE(new OrderTableColumnValue(VirtualField.SOURCE) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @NotNull
        @Override
        public String getDatabaseExpression() {
            return "(orders.source)";
        }
    }),
    /**
     * Like SHIPPER, everything beyond class and editability is inherited.
     */
    STORE(new OrderTableColumnValue(VirtualField.STORE) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }
    }),
    STATUS(new OrderTableColumnValue(VirtualField.STATUS) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        // Sorts only on the shipped bit (value 1), the same test HAS_SHIPPED uses, so rows split
        // into two groups: bit set or not.
        @Override
        public String getDatabaseExpression() {
            return String.format("(orders.truestatus & %d)", 1);
        }
    }),
    GIFT(new OrderTableColumnValue(VirtualField.GIFT) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        // Looks up the custom field literally named GIFT rather than a CustomNames constant.
        @Override
        public void applySort(@NotNull OrderSearchSet base) {
            base.addOrderBy("(SELECT value FROM custom_fields cf WHERE orders.trueid = cf.trueid AND name='GIFT')");
        }
    }),
    BILLED_SHIP_COST(new OrderTableColumnValue(VirtualField.BILLED_SHIP_COST) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        // Reads the billedshipping value stored on the order, not a sum over boxes as SHIP_COST
        // does.
        @NotNull
        @Override
        public String getDatabaseExpression() {
            return "(orders.billedshipping)";
        }
    }),
    BILLED_SHIP_COST_CURRENCY(new OrderTableColumnValue(VirtualField.BILLED_SHIP_COST_CURRENCY) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @NotNull
        @Override
        public String getDatabaseExpression() {
            return "(orders.billedshipping_currency)";
        }
    }),
    INSURANCE_VALUE(new OrderTableColumnValue(VirtualField.INSURANCE_VALUE) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        // Adds the INSURED_VALUE box custom field across all boxes of the order; orders without
        // any such row get NULL.
        @NotNull
        @Override
        public String getDatabaseExpression() {
            return "(SELECT SUM(bcf.value) FROM box_custom_fields bcf " +
                   "WHERE bcf.name='INSURED_VALUE' " +
                   "AND bcf.trueid=orders.trueid " +
                   "GROUP BY trueid" +
                   ")";
        }
    }),
    /**
     * Like SHIPPER, everything beyond class and editability is inherited.
     */
    INSURANCE_VALUE_CURRENCY(new OrderTableColumnValue(VirtualField.INSURANCE_VALUE_CURRENCY) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }
    }),
    THIRD_PARTY_INSURANCE_STATUS(new OrderTableColumnValue(VirtualField.THIRD_PARTY_INSURANCE_STATUS) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return Boolean.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        // The sort key is the SS_TRANSACTION_ID value itself, so orders with no such box field
        // (NULL) sort apart from those that have one. GROUP BY trueid over a single trueid keeps
        // the result to one row.
        @NotNull
        @Override
        public String getDatabaseExpression() {
            return "(SELECT bcf.value FROM box_custom_fields bcf " +
                   "WHERE bcf.name='SS_TRANSACTION_ID' " +
                   "AND bcf.trueid=orders.trueid " +
                   "GROUP BY trueid" +
                   ")";
        }
    }),
    /**
     * Like SHIPPER, everything beyond class and editability is inherited.
     */
    THIRD_PARTY_INSURANCE_ID(new OrderTableColumnValue(VirtualField.THIRD_PARTY_INSURANCE_ID) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return Boolean.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }
    }),
    PRINT_STATUS(new OrderTableColumnValue(VirtualField.PRINT_STATUS) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        // Sorts on the printed_at value of the order.
        @NotNull
        @Override
        public String getDatabaseExpression() {
            return "(orders.printed_at)";
        }
    }),
    MESSAGE(new OrderTableColumnValue(VirtualField.MESSAGE) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        // Adds orders.message to ORDER BY directly through applySort, without a database
        // expression defined here.
        @Override
        public void applySort(@NotNull OrderSearchSet base) {
            base.addOrderBy("(orders.message)");
        }
    }),
    PRODUCT_DESCRIPTIONS(new OrderTableColumnValue(VirtualField.PRODUCT_DESCRIPTIONS) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        // For each item, a description that is non-NULL and not blank after TRIM wins. Otherwise
        // the catalog description is used, through a LEFT JOIN so items without a catalog row
        // still take part. Example: an item description of spaces trims to '' and falls back to
        // p.description.
        @NotNull
        @Override
        public String getDatabaseExpression() {
            // Built on every call but appended only off SQLite, so only other databases sort the
            // descriptions inside GROUP_CONCAT. On SQLite they come out in whatever order SQLite
            // gathers them.
            String groupConcatOrderBy =
                "               ORDER BY (CASE WHEN (i.description IS NOT NULL AND TRIM(i.description) != '') THEN i.description\n" +
                "                       ELSE p.description\n" +
                "                       END)";

            // An item whose own and catalog descriptions are both NULL yields NULL, which
            // GROUP_CONCAT leaves out of the list.
            return "(SELECT GROUP_CONCAT(\n" +
                   "               (CASE WHEN (i.description IS NOT NULL AND TRIM(i.description) != '') THEN i.description\n" +
                   "                   ELSE p.description\n" +
                   "                   END) \n" +
                   (!Database.isSqlite() ? groupConcatOrderBy : "") +
                   "           )\n" +
                   "       FROM items i\n" +
                   "       LEFT JOIN prodid_data p ON (i.code = p.code)\n" +
                   "       WHERE i.trueid=orders.trueid\n" +
                   "       GROUP BY i.trueid\n" +
                   ")";
        }
    }),
    PART_NUMBERS(new OrderTableColumnValue(VirtualField.PART_NUMBERS) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @NotNull
        @Override
        public String getDatabaseExpression() {
            // Joins raw item codes with no catalog fallback and no ordering clause.
            return "(SELECT group_concat(code) FROM items WHERE items.trueid=orders.trueid GROUP BY items.trueid)";
        }
    }),
    PICK_LOCATIONS(new OrderTableColumnValue(VirtualField.PICK_LOCATIONS) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        // Same pattern as PRODUCT_DESCRIPTIONS, applied to picklocation: a non-blank item pick
        // location wins over the catalog one.
        @NotNull
        @Override
        public String getDatabaseExpression() {
            // Appended only when not on SQLite, like the description ordering.
            String groupConcatOrderBy =
                "               ORDER BY (CASE WHEN (i.picklocation IS NOT NULL AND TRIM(i.picklocation) != '') THEN i.picklocation\n" +
                "                       ELSE p.picklocation\n" +
                "                       END)";

            return "(SELECT GROUP_CONCAT(\n" +
                   "               (CASE WHEN (i.picklocation IS NOT NULL AND TRIM(i.picklocation) != '') THEN i.picklocation\n" +
                   "                   ELSE p.picklocation\n" +
                   "                   END) \n" +
                    (!Database.isSqlite() ? groupConcatOrderBy : "") +
                   "           )\n" +
                   "       FROM items i\n" +
                   "       LEFT JOIN prodid_data p ON (i.code = p.code)\n" +
                   "       WHERE i.trueid=orders.trueid\n" +
                   "       GROUP BY i.trueid\n" +
                   ")";
        }
    }),
    PRODUCT_URL(new OrderTableColumnValue(VirtualField.PRODUCT_URL) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @NotNull
        @Override
        public String getDatabaseExpression() {
            // Plain concatenation of item urls with no fallback or ordering; NULL urls are skipped
            // by GROUP_CONCAT.
            return "(SELECT GROUP_CONCAT(i.url) FROM items i WHERE i.trueid=orders.trueid GROUP BY i.trueid)";
        }
    }),
    PRODUCT_CONDITION(new OrderTableColumnValue(VirtualField.PRODUCT_CONDITION) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @NotNull
        @Override
        public String getDatabaseExpression() {
            // Plain concatenation of item conditions, built the same way as PRODUCT_URL.
            return "(SELECT GROUP_CONCAT(i.condition_) FROM items i WHERE i.trueid=orders.trueid GROUP BY i.trueid)";
        }
    }),
    TRACKING_NUMBERS(new OrderTableColumnValue(VirtualField.TRACKING_NUMBERS) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        // The expression joins every box's tracking number of the order into one string.
        @NotNull
        @Override
        public String getDatabaseExpression() {
            return "(SELECT GROUP_CONCAT(b.trackingnumber) FROM boxes b WHERE b.trueid=orders.trueid GROUP BY b.trueid)";
        }

        // The only search-expression override here: searches compare against the trackingnumber of
        // the any_random_box alias instead of the joined list.
        @NotNull
        @Override
        public String getDatabaseSearchExpression() {
            return "(any_random_box.trackingnumber)";
        }
    }),
    PRODUCT_PRICE(new OrderTableColumnValue(VirtualField.PRODUCT_PRICE) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @NotNull
        @Override
        public String getDatabaseExpression() {
            // Adds unitprice per item line without multiplying by quantity, so lines of quantity 3
            // at 5 and quantity 1 at 2 give 7.
            return "(SELECT SUM(unitprice) FROM items i WHERE orders.trueid=i.trueid)";
        }
    }),
    PRODUCT_WEIGHT(new OrderTableColumnValue(VirtualField.PRODUCT_WEIGHT) {
        @Override
        @NotNull
        public Class<?> getColumnClass() {
            return String.class;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @NotNull
        @Override
        public String getDatabaseExpression() {
            // Adds unitweight per item line without quantity, unlike CALCULATED_WEIGHT, and with
            // no catalog fallback.
            return "(SELECT SUM(unitweight) FROM items i WHERE orders.trueid=i.trueid)";
        }
    });

    /**
     * Behaviour object for this constant. Being final, it is fixed at construction, and every user
     * of the constant shares the same instance.
     */
    public final OrderTableColumnValue column;

    /**
     * Each constant passes its own anonymous or custom-field instance, so the override set differs
     * per constant while the enum API stays uniform.
     */
    OrderTableColumn(OrderTableColumnValue column) {
        this.column = column;
    }

    /**
     * Returns the same instance as the public column field.
     */
    public OrderTableColumnValue getColumnValue() {
        return this.column;
    }
}
