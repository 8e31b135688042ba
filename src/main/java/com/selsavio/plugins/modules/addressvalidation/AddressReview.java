package com.selsavio.plugins.modules.addressvalidation;

import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.plugins.ShippingModule;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.data.OrderBuffer;
import com.selsavio.orders.CoreOrderService;
import com.selsavio.orders.OrderAddress;
import com.selsavio.orders.OrderService;

public class AddressReview {

	/**
	 * Placeholder returned when no review is queued; its key of -1 and empty type match neither
	 * address type, so type-dependent calls on it throw AssertionError.
	 */
	public static AddressReview NULL = new AddressReview(-1, DBString.EMPTY);
	
	private Order order;
	private long trueIdLong;
	private DBString type;
	private final OrderBuffer buffer = OrderBuffer.getInstance();
	
	public AddressReview(long trueIdLong, DBString type) {
		this.trueIdLong = trueIdLong;
		this.type = type;
	}

	/**
	 * Returns the address currently on the order for the reviewed type.
	 * 
	 * if reviewing the shipping address, then order.shippingAddress
	 * if reviewing the from address, then the order's effective from address.
	 * 
	 * @return OrderAddress
	 */
	public OrderAddress getOriginalAddress() {
		return getTargetAddress(false);
	}
	
	public long getTrueIdLong() { return trueIdLong; }
	public DBString getType() { return type; }
	public String getReviewAddressLinkPart() {
		return this.trueIdLong + "/" + this.type.toString();
	}
	
	/**
	 * Loads the order lazily on first use and caches it; accept and ignore replace the cached
	 * order with the locked copy.
	 */
	private Order getOrder() {
		if (this.order == null) {
			this.order = buffer.getOrderByPK(this.getTrueIdLong()); }
		return this.order;
	}
	
	public OrderAddress getSuggestedAddress() {
		if (OrderAddress.SHIPPING_ADDRESS_TYPE.equals(this.getType())) {
			return OrderService.getPendingShippingAddressForReview(this.getOrder()); }
		else if (OrderAddress.FROM_ADDRESS_TYPE.equals(this.getType())) {
			return this.getOrder().getPendingFromAddressForReview(); }
		// Only the shipping and from types are supported; any other type, including that of NULL,
		// ends here.
		throw new AssertionError("Address Review only handles shipping and from addresses.");
	}
	
	/**
	 * Sets the accepted address (if any) as the target address, clears the
	 * pending address for review and marks the target address as validated.
	 * 
	 * @param acceptedAddress - the address the user accepted, or null to keep the current one
	 * @param updateGlobalFromAddress
	 */
	public void updateTargetAddress(OrderAddress acceptedAddress,
			boolean updateGlobalFromAddress) {
		if (acceptedAddress != null) {
			this.setTargetAddress(acceptedAddress, updateGlobalFromAddress); }
		// Clears the pending review even when acceptedAddress is null, so ignoring also removes
		// the suggestion.
		CoreOrderService.setPendingAddressForReview(this.getOrder(), null, this.getType());
		// Passes true so a from review marks the order's own from address validated, not the
		// effective one, which may come from elsewhere.
		this.getTargetAddress(true).setValidated(DBBoolean.of(true));
	}
	
	/**
	 * Returns the target address on the underlying order. Depending on the address
	 * being reviewed (shipping, from) and the value of the forUpdate parameter, 
	 * returns the original address or the effective address.
	 * @param forUpdate
	 * 
	 * @return
	 */
	private OrderAddress getTargetAddress(boolean forUpdate) {
		if (OrderAddress.SHIPPING_ADDRESS_TYPE.equals(this.getType())) {
			return this.getOrder().getShippingAddress(); }
		else if (OrderAddress.FROM_ADDRESS_TYPE.equals(this.getType())) {
			// Updates act on the order's own from address; display uses the effective from
			// address, which covers orders without one.
			if (forUpdate) { return this.getOrder().getFromAddress(); }
			else { return this.getOrder().getEffectiveFromAddress(); } }
		throw new AssertionError("This handles only shipping and from addresses.");
	}

	/**
	 * Sets either the shipping address or the shipFrom address on the order,
	 * or the global ship origin address when the order has no from address
	 * and updateGlobalFromAddress is set.
	 * @param acceptedAddress
	 */
	private void setTargetAddress(OrderAddress acceptedAddress,
			boolean updateGlobalFromAddress) {
		if (OrderAddress.SHIPPING_ADDRESS_TYPE.equals(this.getType())) {
			this.getOrder().setShippingAddress(acceptedAddress); }
		else if (OrderAddress.FROM_ADDRESS_TYPE.equals(this.getType())) {
			// An order with an empty from address uses the global ship origin, so accepting can
			// rewrite that preference for every such order instead of this one.
			if (this.getOrder().getFromAddress().isEmpty() &&
					updateGlobalFromAddress) {
				Preferences.getInstance().setActiveShipOriginAddress(
						acceptedAddress);
			} else {
				this.getOrder().setFromAddress(acceptedAddress); 
			}
		} else {
			throw new AssertionError("This handles only shipping and from addresses."); 
		}
	}
	
	/**
	 * True when accepting a from review would touch the global ship origin; the controller asks
	 * the user before doing so.
	 */
	public boolean targetsGlobalFromAddress() {
		return OrderAddress.FROM_ADDRESS_TYPE.equals(this.getType()) && 
			this.getOrder().getFromAddress().isEmpty();
	}
	
	public void accept(boolean updateGlobalFromAddress) {
		if (this.getOrder() != null) {
			// The suggestion is read before locking, since the locked order replaces the cached
			// one and the pending address is cleared during the update.
			OrderAddress accepted = this.getSuggestedAddress();
			this.order = buffer.getAndLockOrderByPk(this.getTrueIdLong());
			try {
				this.updateTargetAddress(accepted, updateGlobalFromAddress);
				ShippingModule module = OrderService.getShippingModule(order);
				this.getOrder().setCustom(
					module.getBypassAddressValidationPropName(), 
					Boolean.toString(false));
			} finally {
				// The lock is released even if the update throws, so a failed review never leaves
				// the order locked.
				this.buffer.releaseOrderLock(this.order);
			}
		}
	}
	
	public void ignore() {
		if (this.getOrder() != null) {
			this.order = buffer.getAndLockOrderByPk(this.getTrueIdLong());
			try {
				this.updateTargetAddress(null, false);
				ShippingModule module = OrderService.getShippingModule(order);
				// Marks the order to bypass validation for its module; accept sets the same
				// property to false.
				this.order.setCustom(module.getBypassAddressValidationPropName(), 
					Boolean.toString(true));
			} finally {
				this.buffer.releaseOrderLock(this.order);
			}
		}
	}
}
