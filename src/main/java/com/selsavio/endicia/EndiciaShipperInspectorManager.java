/*
 * Supplies the inspector rows that this shipper shows for each order and for each package.
 * getPerOrderOptions returns a fixed array of field rows. One row adjusts the shipping address's
 * validated flag when the bypass flag changes, and another makes the form type editable only for
 * APO/FPO addresses. getPerPackageOptions builds a list using the shipper passed to the
 * constructor. It includes a mailer ID row that is editable only when electronic return receipt is
 * set, and a non-machinable row that is added only for a regular shipper.
 */
package com.selsavio.endicia;

import com.selsavio.cordage.data.OrderInspectorRowFromFieldDescription;
import com.selsavio.cordage.endicia.EndiciaOrder;
import com.selsavio.cordage.endicia.EndiciaOrderBox;
import com.selsavio.cordage.endicia.EndiciaShipper;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.plugins.ShipperInspectorManager;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.inspector.OrderInspectorBoxRow;
import com.selsavio.cordage.util.inspector.OrderInspectorRow;
import com.selsavio.data.inspector.OrderInspectorBoxRowCustomBooleanField;
import com.selsavio.data.inspector.OrderInspectorBoxRowCustomField;
import com.selsavio.data.inspector.OrderInspectorRowCustomBooleanField;
import com.selsavio.orders.OrderAddress;
import com.selsavio.orders.OrderFieldDescriptions;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class EndiciaShipperInspectorManager implements ShipperInspectorManager
{
	/**
	 * Used by the package rows and by the regular-shipper check that decides whether the
	 * non-machinable row is offered.
	 */
	private EndiciaShipper endiciaShipper;

	public EndiciaShipperInspectorManager(@NotNull EndiciaShipper endiciaShipper)
	{
		this.endiciaShipper = endiciaShipper;
	}

	@Override
	public OrderInspectorRow[] getPerOrderOptions()
	{
		return new OrderInspectorRow[]{
		  OrderInspectorRow.orderRow(EndiciaOrder.sortTypeFieldDescription),
		  OrderInspectorRow.orderRow(EndiciaOrder.entryFacilityFieldDescription),
		  OrderInspectorRow.orderRow(OrderFieldDescriptions.poZipCode),
		  new OrderInspectorRowCustomBooleanField("ENDICIA_BYPASS_VALIDATION", "Bypass Address Validation")
		  {
			  @Override
			  public void setValue(Object value)
			  {
				  // The old value and the address's validated flag are read before super stores
				  // the new value, so the comparison below sees the state from before the change.
				  Boolean previousValue = (Boolean) this.getValue();
				  DBBoolean validated = getOrder().getShippingAddress().getValidated();

				  super.setValue(value);

				  if (previousValue != value){
					  //Set things back.
					  getOrder().getShippingAddress().setValidated(validated.negative());
				  }
			  }
		  },
		  OrderInspectorRow.orderRow(OrderFieldDescriptions.hiddenPostageFieldDescription),
		  OrderInspectorRow.orderRow(EndiciaOrder.getContentTypeFieldDescription()),
		  new OrderInspectorRowFromFieldDescription(EndiciaOrder.getEffectiveApoFpoFormTypeFieldDescription())
		  {
			  // Editable only when there is an order, it has a shipping address, and that address
			  // is APO/FPO; a missing order or address gives false instead of throwing.
			  public boolean isEditableSpecific()
			  {
				  Order order = getOrder();

				  if (order == null) return false;

				  OrderAddress address = order.getShippingAddress();

				  if (address == null) return false;

				  return address.isAPOFPO();
			  }
		  }
		};
	}

	@Override
	public OrderInspectorBoxRow[] getPerPackageOptions()
	{
		List<OrderInspectorBoxRow> result = new ArrayList<OrderInspectorBoxRow>();

		result.add(new ConfigPerPackageRows.OrderInspectorRowBoxEndiciaPackage(this.endiciaShipper));
		result.add(new ConfigPerPackageRows.OrderInspectorBoxRowDeliveryConfirmationEndicia(this.endiciaShipper));
		result.add(new ConfigPerPackageRows.OrderInspectorRowBoxSignatureWaiver());
		result.add(new OrderInspectorBoxRowCustomBooleanField("_ENDICIA_ELECTRONIC_RTN_RECEIPT", "Electronic Return Receipt"));
		result.add(new OrderInspectorBoxRowCustomField("_ENDICIA_USPS_MAILER_ID", "USPS Mailer ID")
		{
			@Override
			public boolean isEditableSpecific()
			{
				// Wraps the current box in an EndiciaOrderBox to read its electronic return
				// receipt flag; a null box keeps the field read-only.
				return this.getBox() != null && new EndiciaOrderBox(this.getBox()).isElectronicReturnReceipt();
			}
		});

		result.add(new OrderInspectorBoxRowCustomBooleanField("_ENDICIA_NO_WEEKEND_DELIVERY", "No Weekend Delivery"));

		// Added last and only for a regular shipper, so any other shipper gets seven package rows
		// instead of eight.
		if (this.endiciaShipper.isRegularEndicia()) result.add(new OrderInspectorBoxRowCustomBooleanField(OrderBox.CustomNames.USPS_NON_MACHINABLE.getName(), "Non-Machinable"));

		// The target array is sized to the list, so toArray fills and returns it directly.
		return result.toArray(new OrderInspectorBoxRow[result.size()]);
	}
}
