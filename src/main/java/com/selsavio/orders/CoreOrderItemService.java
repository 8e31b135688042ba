package com.selsavio.orders;

import com.selsavio.cordage.data.CoreItemDataList;
import com.selsavio.cordage.data.ItemDataListProvider;
import com.selsavio.cordage.orders.OrderItem;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.dbtypes.DBString;

import java.math.BigDecimal;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Values of an order item that fall back on the product data of its part number.
 */
public class CoreOrderItemService {

	/**
	 * The item's product URL, else the URL of its part number.
	 */
	@NotNull
	public static DBString getEffectiveUrl(@NotNull OrderItem item) {
		// An item's own URL wins. Without a part number there is nothing to look up, so the empty
		// URL is returned.
		if (item.getUrl().isNotEmpty() || item.getPartNumber().isEmpty()) {
			return item.getUrl();
		}
		CoreItemDataList data = ItemDataListProvider.getInstance().getItemDataList();
		// Part numbers are looked up trimmed and upper-cased, so " ab-1 " finds AB-1. Without an
		// item data list the item's own URL is returned.
		return data == null ? item.getUrl() : data.getUrl(item.getPartNumber().toString("").trim().toUpperCase());
	}

	/**
	 * The sum of unit price times quantity over the items with a price; unset when no item has
	 * one. The items must be priced in one currency.
	 */
	@NotNull
	public static DBMoney getSumOfItemPrices(@NotNull List<OrderItem> items) {
		DBMoney sum = DBMoney.of();
		for (OrderItem item : items) {
			DBMoney price = item.getEffectiveUnitPrice();
			if (!price.isSet()) {
				continue;
			}
			// An unset quantity counts as 0. Example: 2 at 3.50 plus 1 at 1.00 gives 8.00.
			BigDecimal quantity = BigDecimal.valueOf(item.getQuantity().intValue(0));
			sum = sum.sumOrNonEmpty(DBMoney.of(price.getAmount().getValue().multiply(quantity), price.getCurrencyCode()));
		}
		return sum;
	}

	/**
	 * A discount line is an item with a negative price.
	 */
	public static boolean isEffectiveDiscount(@NotNull OrderItem item) {
		DBMoney price = item.getEffectiveUnitPrice();
		// Zero and unset prices are not discounts.
		return price.isSet() && price.getAmount().getValue().signum() < 0;
	}

	/**
	 * An item is valid when it has a positive quantity and a part number or a description.
	 */
	public static boolean isValid(@NotNull OrderItem item) {
		// An unset quantity counts as 0, which makes the item invalid.
		return item.getQuantity().intValue(0) > 0
				&& (item.getPartNumber().isNotEmpty() || item.getEffectiveDescription().isNotEmpty());
	}
}
