/*
 * Writes orders to CSV with one row per order item. Each row repeats the order's number, name,
 * address, ship method and tracking number, and puts that item's "quantity - part number" in the
 * Products column.
 */
package com.selsavio.plugins.modules.shipmanifestreport;

import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderItem;
import com.selsavio.cordage.tablestorage.CSVExporter;
import com.selsavio.orders.OrderBoxService;
import com.selsavio.orders.OrderService;

import java.io.File;
import java.io.IOException;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;

public class ShipManifestReportCSVExporter extends CSVExporter {
  public ShipManifestReportCSVExporter(File selectedFile, long[] collection) {
    super(selectedFile, collection);
  }

  @NotNull
  protected String getHeaders() {
    // The six headers are in the same order as the oData indexes 0 to 5 that writeOrder fills.
    return implode(new String[] {"Order #", "Customer Name", "Ship To Address", "Ship Method", "Products", "Tracking #"}) + "\n";
  }

  protected void writeOrder(Order order, Writer fw) throws IOException {
    String[] oData = new String[6];
    oData[0] = order.getOrderNumberEffective().toString();
    oData[1] = order.getShippingAddress().getName().toString();
    String address = order.getShippingAddress().getAddress1().toString();
    if (order.getShippingAddress().getAddressApt().isSet())
      address = address + " / " + order.getShippingAddress().getAddressApt();
    // Unlike the report, the city follows the street after a space instead of a newline.
    address = address + " " + order.getShippingAddress().getCity();
    address = address + ", " + order.getShippingAddress().getState();
    address = address + " " + order.getShippingAddress().getZip();
    oData[2] = address;
    oData[3] = com.selsavio.orders.OrderService.getEffectiveShipViaProvider(order) + " " + com.selsavio.orders.OrderService.getEffectiveShipType(order);

    // A missing tracking number on box 0 becomes an empty cell instead of a toString call on null.
    if (com.selsavio.orders.OrderBoxService.getEffectiveTrackingNumber(order.getBox(0)) != null)
      oData[5] = com.selsavio.orders.OrderBoxService.getEffectiveTrackingNumber(order.getBox(0)).toString();
    else
      oData[5] = "";

    // one line per item, repeating the order columns
    for (OrderItem oi : order) {
      // Index 4 is overwritten for each item, so an order with no items writes no row at all.
      oData[4] = oi.getQuantity() + " - " + oi.getPartNumber();
      fw.write(implode(oData) + "\n");
    }
  }
}
