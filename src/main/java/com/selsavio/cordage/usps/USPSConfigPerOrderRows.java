package com.selsavio.cordage.usps;

import com.selsavio.data.inspector.OrderInspectorRowCustomBooleanField;
import com.selsavio.data.inspector.OrderInspectorRowCustomFieldDropDown;

import java.util.Arrays;
import java.util.LinkedHashSet;

/**
 * The per-order USPS rows of the inspector, each kept in a custom field of the order.
 */
public class USPSConfigPerOrderRows {

	/**
	 * What USPS does with the package when it can't be delivered.
	 */
	public static class OrderInspectorRowAddressService extends OrderInspectorRowCustomFieldDropDown {
		public OrderInspectorRowAddressService() {
			// The first argument is the custom field key the value is kept under, so renaming it
			// stops values saved under the old key from being read. The LinkedHashSet keeps the
			// listed order in the drop-down.
			super("USPS_ADDRESS_SERVICE", "Address Service", new LinkedHashSet<String>(Arrays.asList(
					"Address Service Requested", "Forwarding Service Requested", "Change Service Requested",
					"Return Service Requested")));
		}
	}

	/**
	 * Whether the package ships in flat rate packaging.
	 */
	public static class OrderInspectorRowFlatRate extends OrderInspectorRowCustomBooleanField {
		public OrderInspectorRowFlatRate() {
			// As in the other rows, the key names the order's custom field, while the label is
			// only display text.
			super("USPS_FLAT_RATE", "Flat Rate");
		}
	}

	public static class OrderInspectorRowNoWeekend extends OrderInspectorRowCustomBooleanField {
		public OrderInspectorRowNoWeekend() {
			super("USPS_NO_WEEKEND", "No Weekend Delivery");
		}
	}

	public static class OrderInspectorRowNoHoliday extends OrderInspectorRowCustomBooleanField {
		public OrderInspectorRowNoHoliday() {
			super("USPS_NO_HOLIDAY", "No Holiday Delivery");
		}
	}
}
