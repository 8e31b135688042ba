/*
 * Downloads a Shopify account's orders and turns them into Order objects in two phases. call()
 * first gets raw JSON responses, one fetch per ready-to-ship status on the account, then parses
 * each response and appends converted orders to the shared orders list. Callers read that list
 * through getOrders after the run, since call itself always returns null. An unconfigured account
 * ends the run before any request.
 */
package com.selsavio.plugins.modules.shopify;

import com.selsavio.cordage.orders.Order;
import com.selsavio.importing.DownloadOrdersTask;
import com.selsavio.plugins.modules.shopify.ws.Shopify;
import com.selsavio.shopify.ShopifyOrderStatus;
import com.selsavio.ui.messageconsole.MessageConsole;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadShopifyOrdersTask extends DownloadOrdersTask {
	private static final Logger trace = Logger.getLogger("trace");
	private static final Logger log = Logger.getLogger("log");
	public ArrayList<Order> orders;
	private ShopifyOrderToTrueOrder converter;
	private ShopifyAccount account;

	public DownloadShopifyOrdersTask(ShopifyAccount account) {
		this.account = account;
	}

	public List<Order> getOrders() {
		return orders;
	}

	public Object call() throws Exception {
		// A fresh list is made on each run, so getOrders returns null before the first run and
		// never carries orders over from an earlier one.
		orders = new ArrayList<Order>();
		totalWork = -1;
		workDone = 0;
		trace.info("Initiating call to Shopify to fetch orders");
		List<String> ordersJSON = downloadOrders();
		if(isCancelling()) {
			acknowledgeCancel();
			return null;
		}
		// Nothing was downloaded because the account is not configured
		if(ordersJSON == null) {
			return null;
		}
		for(String shopifyOrderJSON : ordersJSON) {
			processOrders(shopifyOrderJSON);
		}
		// Cancellation is checked only before and after the processing loop, so a cancel during
		// parsing still lets every response finish converting.
		if(isCancelling()) {
			acknowledgeCancel();
			trace.info("Cancelling shopify request.");
			return null;
		} else {
			trace.info(String.format("Downloaded %d orders", orders.size()));
		}
		return null;
	}
	
	private void processOrders(String response) throws Exception {
		setWorkTask("Processing orders...");
		totalWork = -1;
		workDone = 0;
		try {
			JSONObject jsonResponse = new JSONObject(response);
			JSONArray shopifyOrders = jsonResponse.optJSONArray("orders");
			// A new converter is made per response, but orders from all responses accumulate in
			// the same list.
			converter = new ShopifyOrderToTrueOrder();
			for(int i = 0; i < shopifyOrders.length(); i++) {
				JSONObject order = shopifyOrders.getJSONObject(i);
				trace.info(order.toString());
				orders.add(converter.toReadyShipperOrder(order));
			}
		} catch (JSONException e) {
			trace.error("Unable to process Shopify order JSON.", e);
			throw new ShopifyExceptionConverter(e).getException();
		}
	}

	@Nullable
	private List<String> downloadOrders() throws Exception {
		setWorkTask("Downloading orders...");
		totalWork = -1;
		workDone = 0;
		if(!account.isConfigured()) {
			MessageConsole.addImportCredentialsMissingMessageForStoreAccount(account);
			return null;
		}
		Shopify shopify = new Shopify(account);
		List<String> responses = new ArrayList<String>();
		try {
			// One fetch per status, for orders since the inherited since value. With the default
			// statuses that is two calls, PARTIALLY_FULFILLED then PAID, and their responses are
			// concatenated in that order.
			for(ShopifyOrderStatus status : account.getReadyToShipOrderStatuses()) {
				List<String> response = shopify.getOrdersSinceForStatus(since, status);
				if(!response.isEmpty()) {
					responses.addAll(response);
				}
			}
			return responses;
		}
		catch (Exception e) {
			log.error(e, e);
			throw new ShopifyExceptionConverter(e).getException();
		}
	}
	
	@Override
	public boolean isCancelAllowed() {
		return true;
	}
}
