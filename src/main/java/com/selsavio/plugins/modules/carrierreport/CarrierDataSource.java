/*
 * Feeds a Jasper report one row per shipping-method key, with the order count, package count and
 * summed cost for each key. The public constructor walks the given order ids once. It builds a key
 * for each order and fills three maps keyed by it, plus a list that holds the keys in first-seen
 * order. The private constructor only creates the empty collections, and both the public
 * constructor and doReportTest call it first. The report engine then calls next() to step through
 * that list and getFieldValue() to read the current row.
 */
package com.selsavio.plugins.modules.carrierreport;

import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.data.OrderBuffer;
import com.selsavio.orders.OrderService;

import java.util.ArrayList;
import java.util.HashMap;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class CarrierDataSource implements JRDataSource {
	private static final Logger trace = Logger.getLogger("trace");

	/**
	 * builds a data source filled with fixed sample values for report design
	 * @return
	 */
	@SuppressWarnings("unchecked")
	protected static CarrierDataSource doReportTest() {
		// Each sample key goes into fields and fieldMap together, because next() walks fields and
		// getFieldValue looks the count up by the same string.
		CarrierDataSource dataSource = new CarrierDataSource();
		dataSource.companyName = "SelsaVio";
		dataSource.dateRange = "03/01/2007 - 04/01/2007";
		dataSource.fields.add("UPS Ground");
		dataSource.fieldMap.put("UPS Ground", 137);
		dataSource.fields.add("UPS Second Day Air");
		dataSource.fieldMap.put("UPS Second Day Air", 91);
		dataSource.fields.add("USPS Priority");
		dataSource.fieldMap.put("USPS Priority", 36);
		
		return dataSource;
	}

	/**
	 * Row cursor into fields; it starts at -1 so that the first next() call moves it to row 0.
	 */
	int counter = -1;

	@Nullable private String companyName = null;
	/**
	 * Keys in the order they were first met; this order is the row order of the report.
	 */
	@SuppressWarnings("All")
	private final ArrayList<String> fields;
	/**
	 * Number of orders counted under each key.
	 */
	@SuppressWarnings("All")
	private final HashMap<String, Integer> fieldMap;
	/**
	 * Total box count under each key.
	 */
	@SuppressWarnings("All")
	private final HashMap<String, Integer> packageMap;
	/**
	 * Accumulated shipping cost under each key.
	 */
	@SuppressWarnings("All")
	private final HashMap<String, DBMoney> costMap;
	private String dateRange = null;

	private CarrierDataSource() {
		fields = new ArrayList<String>();
		fieldMap = new HashMap<String, Integer>();
		packageMap = new HashMap<String, Integer>();
		costMap = new HashMap<String, DBMoney>();
	}

	/**
	 * 
	 * @param companyName
	 * @param dateRange
	 * @param activeOrderIds 
	 * @param groupByCarrier
	 */
	@SuppressWarnings("unchecked")
	public CarrierDataSource(String companyName, String dateRange, long[] activeOrderIds, boolean groupByCarrier) {
		this();
		String key = null;
		Integer value = null;
		DBMoney cost = null;
		Integer packageCount = null;
		this.companyName = companyName;
		this.dateRange = dateRange;

		OrderBuffer buffer = OrderBuffer.getInstance();

		for (long id : activeOrderIds) {
			Order o = buffer.getOrderByPK(id);

			String carrier = OrderService.getEffectiveShipViaProvider(o).toString("Unknown");
			String shipType = OrderService.getEffectiveShipType(o).toString();

			// With grouping the key is the carrier text alone, e.g. "X". Otherwise it is carrier
			// and ship type, e.g. "X Ground", or "Unknown" if either part reads "Unknown". The
			// carrier text uses "Unknown" as its fallback.
			if (groupByCarrier) key = carrier;
			else if (shipType.equals("Unknown") || carrier.equals("Unknown")) key = "Unknown";
			else key = carrier + " " + shipType;

			// Orders whose key is "Unknown" are skipped and never counted, in both grouping modes.
			if (key.equals("Unknown")) continue;

			cost = o.getCalculatedShipCostWithOrderFallback();
			packageCount = o.getBoxes().length;

			// The first order for a key stores its own cost and box count as they are; later
			// orders add onto the stored totals through sumOrNonEmpty and +=. Example: two orders
			// on "X Ground" with 2 and 1 boxes leave fieldMap at 2 and packageMap at 3.
			value = fieldMap.get(key);
			if (value == null) {
				fields.add(key);
				fieldMap.put(key, 1);
			} else {
				DBMoney accumulatedCost = costMap.get(key);
				cost = cost.sumOrNonEmpty(accumulatedCost);
				packageCount += packageMap.get(key);
				fieldMap.put(key, value + 1);
			}

			// Written after either branch, so new and existing keys both end up holding the
			// running totals.
			packageMap.put(key, packageCount);
			costMap.put(key, cost);
		}
	}

	@SuppressWarnings("unchecked")
	public Object getFieldValue(JRField jrField) throws JRException {
		String fieldName = jrField.getName();

		// date_range is answered before the current key is read, so it does not depend on the
		// cursor.
		if ("date_range".equals(fieldName)) return dateRange;
		String key = fields.get(counter);

		if ("company_name".equals(fieldName)) return companyName;
		if ("carrier".equals(fieldName)) return key;
		if ("shipped_orders".equals(fieldName)) return fieldMap.get(key);
		if ("packages".equals(fieldName)) return packageMap.get(key);
		if ("total_ship_cost".equals(fieldName)) return (costMap.get(key).toString("<unknown>"));

		// Any field name not matched above yields null.
		return null;
	}

	public boolean next() throws JRException {
		counter ++;
		// Returns false once counter passes the last key; with three keys, the fourth call sets
		// counter to 3 and ends the rows.
		return counter < fields.size();
	}
}
