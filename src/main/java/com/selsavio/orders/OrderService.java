/*
 * Static helpers over orders that check shipping settings and derive display values and numbers
 * from them. They also change ship via and ship type through the order's shipping module, create
 * linked return orders, and test or walk parent and child relations. Most methods read the
 * effective ship via, ship type and tracking values through the inherited getEffective* helpers
 * rather than the raw fields. Child lookups group the order's child relations by type on every
 * call, then map each matching relation to its child order.
 */
package com.selsavio.orders;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.orders.OrderDataStatus;
import com.selsavio.cordage.orders.OrderRelation;
import com.selsavio.cordage.orders.OrderRelationType;
import com.selsavio.cordage.orders.ShipType;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.network.NetworkManager;
import com.selsavio.shipping.ShipHandler;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OrderService extends CoreOrderService {

	@SuppressWarnings("UnusedDeclaration")
	private static final Logger log = Logger.getLogger(OrderService.class);

	/**
	 * Alphabet for the base-26 digits in getInternationalShipNumber. It has 26 characters, and its
	 * length sets the base.
	 */
	private static final String SHIP_NUM_MAP = "34789BCDFGHJKLMNPQRSTVWXYZ";

	@NotNull
	public static OrderDataStatus getShipViaStatus(@NotNull Order order) {
		// An order whose shipping module resolves as unknown is flagged erroneous. Every other
		// order is normal.
		if (ShipHandler.getShippingModuleForOrder(order).isUnknown()) {
			return OrderDataStatus.ERRONEOUS;
		}
		return OrderDataStatus.NORMAL;
	}
	@NotNull
	public static OrderDataStatus getPoZipCodeStatus(@NotNull Order order) {
		String s = getEffectiveShipVia(order).toString();
		if (s.equalsIgnoreCase("Endicia")) {
			String shipType = OrderService.getEffectiveShipType(order).toString();
			String entryFacility = OrderService.getEffectiveEntryFacility(order).toString();
			// The PO zip is required only for one carrier name (matched ignoring case), with ship
			// type exactly "Parcel Select" and any entry facility except "Other". Every other case
			// is normal.
			if (shipType.equals("Parcel Select") && !entryFacility.equals("Other") && order.getPoZipCode().isEmpty())
				return OrderDataStatus.ERRONEOUS;
			else
				return OrderDataStatus.NORMAL;
		}
		else {
			return OrderDataStatus.NORMAL;
		}
	}

	/**
	 * Sets the effective ship via and updates the ship type accordingly
	 */
	public static void setEffectiveShipVia(@NotNull Order order, @NotNull DBString shipVia) {
		// The via is stored first, so that re-applying the current ship type afterwards resolves
		// it through the module chosen after the change.
		order.setShipVia(shipVia);
		setEffectiveShipType(order, order.getShipType());
	}

	public static void setEffectiveShipType(@NotNull Order order, @NotNull DBString shipType) {
		ShipType theShipType = getShippingModule(order).getShipType(shipType);
		// A ship type that carries an order change rewrites the order through that change instead
		// of being stored as given.
		if (theShipType.hasOrderChange()) {
			theShipType.getOrderChange().applyChange(order);
		} else {
			order.setShipType(shipType);
		}
	}

	@Nullable
	public static OrderAddress getPendingShippingAddressForReview(@NotNull Order order) {
		// May return null when the order has no address under the module's pending-address
		// property.
		return order.getOrderAddressFromCustomProperty(getShippingModule(order).getPendingAddressPropName());
	}

	@NotNull
	public static DBString getInternationalShipNumber(@NotNull Order order) {
		// Non-international orders, and orders whose first box has no effective tracking number,
		// get an empty value.
		if (!isInternational(order)) return DBString.of();
		OrderBox b = order.getBox(0);
		if (OrderBoxService.getEffectiveTrackingNumber(b).isEmpty()) return DBString.of();
		String trac = OrderBoxService.getEffectiveTrackingNumber(b).toString();
		// The tracking number needs at least 17 characters and digits at positions 10 to 16.
		// Otherwise substring or parseInt throws.
		String shNo = trac.substring(2, 8);
		int shId = Integer.parseInt(trac.substring(10, 17));
		String r = "";
		// Converts shId to base 26, most significant digit first. Example: 1000 = 38*26+12 gives
		// 'K', 38 = 1*26+12 gives 'K', then 1 gives '4', so r is "4KK".
		do {
			int t = shId % SHIP_NUM_MAP.length();
			shId /= SHIP_NUM_MAP.length();
			r = SHIP_NUM_MAP.charAt(t) + r;
		} while (shId != 0);
		// The six prefix characters plus five digits make 11, so shId must lie between 456976 and
		// 11881375. Otherwise an AssertionError is thrown.
		if ((shNo + r).length() != 11) {
			throw new AssertionError("Unable to calculate shipment number.");
		}
		return DBString.of(shNo + r);
	}

	@NotNull
	public static Order addReturn(@NotNull Order order) {
		return addReturn(order, false);
	}

	@NotNull
	public static Order addReturn(@NotNull Order order, boolean emailReturn) {
		// The copy's tracking numbers are voided so the return does not reuse the original labels.
		// Cloned addresses keep the two orders from sharing address objects.
		Order returnOrder = OrderService.visualRecursiveCopy(order);

		markTrackingNumbersAsVoided(returnOrder, false);
		ShipHandler.voidOrder(returnOrder);

		OrderAddress customerAddress = order.getShippingAddress().clone();
		OrderAddress sellerAddress = order.getEffectiveFromAddress().clone();

		// Swaps the addresses: the customer becomes the sender and the seller's effective from
		// address becomes the destination.
		returnOrder.setFromAddress(customerAddress);
		returnOrder.setShippingAddress(sellerAddress);

		returnOrder.setReturn(DBBoolean.of(true));
		if (emailReturn) {
			returnOrder.setEmailLabel(DBBoolean.of(true));
		}

		// Links the return as a RETURN child, so getChildrenIterable(order, RETURN) will yield it.
		order.addChild(returnOrder, OrderRelationType.RETURN);

		return returnOrder;
	}

	public static boolean isSoftLockedBySomeOtherNode(@NotNull Order orderBase) {
		String softLockNodeId = orderBase.getSoftLockNodeId();
		// A null node id means no soft lock. A lock held by this node does not count.
		return softLockNodeId != null && !softLockNodeId.equals(NetworkManager.getNodeId());
	}

	@NotNull
	public static DBString getFullShipType(@NotNull Order order) {
		DBString shipType = getEffectiveShipType(order);
		DBString shipVia = getEffectiveShipVia(order);
		// Example: via "USPS" and type "Priority Mail" give "USPS Priority Mail". A type already
		// starting with the via or its provider is returned unchanged.
		if (shipType.toString("").startsWith(shipVia.toString("")) ||
			shipType.toString("").startsWith(getEffectiveShipViaProvider(order).toString(""))) {
			return shipType;
		}
		return shipVia.plus(DBString.of(" ")).plus(shipType);
	}

	public static boolean isPrintAllowed(@NotNull Order order) {
		// check if we have exceeded usps shipping time
		if (OrderService.getEffectiveShipVia(order).toString().equals("USPS")) {
			// Ship time is in seconds. An unset ship time counts as 0, so a USPS order with no
			// ship time can never print.
			if (System.currentTimeMillis() / 1000 - order.getShipTime().longValue(0L) > 24 * 3600) {
				return false;
			}
		}

		return true;
	}

    public static void setOrderRatesAsSummaryOfBoxesRates(@NotNull Order order) {
        OrderRates totalRates = calculateSummaryRatesOfBoxes(order);
        setOrderRates(order, totalRates);
    }

    public static boolean hasSameParentAs(@NotNull Order order , @NotNull Order another) {
		// Both orders need a parent relation. Two parentless orders therefore return false.
		return order.getParentRelation() != null &&
                another.getParentRelation() != null &&
                OrderRelationService.getEffectiveFromUniqueId(order.getParentRelation()).equals(OrderRelationService.getEffectiveFromUniqueId(another.getParentRelation()));
	}
	public static boolean isChildOf(@NotNull Order order, @NotNull Order parentCandidate) {
		return order.getParentRelation() != null &&
                OrderRelationService.getEffectiveFromUniqueId(order.getParentRelation()).equals(parentCandidate.getUniqueId().toString());
	}
    public static @NotNull Iterable<Order> getChildrenIterable(@NotNull Order order, @NotNull OrderRelationType relationType) {
        // The transform and filter are lazy Guava views, so child orders are resolved on each
        // iteration. Relations whose child resolves to null are skipped, and a missing type yields
        // an empty iterable.
        return FluentIterable.from(getChildRelationsByOrderRelationType(order).get(relationType)).transform(new Function<OrderRelation, Order>() {
            @Override
            public @Nullable
            Order apply(OrderRelation orderRelation) {
                return OrderRelationService.getEffectiveChild(orderRelation);
            }
        }).filter(new Predicate<Order>() {
            @Override
            public boolean apply(@Nullable Order orderItems) {
                return orderItems != null;
            }
        });

    }
    public static @NotNull Multimap<OrderRelationType, OrderRelation> getChildRelationsByOrderRelationType(@NotNull Order order) {
        // LinkedHashMultimap keeps the relations in insertion order within each type and drops a
        // relation repeated under the same type.
        Multimap<OrderRelationType, OrderRelation> result = LinkedHashMultimap.create();
        for (OrderRelation or : order.getChildRelations()) {
            result.put(or.getRelationType(), or);
        }
        return result;
    }

}
