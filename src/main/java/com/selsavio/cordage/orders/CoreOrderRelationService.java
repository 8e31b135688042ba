package com.selsavio.cordage.orders;

import com.selsavio.cordage.model.OrderPeerProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static helpers for order relations: the ends of a relation, taken from the linked order objects
 * when the relation has them, else from the stored unique ids.
 */
public class CoreOrderRelationService {
	/**
	 * Unique id of the parent end, or null when the relation has none.
	 */
	@Nullable
	public static String getEffectiveFromUniqueId(@NotNull OrderRelation orderRelation) {
		// An empty stored id is reported as null, the same as no id, so callers don't look up an
		// empty id.
		return orderRelation.getFromUniqueId().isNotEmpty() ? orderRelation.getFromUniqueId().toString() : null;
	}

	/**
	 * Unique id of the child end, or null when the relation has none.
	 */
	@Nullable
	public static String getEffectiveToUniqueId(@NotNull OrderRelation orderRelation) {
		return orderRelation.getToUniqueId().isNotEmpty() ? orderRelation.getToUniqueId().toString() : null;
	}

	/**
	 * The child order: the relation's own object, else the order found by the child unique id.
	 */
	@Nullable
	public static Order getEffectiveChild(@NotNull OrderRelation orderRelation) {
		// The relation's own object wins over the id; the two are not checked against each other.
		Order child = orderRelation.getChild();
		if (child == null) {
			// Null only when the relation has neither a child object nor a child id.
			String uniqueId = getEffectiveToUniqueId(orderRelation);
			if (uniqueId != null) {
				// The order found here is not stored back in the relation, so every call without a
				// child object looks it up again.
				child = OrderPeerProvider.getInstance().getOrderPeer().lookupByUniqueId(uniqueId);
			}
		}
		return child;
	}
}
