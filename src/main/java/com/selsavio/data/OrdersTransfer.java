/*
 * Serializes an array of OrderRef to and from a data stream under the type name
 * "ReadyShipperOrder". Only each order's trueid is carried, so unpacking rebuilds refs from ids
 * alone. The unpack side reads in exactly the order the pack side writes.
 */
package com.selsavio.data;

import com.selsavio.orders.OrderRef;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class OrdersTransfer extends TrueByteTransfer {
    /**
     * Created eagerly at class load and returned by getInstance.
     */
    private static final OrdersTransfer instance = new OrdersTransfer();

    public OrdersTransfer() {
        super("ReadyShipperOrder", OrderRef[].class);
    }

    @NotNull
    public static synchronized OrdersTransfer getInstance() {
        return instance;
    }

    // Stream layout: the count as a long, followed by each order's trueid as a long.
    @Override
    public void packObjectToStream(Object object, @NotNull DataOutputStream writeOut) throws IOException {
        OrderRef[] orderRefs = (OrderRef[]) object;
        writeOut.writeLong(orderRefs.length);
        for (OrderRef item : orderRefs) {
            writeOut.writeLong(item.trueid);
        }
    }

    @NotNull
    @Override
    public Object unpackObjectFromStream(@NotNull DataInputStream readIn) throws IOException {
        // The long count is narrowed to int, and its value decides how many ids follow.
        OrderRef[] orderRefs = new OrderRef[(int) readIn.readLong()];
        for (int i = 0; i < orderRefs.length; i++) {
            orderRefs[i] = new OrderRef(readIn.readLong());
        }
        return orderRefs;
    }
}
