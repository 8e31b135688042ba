/*
 * validate gathers its findings into one OrderAddressValidationResult. It returns an empty result
 * early when the order's bypass flag is set or the country isn't the US. Otherwise it sends the
 * address to cleanseAddress and compares the original with a clone that carries the cleansed
 * fields. Review cases store that clone on the order through setPendingAddressForReview, while
 * corrections copy the same fields later through apply.
 */
package com.selsavio.cordage.stamps;

import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.plugins.OrderAddressCorrection;
import com.selsavio.cordage.plugins.OrderAddressValidationResult;
import com.selsavio.cordage.plugins.OrderAddressValidator;
import com.selsavio.cordage.plugins.OrderAddressVerifyError;
import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.cordage.shipping.ISOCountry;
import com.selsavio.cordage.stamps.ws.StampsAddress;
import com.selsavio.cordage.stamps.ws.StampsWebservice;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.orders.CoreOrderService;
import com.selsavio.orders.OrderAddress;
import com.selsavio.orders.OrderService;

import org.jetbrains.annotations.NotNull;

/**
 * Checks the US addresses of an order with the Stamps.com address cleansing of the order's
 * Stamps.com account (the module's active one when the order has none). A matched address that
 * the service writes differently is corrected, or kept for the user's review when updates are
 * bypassed; an address the service can't match is a warning, or with strict validation an error
 * to review.
 */
public class StampsOrderAddressValidator implements OrderAddressValidator {

	@NotNull
	private final StampsShipModule module;
	@NotNull
	private final Order order;
	private final boolean bypassUpdate;

	public StampsOrderAddressValidator(@NotNull StampsShipModule module, @NotNull Order order, boolean bypassUpdate) {
		this.module = module;
		this.order = order;
		this.bypassUpdate = bypassUpdate;
	}

	@Override
	@NotNull
	public OrderAddressValidationResult validate(@NotNull OrderAddress address) {
		OrderAddressValidationResult result = new OrderAddressValidationResult();
		// The user ignored a suggested address of this order.
		if (Boolean.parseBoolean(order.getCustom(OrderService.getShippingModule(order).getBypassAddressValidationPropName())))
			return result;
		String countryName = address.getCountryString().toString().trim();
		ISOCountry country = ISOCountry.guess(countryName);
		// An empty country is treated as US and checked; a name ISOCountry.guess can't place, or
		// any other country, skips validation.
		if (!countryName.isEmpty() && (country == null || !"US".equals(country.getAlpha2Code())))
			return result;

		Account shippingAccount = CoreOrderService.getShippingAccount(order);
		// An order whose shipping account isn't a Stamps.com one falls back to the module's active
		// account, or to an empty unstored account when the module has none.
		StampsAccount account = shippingAccount instanceof StampsAccount ? (StampsAccount) shippingAccount : module.getStampsAccount();
		StampsWebservice.CleanseResult cleansed;
		try {
			cleansed = module.getStampsWebServiceInstance(false, account).cleanseAddress(StampsAddress.fromOrderAddress(address));
		} catch (StampsException e) {
			// A failed call ends validation with this one error, and no suggested address is
			// built.
			result.addError(new OrderAddressVerifyError(e.getMessage(), false));
			return result;
		}

		final StampsAddress a = cleansed.address;
		OrderAddress suggested = address.clone();
		suggested.setAddress1(DBString.of(a.address1));
		suggested.setAddressApt(DBString.of(a.address2));
		suggested.setCity(DBString.of(a.city));
		suggested.setState(DBString.of(a.state));
		suggested.setZip(DBString.of(a.zipCode));
		// Example: "1 Main St", empty address2, "Springfield", "IL", "62701" gives "1 Main St,
		// Springfield IL 62701"; address2 is added after a space only when it is non-empty.
		String line = a.address1 + (a.address2.isEmpty() ? "" : " " + a.address2) + ", " + a.city + " " + a.state + " " + a.zipCode;

		if (!cleansed.addressMatch) {
			// cityStateZipOk picks the message: true means only the street failed to match.
			String message = (cleansed.cityStateZipOk ? "The street address could not be matched: "
					: "The city, state and ZIP code don't match: ") + line;
			if (account.isStrictAddressValidation()) {
				CoreOrderService.setPendingAddressForReview(order, suggested, address.getType());
				result.addError(new OrderAddressVerifyError(message, true));
			} else {
				result.addWarning(message);
			}
		} else if (!OrderAddress.visualEquivalence.equivalent(suggested, address)) {
			if (bypassUpdate) {
				CoreOrderService.setPendingAddressForReview(order, suggested, address.getType());
				result.hasAddressToReview = true;
			} else {
				// The correction captures the cleansed address and writes the same five fields
				// onto whatever target it is given, leaving the other fields as they are.
				result.addCorrection(new OrderAddressCorrection("Address corrected to " + line + ".", true) {
					@Override
					public void apply(@NotNull OrderAddress target) {
						target.setAddress1(DBString.of(a.address1));
						target.setAddressApt(DBString.of(a.address2));
						target.setCity(DBString.of(a.city));
						target.setState(DBString.of(a.state));
						target.setZip(DBString.of(a.zipCode));
					}
				});
			}
		}
		return result;
	}
}
