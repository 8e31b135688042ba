package com.selsavio.cordage.orders;

import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.dbtypes.DBString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The price of shipping with one ship type: base price, added services and total, the expected
 * delivery time and the change to the order that picking it makes.
 */
public class Rate {
	/**
	 * The fields are final and set only by the constructor, which checks nothing it is given.
	 */
	@NotNull
	private final ShipType shipType;
	@NotNull
	private final DBString shipTime;
	@NotNull
	private final DBMoney basePrice;
	@NotNull
	private final DBMoney addedServices;
	@NotNull
	private final DBMoney totalWithDiscount;
	@NotNull
	private final DBString comments;
	@Nullable
	private final OrderChange orderChange;

	public Rate(@NotNull ShipType shipType, @NotNull DBString shipTime, @NotNull DBMoney basePrice,
			@NotNull DBMoney addedServices, @NotNull DBMoney totalWithDiscount, @NotNull DBString comments,
			@Nullable OrderChange orderChange) {
		this.shipType = shipType;
		this.shipTime = shipTime;
		this.basePrice = basePrice;
		this.addedServices = addedServices;
		this.totalWithDiscount = totalWithDiscount;
		this.comments = comments;
		// Null when picking this rate only sets the ship type.
		this.orderChange = orderChange;
	}

	@NotNull
	public ShipType getShipType() {
		return shipType;
	}

	/**
	 * Expected delivery time, e.g. "2 days".
	 */
	@NotNull
	public DBString getShipTime() {
		return shipTime;
	}

	@NotNull
	public DBMoney getBasePrice() {
		return basePrice;
	}

	@NotNull
	public DBMoney getAddedServices() {
		return addedServices;
	}

	@NotNull
	public DBMoney getTotalWithDiscount() {
		return totalWithDiscount;
	}

	@NotNull
	public DBString getComments() {
		return comments;
	}

	/**
	 * The change picking this rate makes to the order, or null.
	 */
	@Nullable
	public OrderChange getOrderChange() {
		return orderChange;
	}

	@Override
	public String toString() {
		// Shows the ship type and the discounted total; base price and added services are left
		// out.
		return shipType + ": " + totalWithDiscount;
	}
}
