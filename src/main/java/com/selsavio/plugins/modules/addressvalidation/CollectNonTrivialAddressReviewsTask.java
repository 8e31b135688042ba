/*
 * Task that filters address reviews down to those still worth showing: the order must still be
 * found in the order buffer and the review must have a suggested address. Progress counts one unit
 * per input review.
 */
package com.selsavio.plugins.modules.addressvalidation;

import com.selsavio.cordage.base.Task;
import com.selsavio.cordage.orders.Order;
import com.selsavio.data.OrderBuffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CollectNonTrivialAddressReviewsTask extends Task<List<AddressReview>>
{
	private static final String PROGRESS_TITLE = "Address Update Progress";
	private List<AddressReview> input;

	public CollectNonTrivialAddressReviewsTask(List<AddressReview> input)
	{
		super(PROGRESS_TITLE);
		this.input = input;
	}

	@NotNull
	@Override
	public List<AddressReview> call() throws Exception
	{
		OrderBuffer buffer = OrderBuffer.getInstance();
		List<AddressReview> good = new ArrayList<AddressReview>();
		totalWork = input.size();
		for (AddressReview addressReview : input)
		{
			Order order = buffer.getOrderByPK(addressReview.getTrueIdLong());
			if (order != null && addressReview.getSuggestedAddress() != null)
				good.add(addressReview);
			workDone++;
		}
		return good;
	}

	public List<AddressReview> getAddressReviews()
	{
		// Falls back to an empty list whenever getResult is null, so callers never receive null.
		return getResult() != null ? getResult() : Collections
				.<AddressReview>emptyList();
	}

	@Override
	@NotNull
	public String getWorkTask()
	{
		return "Scanning address reviews...";
	}
}
