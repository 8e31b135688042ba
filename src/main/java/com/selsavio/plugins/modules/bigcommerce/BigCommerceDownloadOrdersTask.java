/*
 * Downloads orders from BigCommerce for each configured status name and converts them into the
 * application's Order objects. call runs the download first and then converts each fetched page.
 * Status names are mapped to ids through a cache held on the account, which is filled from the
 * order statuses endpoint on first use. For each matched status, the order count is fetched first
 * to decide how many pages to request. Failures during download are rethrown as
 * BigCommerceException, with a friendlier message when the HTTP status code is known.
 */
package com.selsavio.plugins.modules.bigcommerce;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.util.HttpRequest;
import com.selsavio.importing.DownloadOrdersTask;
import com.selsavio.plugins.modules.bigcommerce.ws.BigCommerce;
import com.selsavio.plugins.modules.bigcommerce.ws.BigCommerceOrderToTrueOrder;
import com.selsavio.ui.messageconsole.MessageConsole;
import com.selsavio.util.SUtility;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BigCommerceDownloadOrdersTask extends DownloadOrdersTask {


	private static final Logger trace = Logger.getLogger("trace");
	private static final Logger log = Logger.getLogger(BigCommerceDownloadOrdersTask.class);
	/**
	 * Rebuilt on every call, so results from a previous run are discarded.
	 */
	public ArrayList<Order> orders;
	private BigCommerceOrderToTrueOrder converter;

	private final BigCommerceAccount account;
	private final BigCommerce bigcommerce;

	public BigCommerceDownloadOrdersTask(BigCommerceAccount account, BigCommerce bigcommerce) {
		this.account = account;
		this.bigcommerce = bigcommerce;
	}


	public List<Order> getOrders() {
		return orders;
	}

	@Override
	public boolean isCancelAllowed() {
		return true;
	}

	@Override
	public Object call() throws Exception {
		//clear the list
		orders = new ArrayList<>();
		totalWork = -1L;
		workDone = 0;

		trace.info("Initiating call to BigCommerce to fetch orders");
		List<JSONArray> ordersJSON = downloadOrders();
		// Cancellation is only checked between phases; a cancel request during the downloads or
		// the conversion takes effect only when that phase finishes.
		if (isCancelling()) {
			acknowledgeCancel();
			return null;
		}
		// A null result means credentials were missing or no status matched; a message has already
		// been posted, and the task ends with an empty list.
		if (ordersJSON != null) {
			for(JSONArray bigcommerceOrderJSON : ordersJSON){
				processOrders(bigcommerceOrderJSON);
			}
		}

		if (isCancelling()) {
			acknowledgeCancel();
			trace.info("Cancelling bigcommerce request.");
			return null;
		}
		trace.info(String.format("Downloaded %d orders",orders.size()));

		return null;
	}

	private void processOrders(@NotNull JSONArray bigcommerceOrders) throws Exception {
		setWorkTask("Processing orders...");
		totalWork = -1L;
		workDone = 0;
		JSONObject order;

		try {
			//No orders. Return
			if (bigcommerceOrders.length() == 0) {
				return ;
			}
			converter = new BigCommerceOrderToTrueOrder(bigcommerce);
			for (int i = 0; i < bigcommerceOrders.length(); i++) {
				order = bigcommerceOrders.getJSONObject(i);
				trace.info(order.toString());
				// Converted orders are appended to the shared list across all pages and statuses.
				orders.add(converter.toReadyShipperOrder(order));
			}

		} catch (JSONException e) {
			// A malformed order stops processing of this page only. Orders already added from it
			// are kept, and later pages are still processed; other exceptions propagate.
			log.error("Unable to process BigCommerce order JSON.", e);
		}
	}

	@Nullable
	private List<JSONArray> downloadOrders() throws Exception {
		setWorkTask("Downloading orders...");
		totalWork = -1L;
		workDone = 0;
		if (!this.account.isConfigured()) {
			MessageConsole.addImportCredentialsMissingMessageForStoreAccount(this.account);
			return null;
		}

		List<JSONArray> responses = new ArrayList<>();
		try {
			new HttpRequest();
			//Build the url and make request for the orders.
			String requestUrl = this.account.getOrdersAPIUrl() + "?";
			// since is the inherited start date. It is formatted as the start of that day and
			// URL-encoded before being added as a filter.
			if (since != null) {
				requestUrl = requestUrl + "min_date_created=" + URLEncoder.encode(SUtility.startOfDayAsString(BigCommerceAccount.BIGCOMMERCE_ORDER_DATE_FORMAT, since), "ISO-8859-1") + "&";

			}
			String statusId = null;
			// Splits the stored comma-separated names and trims each one. Names with no id are
			// skipped, as are their pages.
			for (String status : this.account.getOrderStatusesToImport().toString().split(",")) {
				String foundId = getStatusId(status.trim());
				if (foundId != null) {
					statusId = foundId;
					// Get total order count
					Integer orderCount = getOrderCount(statusId);
					// For example, 501 orders at 250 per page gives ceil(2.004) = 3, so pages 1 to
					// 3 are requested. A count of 0 gives no requests.
					int totalPages = (int) Math.ceil((float) orderCount / (float) BigCommerceAccount.BIGCOMMERCE_ORDER_PAGE_SIZE);
					trace.info("Total Pages to get are "+totalPages);
					for (int pageNumber = 0; pageNumber < totalPages; pageNumber++) {

						String urlParams = "status_id=" + statusId + "&limit=" + BigCommerceAccount.BIGCOMMERCE_ORDER_PAGE_SIZE + "&page=" + (pageNumber + 1);

						HttpResponse<JsonNode> response = BigCommerce.getJson(requestUrl + urlParams, this.account.getBigCommerceUsername().toString(),
								this.account.getUserKey().toString());
						trace.debug("Request:" + requestUrl + "status_id=" + statusId);
						trace.debug("Response code:" + response.getStatus());

						final JSONArray responseArray = response.getBody().getArray();
						trace.debug("Response:" + responseArray.toString());
						responses.add(responseArray);

					}
				}
			}

			// statusId holds the last id found, so this error shows only when no listed name
			// had an id.
			if (statusId == null) {
				String link = String.format("Before importing, specify BigCommerce %s Order Statuses %s to import.",
						"<a href=\"http://readyshipper/%s/settings/%s/orderStatusReadyToShip\">",
						"</a>");

				// Fills the two %s placeholders left in the first format result with the module's
				// debug name and the store id.
				link = String.format(link, this.account.getBigCommerceModule().getDebugName(), this.account.getStoreId());

				MessageConsole.addLineToHeader("Import Error", "BigCommerce Error", link);

				return null;
			} else {

				return responses;

			}



		} catch (Exception e) {

			log.error(e, e);
			// When getCustomMessage finds no mapped status code it returns the message unchanged,
			// and the original exception is wrapped. Otherwise only the mapped text is kept.
			if(BigCommerceException.getCustomMessage(e.getMessage()).equals(e.getMessage()))
				throw new BigCommerceException(e);
			else
				throw new BigCommerceException(BigCommerceException.getCustomMessage(e.getMessage()));
		}

	}

	private String getStatusId(String status) throws BigCommerceException {
		// The map is fetched only while it is empty, so a status response with no entries causes a
		// refetch on every lookup.
		if (account.orderStatusMap.isEmpty()) {
			buildOrderStatusMap();
		}
		String id = account.orderStatusMap.get(status);
		if (id == null) {
			trace.info("No StatusId exists for status:" + status);
		}
		return id;
	}

	private Integer getOrderCount(String statusId) throws Exception {
		String requestUrl = this.account.getOrdersCountAPIUrl() + "?";
		if (since != null) {
			requestUrl = requestUrl + "min_date_created=" + URLEncoder.encode(SUtility.startOfDayAsString(BigCommerceAccount.BIGCOMMERCE_ORDER_DATE_FORMAT, since), "ISO-8859-1") + "&";
		}
		requestUrl += "status_id=" + statusId;

		HttpResponse<JsonNode> response = BigCommerce.getJson(requestUrl, this.account.getBigCommerceUsername().toString(),
				this.account.getUserKey().toString());
		JSONObject object = response.getBody().getObject();
		// optInt yields 0 when count is missing, which leads to zero pages for this status.
		Integer totalItems = object.optInt("count");
		trace.info("Total items for "+statusId+" is "+totalItems);

		return totalItems;
	}

	private void buildOrderStatusMap() throws BigCommerceException {
		try {
			HttpResponse<JsonNode> response = BigCommerce.getJson(this.account.getOrderStatusesUrl(),
					this.account.getBigCommerceUsername().toString(),
					this.account.getUserKey().toString());
			JSONArray jsonResponse = response.getBody().getArray();

			for (int i = 0; i < jsonResponse.length(); i++) {

				JSONObject oStatus = jsonResponse.getJSONObject(i);
				String name = oStatus.optString("name");
				String id = oStatus.optString("id");
				// A repeated name overwrites the earlier id, so the last entry in the response
				// wins.
				this.account.orderStatusMap.put(name, id);

			}


		} catch (IOException e) {
			log.error(e, e);
			if(BigCommerceException.getCustomMessage(e.getMessage()).equals(e.getMessage()))
				throw new BigCommerceException(e);
			else
				throw new BigCommerceException(BigCommerceException.getCustomMessage(e.getMessage()));
		}
		catch (Exception e) {
			log.error(e, e);
			throw new BigCommerceException(e);
		}
	}




}
