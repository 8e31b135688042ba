/*
 * Writes a CSV of shipment totals per carrier and ship type for a set of order ids. Each order
 * handed to writeOrder is folded into in-memory totals instead of being written out, and write()
 * then emits one line per key. write() uses the Writer remembered by the latest writeOrder call,
 * so at least one order must pass through writeOrder before write() runs.
 */
package com.selsavio.plugins.modules.carrierreport;

import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.tablestorage.CSVExporter;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.orders.OrderService;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;

import org.jetbrains.annotations.Nullable;

public class CarrierReportCSVExporter extends CSVExporter {
	/**
	 * Keys in the order they were first met, which is also the line order of the output.
	 */
	@SuppressWarnings("All")
	private final ArrayList<String> fields;
	@SuppressWarnings("All")
	private final HashMap<String, Integer> fieldMap;
	@SuppressWarnings("All")
	private final HashMap<String, Integer> packageMap;
	@SuppressWarnings("All")
	private final HashMap<String, DBMoney> costMap;
	
	/**
	 * accessed in write()
	 */
	@Nullable
	private Writer fw = null;
	
	/**
	 * init the totals caches
	 * @param selectedFile
	 * @param collection
	 */
	public CarrierReportCSVExporter(File selectedFile, long[] collection) {
		super(selectedFile, collection);
		
		fields = new ArrayList<String>();
		fieldMap = new HashMap<String, Integer>();
		packageMap = new HashMap<String, Integer>();
		costMap = new HashMap<String, DBMoney>();
	}

	protected String getHeaders() {
		// The header columns come in the same order as the four values write() puts on each line.
		return (implode(new String []{
			"Carrier Type", 
			"Total Shipments", 
			"Total Packages", 
			"Total Cost",
		}) +"\n");
	}
	
	/**
	 * remember the writer and add this order to the totals
	 * 
	 * NOTE: writes into its own cache, nothing is written for the order itself!
	 */
	protected void writeOrder(Order order, Writer fw) throws IOException {
		this.fw = fw;
		
		initFields(order);
	}

	/**
	 * writes one line of totals per carrier type
	 */
	public void write() {
		try {
			// One array is reused for every line, since all four slots are overwritten on each
			// pass.
			String[] oData = new String[4];
			for(int i = 0; i < fields.size(); i ++) {
				String carrierType = fields.get(i);
				
				Integer totalShipments = fieldMap.get(carrierType);
				Integer totalPackages = packageMap.get(carrierType);
				DBMoney totalCost = costMap.get(carrierType);
				
				oData[0] = carrierType;
				oData[1] = totalShipments.toString();
				oData[2] = totalPackages.toString();
				// Cost is written as its plain amount string.
				oData[3] = totalCost.getAmountString();
				
				fw.write(implode(oData) + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * adds the order's shipment, packages and cost to its carrier type
	 * @param order
	 */
	private void initFields(Order order) {		
		String key = null;
		Integer value = null;
		DBMoney cost = null;
		Integer pkgCount = null;
		
		try {
			String carrier = OrderService.getEffectiveShipViaProvider(order).toString("Unknown");
			String shipType = OrderService.getEffectiveShipType(order).toString();
			
			key = carrier;
			// There is no carrier-only grouping here, and orders whose parts read "Unknown" are
			// kept under their own "Unknown" key rather than skipped.
			if (shipType.equals("Unknown") || carrier.equals("Unknown")) key = "Unknown";
			else key = carrier + " " + shipType;
		
			// These totals use the order subtotal, not the shipping cost that the report data
			// source sums.
			cost = order.getSubTotal();
			pkgCount = order.getBoxes().length;
		
			value = fieldMap.get(key);
			// Example: the first order for "X Ground" with 2 boxes stores counts of 1 and 2; a
			// second order with 3 boxes raises them to 2 and 5.
			if (value == null) {
				fields.add(key);
				fieldMap.put(key, 1);
				
				packageMap.put(key, pkgCount);
				costMap.put(key, cost);
			} else {
				cost = cost.sumOrNonEmpty(costMap.get(key));
				pkgCount += packageMap.get(key);
				fieldMap.put(key, value + 1);
				packageMap.put(key, pkgCount);
				costMap.put(key, cost);
			}
		} catch (Exception e) {
			// The exception is printed and the method returns, so processing of later orders goes
			// on.
			e.printStackTrace();
		}
	}
}
