package com.selsavio.plugins.modules.newegg;

import com.selsavio.cordage.orders.Order;
import com.selsavio.data.OrderBuffer;
import com.selsavio.importing.UpdateOrdersTask;
import com.selsavio.importing.UpdateStoreOrdersTask;
import com.selsavio.plugins.modules.newegg.ws.Newegg;
import com.selsavio.plugins.modules.newegg.ws.NeweggCommunicationException;
import com.selsavio.plugins.modules.newegg.ws.NeweggOrderUpdateException;
import com.selsavio.plugins.modules.newegg.ws.ShipmentReply;
import com.selsavio.ui.messageconsole.MessageConsole;
import com.selsavio.util.gui.SStandardDialog;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.json.JSONException;

/**
 * Send shipment updates for orders of the passed in Newegg account.
 * 
 */
public class NeweggUpdateOrdersTask extends UpdateStoreOrdersTask<NeweggAccount> {
	private static Logger log = Logger.getLogger(NeweggUpdateOrdersTask.class);

	/**
	 * Filled in by sendUpdateRequests before any order is updated; updateOrderById and
	 * updateTimestamp depend on it being set.
	 */
	private OrderBuffer buffer;

	/**
	 * Nothing in this class increments this count, so the "already fulfilled" dialog is shown only
	 * if other code changes it.
	 */
	private int alreadyFulfilledOrdersCount = 0;

	private Newegg newegg;

	/**
	 * Constructor - tell us what options have been selected and which account
	 * to update.
	 * 
	 */
	public NeweggUpdateOrdersTask(@NotNull UpdateOrdersTask.Input input,
			@NotNull NeweggAccount account) {
		super(input, account);
		// Stores the account again on the inherited field so that checkSignIn and
		// sendUpdateRequests can read it here.
		this.account = account;
	}

	@NotNull
	public String getLastUpdateOrderCustomField() {
		// The same key is passed to setLastUpdateTimeStamp in updateTimestamp, so the two strings
		// have to stay identical.
		return "NEWEGG_LAST_UPDATE";
	}

	protected void checkSignIn() throws Exception {
		if (!account.isConfigured()) {
			throw new Exception(
					"Order information could not be updated. Check your Newegg settings. "
							+ MessageConsole
									.buildSettingsLinkMessageForStoreAccount(account));
		}
	}

	/**
	 * Send all of the tracking numbers to the shopping cart / site.
	 * 
	 * @throws Exception
	 */
	public void sendUpdateRequests(@NotNull long[] orderIds) throws Exception {
		// A cancel that comes before any work starts is acknowledged here, and no Newegg client is
		// created.
		if (isCancelling()) {
			acknowledgeCancel();
			return;
		}

		buffer = OrderBuffer.getInstance();
		newegg = new Newegg(account);
		// Each order id counts as one unit of progress, including ids that match no order in the
		// buffer.
		totalWork = orderIds.length;
		for (long id : orderIds) {
			if (isCancelling()) {
				acknowledgeCancel();
				return;
			}
			updateOrderById(id);
			++workDone;
		}
	}

	/**
	 * Update the tracking number (if there is one) for the passed-in order.
	 * 
	 * @param id
	 *            Id of order to update.
	 * @throws Exception
	 */
	public void updateOrderById(long id) throws Exception {
		Order o = buffer.getOrderByPK(id);
		// An id with no buffered order is skipped without a message, but it still adds to
		// workDone.
		if (o != null)
			updateOrder(o);

	}

	/**
	 * @throws NeweggCommunicationException
	 * 
	 * 
	 */
	public void updateOrder(@NotNull Order o)
			throws NeweggCommunicationException {
		ShipmentReply shipmentReply = null;
		try {
			shipmentReply = newegg.doShipment(o);

			// The count and the timestamp change only when Newegg reports the shipment as
			// processed. Any other reply is written to the message console, and the loop goes on
			// to the next order.
			if (shipmentReply.isProccessed()) {
				updateOrdersCount++;
				updateTimestamp(o);
			} else {
				MessageConsole.addLineToHeader("Other Messages",
						"Newegg update error", shipmentReply.getErrorMessage());
			}
		} catch (JSONException e) {
			// JSON and update failures are logged and then reported for this order alone, so one
			// bad order does not stop the batch. A NeweggCommunicationException is not caught and
			// ends the whole run.
			log.error(e, e);
			MessageConsole.addLineToHeader("Other Messages",
					"Newegg update error", e.getMessage());
		} catch (NeweggOrderUpdateException e) {
			log.error(e, e);
			MessageConsole.addLineToHeader("Other Messages",
					"Newegg update error",
					"Unable to update " + o + ": " + e.getMessage() + ".");
		}
	}

	/**
	 * Lock and update the last update timestamp for this order, releasing lock
	 * when done. Return a possibly nulled pointer to the order to allow the
	 * caller to know whether the change was applied or not.
	 * 
	 */
	@Nullable
	private Order updateTimestamp(@Nullable Order o) {
		// Swaps in the locked buffer copy, which can be null. The release in the finally block
		// runs on every path, including the early return.
		o = buffer.getAndLockOrder(o);
		try {
			if (o == null)
				return null;
			o.setLastUpdateTimeStamp("NEWEGG_LAST_UPDATE",
					new DateTime());
		} finally {
			OrderBuffer.getInstance().releaseOrderLock(o);
		}
		return o;
	}

	/**
	 * Display results in a dialog. Don't show if nothing was updated.
	 * 
	 */
	protected void displayUpdateResults() {
		// When nothing was updated, no dialog is opened at all.
		if (updateOrdersCount == 0 && alreadyFulfilledOrdersCount == 0)
			return;

		if (updateOrdersCount != 0)
			SStandardDialog.displayMessageDialog(String.format(
					"%d order(s) were successfully updated to Newegg.",
					updateOrdersCount), false);

		if (alreadyFulfilledOrdersCount != 0)
			SStandardDialog
					.displayMessageDialog(
							String.format(
									"%d order(s) were already fulfilled. Their tracking information has been updated.",
									alreadyFulfilledOrdersCount), false);

	}

	/**
	 * Boolean indicating if the operation can be cancelled.
	 * 
	 */
	public boolean isCancelAllowed() {
		return true;
	}
}
