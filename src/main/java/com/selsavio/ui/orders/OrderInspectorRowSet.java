/*
 * Builds the ordered tree of rows that the order inspector shows. It has top-level rows plus named
 * sections, each of which carries its child rows as a nested array. Array order is display order.
 * The instance initializer runs on every construction, so each instance gets its own fresh row
 * objects rather than sharing them.
 */
package com.selsavio.ui.orders;

import com.selsavio.cordage.util.inspector.OrderInspectorRow;
import com.selsavio.data.OrderInspectorRows;
import com.selsavio.data.inspector.OrderInspectorRowNumericCustom;
import com.selsavio.data.inspector.OrderInspectorRowReference;
import com.selsavio.orders.OrderFieldDescriptions;

import org.jetbrains.annotations.NotNull;

public class OrderInspectorRowSet {
	/**
	 * Public and not final, so callers can swap in a different array. The annotation only marks
	 * the contract that it is never null.
	 */
	@NotNull
	public OrderInspectorRow[] rows;
	
	{
		// Most rows are dedicated classes, but some come from factories (toShip.create(),
		// message.create()) and some from OrderInspectorRow.orderRow wrapping an order field
		// description. Rows of the same class differ only by the index passed in: address rows use
		// 0 to 2, reference rows 0 and 1, and numeric custom rows 0 to 4. In "Charges" the four
		// imported amounts come before the four computed ones. "Shipping" uses its own section
		// class rather than the plain section. The boxes and items headers always come last.
		rows = new OrderInspectorRow[]{
				new OrderInspectorRows.OrderInspectorRowPrimaryID(),
				new OrderInspectorRows.OrderInspectorRowNumericID(),
				new LinkedOrdersInspectorRow(),
				new OrderInspectorRows.OrderInspectorRowOrderDate(),
				new OrderInspectorRows.OrderInspectorRowImportDate(),
				new OrderInspectorRows.OrderInspectorRowSection("Charges", new OrderInspectorRow[]{
						new OrderInspectorRows.OrderInspectorRowImportedSubTotal(),
						new OrderInspectorRows.OrderInspectorRowImportedShippingAndHandling(),
						new OrderInspectorRows.OrderInspectorRowImportedTax(),
						new OrderInspectorRows.OrderInspectorRowImportedTotal(),
						new OrderInspectorRows.OrderInspectorRowSubTotal(),
						new OrderInspectorRows.OrderInspectorRowShippingAndHandling(),
						new OrderInspectorRows.OrderInspectorRowTax(),
						new OrderInspectorRows.OrderInspectorRowTotal(),
				}),
				new OrderInspectorRows.OrderInspectorRowAddress(0),
				new OrderInspectorRows.OrderInspectorRowAddress(1),
				new OrderInspectorRows.OrderInspectorRowAddress(2),
				new OrderInspectorRows.OrderInspectorRowShipOptionsSection("Shipping", new OrderInspectorRow[] {
						new OrderInspectorRows.OrderInspectorRowShipVia(),
						new OrderInspectorRows.OrderInspectorRowShipType(),
						OrderInspectorRows.toShip.create(),
						new OrderInspectorRows.OrderInspectorRowShipDate(),
						OrderInspectorRow.orderRow(OrderFieldDescriptions.getEffectiveFutureShipTimeFieldDescription()),
						new OrderInspectorRows.OrderInspectorRowActualShipCost(),
						OrderInspectorRow.orderRow(OrderFieldDescriptions.getGiftFieldDescription()),
						new OrderInspectorRows.OrderInspectorRowOnHold(),
				}),
				OrderInspectorRows.message.create(),
				new OrderInspectorRows.OrderInspectorRowCustomTermsAndConditions(),
				new OrderInspectorRows.OrderInspectorRowSection("Custom Values", new OrderInspectorRow[] {
						new OrderInspectorRows.OrderInspectorRowCustomerNo(),
						new OrderInspectorRows.OrderInspectorRowPoNo(),
						OrderInspectorRow.orderRow(OrderFieldDescriptions.getInvoiceNumberFieldDescription()),
						new OrderInspectorRows.OrderInspectorRowPayment(),
						new OrderInspectorRowReference(0),
						new OrderInspectorRowReference(1),
						new OrderInspectorRowNumericCustom(0),
						new OrderInspectorRowNumericCustom(1),
						new OrderInspectorRowNumericCustom(2),
						new OrderInspectorRowNumericCustom(3),
						new OrderInspectorRowNumericCustom(4),
				}),
				new OrderInspectorRows.OrderInspectorRowBoxesHeader(),
				new OrderInspectorRows.OrderInspectorRowItemsHeader(),
		};
	}
}
