/*
 * Writes report orders to CSV with one row per order item, so the order number, name, address,
 * ship method and box count repeat on each item's row.
 */
package com.selsavio.plugins.modules.orderreport;

import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderItem;
import com.selsavio.cordage.tablestorage.CSVExporter;
import com.selsavio.orders.OrderService;

import java.io.File;
import java.io.IOException;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;

public class OrderReportCSVExporter extends CSVExporter {

	public OrderReportCSVExporter(File selectedFile, long[] collection) {
		super(selectedFile, collection);
	}

	@NotNull
	@Override
	protected String getHeaders() {
		return implode(new String[]{"Order #", "Customer Name", "Ship To Address", "Ship Method", "Products", "Number of Boxes"}) + "\n";
	}

	@Override
	protected void writeOrder(Order order, Writer fw) throws IOException {
		// Column indexes follow getHeaders; index 4 is filled per item inside the loop below.
		String[] oData = new String[6];
		oData[0] = order.getOrderNumberEffective().toString();
		oData[1] = order.getShippingAddress().getName().toString();
		String address = order.getShippingAddress().getAddress1().toString();
		if(order.getShippingAddress().getAddressApt().isSet()) {
			address += " / " + order.getShippingAddress().getAddressApt();
		}
		// The parts are joined with spaces instead of the newline the Jasper field uses, which
		// keeps the address on one line.
		address = address + " " + order.getShippingAddress().getCity();
		address += ", " + order.getShippingAddress().getState();
		address += " " + order.getShippingAddress().getZip();
		oData[2] = address;
		oData[3] = OrderService.getEffectiveShipViaProvider(order) + " " + OrderService.getEffectiveShipType(order);

		oData[5] = "" + order.getBoxes().length;

		// An order with no items writes no row at all.
		for (OrderItem oi : order) {
			oData[4] = oi.getQuantity() + " - " + oi.getPartNumber();
			fw.write(implode(oData) + "\n");
		}
	}
}
