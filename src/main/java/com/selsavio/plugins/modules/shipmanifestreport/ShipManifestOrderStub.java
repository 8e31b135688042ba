/*
 * Flattens one order into the printable strings of a manifest row, computing them all in the
 * constructor so the data source can read them after the order's lock is released.
 */
package com.selsavio.plugins.modules.shipmanifestreport;

import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderItem;
import com.selsavio.orders.OrderBoxService;
import com.selsavio.orders.OrderService;

import org.jetbrains.annotations.Nullable;

public class ShipManifestOrderStub {
  private long orderNumber;
  @Nullable
  private String customerID;
  private String customerName;
  private String shipAddress;
  private String shipMethod;
  private String products;
  private String trackingNumber;

  public ShipManifestOrderStub(Order order) {
    // -1 is passed as the fallback value for the number.
    orderNumber = order.getOrderNumberEffective().longValue(-1);
    customerID = order.getCustom("CUSTOMER_NUMBER");
    customerName = order.getShippingAddress().getName().toString();
    // Only box 0 is read, so the order needs at least one box, and tracking numbers on later boxes
    // are not shown.
    trackingNumber = com.selsavio.orders.OrderBoxService.getEffectiveTrackingNumber(order.getBox(0)).toString();

    // Builds two lines, for example "12 Main St / Unit 4\nSpringfield, Ohio 45500"; the " / apt"
    // part appears only when the apt field is set.
    String address = order.getShippingAddress().getAddress1().toString();
    if (order.getShippingAddress().getAddressApt().isSet())
      address = address + " / " + order.getShippingAddress().getAddressApt();
    address = address + "\n" + order.getShippingAddress().getCity();
    address = address + ", " + order.getShippingAddress().getState();
    address = address + " " + order.getShippingAddress().getZip();
    shipAddress = address;

    shipMethod = com.selsavio.orders.OrderService.getEffectiveShipViaProvider(order) + " " + com.selsavio.orders.OrderService.getEffectiveShipType(order);

    products = "";
    // Adds one line per item as "quantity - part number", each ending in a newline, for example "2
    // - AB100\n3 - CD200\n".
    for (OrderItem oi : order) {
      products = products + oi.getQuantity() + " - " + oi.getPartNumber() + "\n";
    }
  }

  public String getCustomerID() {
    return customerID;
  }

  public String getCustomerName() {
    return customerName;
  }

  public long getOrderNumber() {
    return orderNumber;
  }

  public String getProducts() {
    return products;
  }

  public String getShipAddress() {
    return shipAddress;
  }

  public String getShipMethod() {
    return shipMethod;
  }

  public String getTrackingNumber() {
    return trackingNumber;
  }
}
