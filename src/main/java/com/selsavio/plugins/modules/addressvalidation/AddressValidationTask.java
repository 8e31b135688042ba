/*
 * Task that validates the from and shipping addresses of a batch of orders by primary key, applies
 * corrections, and reports to the message console. For each order it holds the buffer lock, checks
 * the run's conditions, and hands each address to the module's validateAddress;
 * processValidationResult then collects reviews, applies corrections and counts errors. At the
 * end, collected reviews are registered as a group and linked from the console; with none and no
 * errors, a success or nothing-to-do dialog appears unless running in the background. While
 * running it observes the shutdown notification so it can cancel itself.
 */
package com.selsavio.plugins.modules.addressvalidation;

import com.selsavio.base.Application;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.base.Task;
import com.selsavio.cordage.data.InspectorLink;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.plugins.OrderAddressCorrection;
import com.selsavio.cordage.plugins.OrderAddressValidationResult;
import com.selsavio.cordage.plugins.OrderAddressVerifyError;
import com.selsavio.cordage.util.CallbackTarget;
import com.selsavio.data.OrderBuffer;
import com.selsavio.orders.OrderAddress;
import com.selsavio.orders.OrderFieldDescriptions;
import com.selsavio.orders.OrderService;
import com.selsavio.ui.messageconsole.MessageConsole;
import com.selsavio.util.gui.SStandardDialog;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AddressValidationTask extends Task
{
	private static final Logger trace = Logger.getLogger("trace");
	private final long[] trueIds;
	private final boolean automatic;
	/**
	 * Rebuilt on each call; entries are order id and address type pairs needing user review.
	 */
	private ArrayList<AddressReview> addressReviews;
	/**
	 * Counts every verify error, review-needed or not; any error makes call return false.
	 */
	private int errors;
	private boolean background;
	private final AddressValidationModule module;
	/**
	 * Orders that passed meetsConditions and were sent for validation; picks the success or
	 * nothing-to-do dialog.
	 */
	private int validated;

	public AddressValidationTask(AddressValidationModule module, long[] trueIds, boolean automatic)
	{
		super("Address Validation");
		this.module = module;
		this.trueIds = trueIds;
		this.automatic = automatic;
	}

	public boolean isBackground()
	{
		return background;
	}

	@NotNull
	public AddressValidationTask setBackground(boolean background)
	{
		this.background = background;
		return this;
	}

	@Override
	@NotNull
	public String getWorkTask()
	{
		return "Address Validation...";
	}

	@Override
	public Object call() throws Exception
	{
		// Does nothing if the application is already shutting down; the shutdown observer is only
		// added after this check.
		if (Application.inShutDownState())
			return null;
		NotificationCenter.defaultCenter().addObserver(this, "handlePreShutdown",
					"ProgramWillTerminateNotification", null);
		addressReviews = new ArrayList<AddressReview>();
		errors = 0;
		validated = 0;

		// workDone advances once per processed id, including ids whose order is missing or fails
		// the conditions.
		for (long id : trueIds)
		{
			// Cancellation is checked only between orders, so the current order always finishes
			// first.
			if (isCancelling())
			{
				acknowledgeCancel();
				trace.info("Cancelling address validation...");
				break;
			}

			Order order = OrderBuffer.getInstance().getAndLockOrderByPk(id);
			try
			{
				if (order != null && meetsConditions(order))
				{
					// The from address is validated only when present and with bypassUpdate true;
					// the shipping address always goes through with false.
					if (!order.getFromAddress().isEmpty())
					{
						processValidationResult(module.validateAddress(order, order.getFromAddress(), true), order, order.getFromAddress(),
								InspectorLink.createHtml(OrderFieldDescriptions.fromAddressFieldDescription, order)
								+ ":");
					}
					processValidationResult(module.validateAddress(order, order.getShippingAddress(), false), order, order.getShippingAddress(),
							InspectorLink.createHtml(OrderFieldDescriptions.shippingAddressFieldDescription, order)
							+ ":");
					++validated;
				}
			}
			finally
			{
				OrderBuffer.getInstance().releaseOrderLock(order);
			}
			++workDone;
		}

		// Example: 2 reviews collected gives the review link; 0 reviews and 1 error gives no
		// dialog and false; 0 and 0 gives the success flow and true.
		if (addressReviews.size() > 0)
		{
			displayReviewAddressesMessage();
		}
		else if (errors == 0)
		{
			validationSuccessful();
		}
		NotificationCenter.defaultCenter().removeObserver(this);
		// Boolean true only when no address needs review and no error was reported.
		return addressReviews.size() == 0 && errors == 0;
	}

	@CallbackTarget
	public void handlePreShutdown()
	{
		trace.info("Asking task to cancel due to shutdown...");
		cancel();
	}

	private boolean meetsConditions(@NotNull Order order)
	{
		return !order.hasShipped() && meetsAutomaticConditions(order);
	}

	/**
	 * Manual runs ignore the per-ship-via restriction; automatic runs skip an order only when the
	 * restriction is on and its shipping module has address validation off. Example: automatic,
	 * restriction on, module flag false, so the order is skipped.
	 */
	private boolean meetsAutomaticConditions(@NotNull Order order)
	{
		return !automatic || ordersShipModuleDoesntSkipAddressValidation(order);
	}

	private boolean ordersShipModuleDoesntSkipAddressValidation(@NotNull Order order)
	{
		if (!module.isPerShipViaAddressValidation())
			return true;
		return OrderService.getShippingModule(order).isApplyAddressValidation();
	}

	/**
	 * Dialogs are posted with asyncExec to the SWT thread; background runs show none.
	 */
	private void validationSuccessful()
	{
		if (isBackground())
		{
			if (validated > 0)
			{
			}
		}
		else
		{
			// Executed in a TaskProgressDialog run...
			if (validated > 0)
			{
				SwtThread.asyncExec(new Runnable()
				{
					@Override
					public void run()
					{
						displayValidationSuccessful();
					}
				});
			}
			else
			{
				SwtThread.asyncExec(new Runnable()
				{
					@Override
					public void run()
					{
						displayNoOrdersNeedToBeValidated();
					}
				});
			}
		}
	}

	/**
	 * Registers the reviews as a new group and links to them; the link path ends with the
	 * review_addresses action and the group index that reviewAddressesLink parses.
	 */
	private void displayReviewAddressesMessage()
	{
		int groupId = module.addAddressUpdateGroup(addressReviews);
		MessageConsole
				.addLineToHeader(
						"Other Messages",
						"Address Validation",
						String
								.format(
										"<br>Some addresses have suggested updates. <a href=\"http://readyshipper/%s/%s/%s\">Review All Address Updates</a>.",
										module.getDebugName(), AddressValidationModule.link_review_addresses, groupId));
	}

	private void processValidationResult(
			@NotNull OrderAddressValidationResult validationResult,
			@NotNull Order order,
			OrderAddress address,
			String addressType)
	{
		// The review flag adds one entry per address, independent of any corrections or errors in
		// the same result.
		if (validationResult.hasAddressToReview)
		{
			addressReviews.add(new AddressReview(order.getTrueIdLong(), address.getType()));
		}

		for (OrderAddressCorrection correction : validationResult.getCorrections())
		{
			if (correction.shouldApply())
			{
				// A failing correction is logged and reported, and the remaining corrections still
				// run.
				try
				{
					correction.apply(address);
					MessageConsole
							.addLineToHeader("Other Messages", "Address Validation", MessageConsole
									.orderMessage(order, addressType + " " + correction.getMessage()));
				}
				catch (Exception e)
				{
					trace.error(e);
					MessageConsole.addLineToHeader("Other Messages", "Address Validation", MessageConsole.orderMessage(
							order, addressType + " Failed to apply correction: " + e.getMessage()));
				}
			}
		}

		for (OrderAddressVerifyError error : validationResult.getErrors())
		{
			// Review-needed errors get a link carrying this order id and address type; others show
			// the error text. Both kinds count toward errors.
			if (error.isReviewNeeded())
			{
				MessageConsole
						.addLineToHeader(
								"Other Messages",
								"Address Validation",
								String
										.format(
												"An address update needs review. Review it with the <a href='http://readyshipper/%s/%s/%s'>Review Address Updates</a> menu option before shipping."
												, module.getDebugName()
												, AddressValidationModule.link_review_address
												, new AddressReview(order.getTrueIdLong(), address
														.getType()).getReviewAddressLinkPart()));
			}
			else
			{
				MessageConsole
						.addLineToHeader("Other Messages", "Address Validation", MessageConsole
								.orderMessage(order, addressType + " " + error.getMessage()));
			}

			++errors;
		}

		for (String warning : validationResult.getWarnings())
		{
			MessageConsole.addLineToHeader("Other Messages", "Address Validation", MessageConsole
					.orderMessage(order, addressType + " " + warning));
		}
	}

	@Override
	public boolean isCancelAllowed()
	{
		return true;
	}

	private void openAddressVerificationDialog()
	{
		module.openAddressVerificationDialogWithOrders(addressReviews);
	}

	private void displayValidationSuccessful()
	{
		SStandardDialog.displayMessageDialog(
				"All addresses have been successfully validated.", true);
	}

	private void displayNoOrdersNeedToBeValidated()
	{
		SStandardDialog.displayMessageDialog("No orders need to be validated.", true);
	}
}
