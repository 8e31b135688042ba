/*
 * Prints to standard output a field-by-field comparison of two order collections, and a readable
 * dump of one collection. dumpDifferences walks both collections in step, comparing the orders
 * found at the same position, and sends each pair of text values through printDiff, which prints
 * only when the two differ. Dates in both dumps pass through formatDate and the shared
 * DATE_TIME_FORMATTER, so they print in one pattern and in the JVM's default time zone. Nothing is
 * returned or changed; every result is a console line.
 */
package com.selsavio.util;

import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.orders.OrderItem;
import com.selsavio.cordage.util.dbtypes.DBDate;
import com.selsavio.orders.CoreOrderItemService;
import com.selsavio.orders.CoreOrderService;
import com.selsavio.orders.OrderCollection;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class OrderDebug {
    public static void dumpDifferences(@NotNull OrderCollection o1s, @NotNull OrderCollection o2s) {
        // Orders are paired by position, so a size mismatch makes the pairing meaningless; only
        // the two counts are printed and no order is compared.
        if (o1s.size() != o2s.size()) {
            System.out.println("Different number of orders: "+o1s.size()+" orders in first collection and "+o2s.size()+" in second collection.");
            return;
        }
        Iterator<Order> i1 = o1s.iterator();
        Iterator<Order> i2 = o2s.iterator();
        // i2 needs no hasNext check because both collections were just shown to hold the same
        // number of orders.
        while (i1.hasNext()) {
            Order o1 = i1.next();
            Order o2 = i2.next();

            // A pair with different ids is reported and skipped, but the walk goes on, so one
            // misplaced order shows as a mismatch at its position instead of stopping the
            // comparison.
            if (!o1.getId().equals(o2.getId())) {
                System.out.println("Different orders in collection: "+o1.getId()+" and "+o2.getId());
                continue;
            }

            System.out.println("Comparing "+o1.getId());

            printDiff("trueid", o1.getTrueId().toString(), o2.getTrueId().toString());
            printDiff("order number", o1.getOrderNumberEffective().toString(), o2.getOrderNumberEffective().toString());
            Iterator a1i = o1.aliasIterator();
            Iterator a2i = o2.aliasIterator();
            // Aliases are compared by position. If o2 runs out first, the break names o1's surplus
            // alias; if o1 runs out first, the check after the loop names o2's next alias. Either
            // way only the first surplus alias is printed.
            while (a1i.hasNext()) {
                String a1alias = (String)a1i.next();
                if (!a2i.hasNext()) {
                    System.out.println("Unequal number of aliases: o1 has at least "+a1alias+" which o2 doesn't.");
                    break;
                }
                String a2alias = (String)a2i.next();
                printDiff("alias", a1alias, a2alias);
            }
            if (a2i.hasNext()) {
                System.out.println("Unequal number of aliases: o2 has at least "+a2i.next()+" which o1 doesn't.");
            }
            // Money values are compared as their two-decimal text rather than as numbers.
            printDiff("total", CoreOrderService.getCalculatedTotal(o1).toStringWithDecimals(2), CoreOrderService.getCalculatedTotal(o2).toStringWithDecimals(2));
            printDiff("billed tax", o1.getTax().toStringWithDecimals(2), o2.getTax().toStringWithDecimals(2));
            printDiff("billed ship cost", o1.getBilledShipCost().toStringWithDecimals(2), o2.getBilledShipCost().toStringWithDecimals(2));
            printDiff("actual ship cost", o1.getActualShipCost().toStringWithDecimals(2), o2.getActualShipCost().toStringWithDecimals(2));
            printDiff("order time", formatDate(o1.getOrderDBDate()), formatDate(o2.getOrderDBDate()));
            printDiff("import time", formatDate(o1.getImportDBDate()), formatDate(o2.getImportDBDate()));
            printDiff("ship time", formatDate(o1.getShipDBDate()), formatDate(o2.getShipDBDate()));
            printDiff("ship address", o1.getShippingAddress().toString(), o2.getShippingAddress().toString());
            printDiff("bill address", o1.getBillingAddress().toString(), o2.getBillingAddress().toString());
            printDiff("ship type", o1.getShipType().toString(), o2.getShipType().toString());
            // For each flag only o1's value is printed, since o2's is known to be the opposite.
            if (o1.hasShipped() != o2.hasShipped()) {
                System.out.print("Difference in shipping status. o1 has shipped: ");
                System.out.println(o1.hasShipped());
            }
            if (o1.hasToShip() != o2.hasToShip()) {
                System.out.print("Difference in to ship status. o1 has to ship: ");
                System.out.println(o1.hasToShip());
            }
            if (o1.isArchived() != o2.isArchived() ) {
                System.out.print("Difference in archive status. o1 has archived: ");
                System.out.println(o1.isArchived());
            }
            if (o1.isEditableEffective() != o2.isEditableEffective() ) {
                System.out.print("Difference in editable status. o1 has editable: ");
                System.out.println(o1.isEditableEffective());
            }
            printDiff("source", o1.getSource().toString(), o2.getSource().toString());
            // Items are matched by part number, not position: each item of o1 is looked up by
            // scanning o2's items from the start, so o1's items drive the comparison.
            Iterator fii = o1.iterator();
            while (fii.hasNext()) {
                OrderItem oi1 = (OrderItem)fii.next();
                Iterator sii = o2.iterator();
                // The loop below resets oi2 to null after each non-matching item, so it ends with
                // oi2 holding the match, or null if o2 ran out. With o2 items A, B, C and o1 item
                // B, A is read and reset, then B is read, the condition fails and oi2 stays B; for
                // o1 item D all three are read and reset, leaving null.
                OrderItem oi2 = null;
                // advance through o2's items until one with the same part number is found
                while (sii.hasNext() && !oi1.getPartNumber().toString().equals((oi2 = (OrderItem)sii.next()).getPartNumber().toString())) {
                    oi2 = null;
                }
                // Null means o2 has no item with this part number; the item is reported and the
                // next o1 item is tried.
                if (oi2 == null) {
                    System.out.println("Item "+oi1.getPartNumber()+" in o1 has no match in o2.");
                    continue;
                }
                System.out.println("Comparing "+oi1.getPartNumber()+" to "+oi2.getPartNumber());

                printDiff("Item code", oi1.getPartNumber().toString(), oi2.getPartNumber().toString());
                printDiff("Item ID", oi1.getItemId().toString(), oi2.getItemId().toString());
                printDiff("Description", oi1.getEffectiveDescription().toString(), oi2.getEffectiveDescription().toString());
                printDiff("Pick Location", oi1.getEffectivePickLocation().toString(), oi2.getEffectivePickLocation().toString());
                printDiff("Quantity", String.valueOf(oi1.getQuantity()), String.valueOf(oi2.getQuantity()));
                printDiff("Taxable", oi1.getTaxable().toString(), oi2.getTaxable().toString());
                printDiff("Unit Price", oi1.getEffectiveUnitPrice().toStringWithDecimals(2), oi2.getEffectiveUnitPrice().toStringWithDecimals(2));
                printDiff("URL", CoreOrderItemService.getEffectiveUrl(oi1).toString(), CoreOrderItemService.getEffectiveUrl(oi2).toString());
                printDiff("Weight", oi1.getTotalEffectiveWeight().toStringWithDecimals(2), oi2.getTotalEffectiveWeight().toStringWithDecimals(2));
            }
        }
    }

    /**
     * Returns true when it printed a difference. d1 must be non-null because equals is called on
     * it; a null d2 simply counts as different.
     */
    private static boolean printDiff(String type, @NotNull String d1, String d2) {
        if (!d1.equals(d2)) {
            System.out.println("Different "+type+" found: "+d1+" and "+d2+".");
            return true;
        }
        return false;
    }

    /**
     * The zone is fixed into the formatter when the class loads, so a later change to the JVM
     * default zone does not affect printed dates.
     */
    public final static DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern("MMM dd, yyyy hh:mm:ss a zzz").withZone(DateTimeZone.getDefault());
    private static String formatDate(@NotNull DBDate date) {
        return date.toString(DATE_TIME_FORMATTER, "Unknown");
    }

    /**
     * Items are listed per box through the order's box iterator, not through the order's item list
     * that dumpDifferences uses.
     */
    public static void dumpStructure(@NotNull OrderCollection orders) {
        System.out.println("Contents of OrderCollection:");
        Iterator<Order> i = orders.iterator();

        while (i.hasNext()) {
            Order o = i.next();
            System.out.print("Order '"+o.getId()+"'");
            Iterator aliases = o.aliasIterator();
            if (aliases.hasNext()) {
                String sAlias = "";
                // Each alias adds " 'name' :", so aliases a and b print as "Order 'x' also known
                // as 'a' : 'b' :".
                while (aliases.hasNext()) {
                    sAlias += " '"+aliases.next()+"' :";
                }
                System.out.println(" also known as"+sAlias);
            } else {
                System.out.println();
            }

            System.out.println("  Order was placed at "+formatDate(o.getOrderDBDate())+".");
            System.out.println("  Order was shipped at "+formatDate(o.getShipDBDate())+".");
            System.out.println("  Order shipping address:");
            System.out.println(o.getShippingAddress());
            System.out.println("  Type of shipping requested: "+o.getShipType());
            System.out.println("  Order billing address:");
            System.out.println(o.getBillingAddress());
            Iterator boxes = o.boxIterator();
            while (boxes.hasNext()) {
                OrderBox iBox = (OrderBox)boxes.next();
                // Each box's lines are gathered into one string and printed at once; an item's
                // line is its toString.
                String sItems = "  Box "+iBox.getBoxNumber()+":\n";
                Iterator items = iBox.itemIterator();
                while (items.hasNext()) {
                    sItems += items.next().toString()+"\n";
                }
                System.out.print(sItems);
            }
            // The total is printed with its own toString, not in the two-decimal form used by
            // dumpDifferences.
            System.out.println("  Total order price is $"+CoreOrderService.getCalculatedTotal(o)+".");
        }
    }
}
