/*
 * Serializes arrays of (trueid, itemPk) pairs for a byte transfer registered under a type name and
 * the wrapper array class. Packing writes a count followed by two longs per item, and unpacking
 * reads them back in the same order.
 */
package com.selsavio.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class OrderItemsTransfer extends TrueByteTransfer {
  private static final String MYTYPENAME = "ReadyShipperItem";

  public static class OrderItemWrapper{
    public long trueid;
    public long itemPk;
    public OrderItemWrapper(long trueid, long itempk){
      this.trueid = trueid; this.itemPk = itempk;
    }
  }

  @NotNull
  private static OrderItemsTransfer instance = new OrderItemsTransfer();

  public OrderItemsTransfer() { 
    super(MYTYPENAME, OrderItemWrapper[].class);
  }

  @NotNull
  public static synchronized OrderItemsTransfer getInstance() {
    return instance;
  }

  @Override
  public void packObjectToStream(Object object, @NotNull DataOutputStream writeOut) throws IOException {
    OrderItemWrapper[] orderItemWrapper = (OrderItemWrapper[])object;
    // The count is written as a long and read back cast to int; for example, two items take 8 + 2
    // × 16 = 40 bytes.
    writeOut.writeLong(orderItemWrapper.length);
    for(OrderItemWrapper item: orderItemWrapper){
      writeOut.writeLong(item.trueid);
      writeOut.writeLong(item.itemPk);
    }
  }

  @NotNull @Override
  public Object unpackObjectFromStream(@NotNull DataInputStream readIn) throws IOException {
    OrderItemWrapper[] orderItemsWrapper = new OrderItemWrapper[(int) readIn.readLong()];

    for(int i = 0; i < orderItemsWrapper.length; i++) {
      // Java evaluates arguments left to right, so the first long read becomes trueid and the
      // second itemPk, matching the write order.
      orderItemsWrapper[i] = new OrderItemWrapper(readIn.readLong(), readIn.readLong());
    }

    return orderItemsWrapper;
  }
}
