package com.selsavio.cordage.tracking;

import com.selsavio.cordage.orders.Order;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a carrier reports about one package: its status and the details, shown together with the
 * order the package belongs to.
 */
public class PackageTrackingInfo
{
	@NotNull
	private final String trackingNumber;
	@NotNull
	private final String status;
	@NotNull
	private final String details;
	/**
	 * This is the only field that changes. fillFromOrder sets it, and a null order clears it.
	 */
	@Nullable
	private String orderDescription;

	public PackageTrackingInfo(@NotNull String trackingNumber, @NotNull String status, @NotNull String details)
	{
		this.trackingNumber = trackingNumber;
		this.status = status;
		this.details = details;
	}

	@NotNull
	public String getTrackingNumber()
	{
		return trackingNumber;
	}

	@NotNull
	public String getStatus()
	{
		return status;
	}

	@NotNull
	public String getDetails()
	{
		return details;
	}

	/**
	 * A copy, for filling in the order of one package.
	 */
	@NotNull
	public PackageTrackingInfo copy()
	{
		// The copy lets one carrier result be shown for several orders without changing the
		// original.
		PackageTrackingInfo c = new PackageTrackingInfo(trackingNumber, status, details);
		c.orderDescription = orderDescription;
		return c;
	}

	/**
	 * Notes the order the package belongs to (its number and ship-to name) for display.
	 */
	public void fillFromOrder(@Nullable Order order)
	{
		if (order == null) {
			orderDescription = null;
			return;
		}
		String number = order.getOrderNumber().toString("");
		String name = order.getShippingAddress().getName().toString("");
		// An empty ship-to name leaves out the parentheses, for example "Order 1001".
		orderDescription = "Order " + number + (name.isEmpty() ? "" : " (" + name + ")");
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// The order line appears only when set, and the details line only when not empty.
		if (orderDescription != null)
			sb.append(orderDescription).append('\n');
		sb.append(trackingNumber).append(": ").append(status);
		if (!details.isEmpty())
			sb.append('\n').append(details);
		return sb.toString();
	}
}
