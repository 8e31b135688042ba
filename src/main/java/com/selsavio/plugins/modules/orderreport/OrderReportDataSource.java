/*
 * Feeds Jasper one row per order id: next advances a cursor, and getFieldValue answers the
 * report's named fields for the current order. Header fields come from the constructor strings.
 * Every other field loads the order from OrderBuffer by primary key on each call.
 */
package com.selsavio.plugins.modules.orderreport;

import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderItem;
import com.selsavio.data.OrderBuffer;
import com.selsavio.orders.OrderService;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OrderReportDataSource implements JRDataSource {

    private OrderReportDataSource(){
        this.companyName = null;
        this.dateRange = null;
    }

    public OrderReportDataSource(String companyName, String dateRange, long[] orders) {
    	this();
        this.companyName = companyName;
        this.dateRange = dateRange;
        this.orders = orders;
    }

    @Nullable private String companyName;
    @Nullable private String dateRange;
    long [] orders;

    /**
     * Stays -1 until the first next, so getFieldValue is only valid after next has returned true.
     */
    int counter = -1;


    @Nullable
	public Object getFieldValue(@NotNull JRField jrField) throws JRException {
	    String fieldName = jrField.getName();

        if ("company_name".equals(fieldName)) {
            return companyName;
        }

        if ("date_range".equals(fieldName)) {
            return dateRange;
        }

	    OrderBuffer ob = OrderBuffer.getInstance();
		// The order is fetched again for every field of the row.
		Order o = ob.getOrderByPK(orders[counter]);


		if ("order_number".equals(fieldName)) {
			// Unset numbers come back as -1.
			return o.getOrderNumberEffective().longValue(-1);
		}

		if ("customer_id".equals(fieldName)) {
			return o.getCustomerNumber().toString();
		}

		if ("customer_name".equals(fieldName)) {
	         return o.getShippingAddress().getName().toString();
		}


		if ("ship_address".equals(fieldName)) {
			String address = o.getShippingAddress().getAddress1().toString();
			if(o.getShippingAddress().getAddressApt().isSet()) {
				address += " / " + o.getShippingAddress().getAddressApt();
			}
            address += "\n" + o.getShippingAddress().getCity();
            address += ", " + o.getShippingAddress().getState();
			address += " " + o.getShippingAddress().getZip();

	        return address;
		}

		if ("ship_method".equals(fieldName)) {
	        return OrderService.getEffectiveShipViaProvider(o) + " " + OrderService.getEffectiveShipType(o);
		}


		if ("products".equals(fieldName)) {
			String products = "";
			for (OrderItem oi : o) {
				// Each item becomes one line such as "2 x PART - description", and the result ends
				// with a newline.
				products += oi.getQuantity() + " x " + oi.getPartNumber() + " - " + oi.getEffectiveDescription() + "\n";
			}
			return products;
		}

		if ("box_count".equals(fieldName)) {
	        // Returned boxed as an Integer.
	        return o.getBoxes().length;
		}
		// Any name not matched above reads as null.
		return null;
	}

	public boolean next() throws JRException {
		counter++;
		// With ids 7 and 9, the calls return true, true, then false once counter reaches 2.
		return counter < orders.length;
	}
}
