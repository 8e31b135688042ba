package com.selsavio.cordage.orders;

import com.selsavio.cordage.model.DatabaseModelEntry;
import com.selsavio.cordage.model.DatabaseModelEntryMeta;
import com.selsavio.cordage.util.dbtypes.DBInt;
import com.selsavio.cordage.util.dbtypes.DBString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A link from a parent order to a child order (a return, split or combine), by their unique ids;
 * one row of the order_relations table. A relation read from an import may name only one end
 * (a relative relation) until it is anchored to an order.
 */
public class OrderRelation extends DatabaseModelEntry<OrderRelation> {
	/**
	 * Column names and property names pair by position; each property name matches a field of this
	 * class and the name passed to willSet.
	 */
	public static final DatabaseModelEntryMeta<OrderRelation> META = new DatabaseModelEntryMeta<OrderRelation>("order_relations",
			new String[] { "internalid", "from_unique_id", "to_unique_id", "relation_type" },
			new String[] { "-Pk", "fromUniqueId", "toUniqueId", "relationTypeCode" },
			OrderRelation.class);

	@NotNull
	private DBString fromUniqueId = DBString.of();
	@NotNull
	private DBString toUniqueId = DBString.of();
	@NotNull
	private DBInt relationTypeCode = DBInt.of();

	/**
	 * The parent and child order objects when known; their unique ids win over the stored ones.
	 */
	@Nullable
	private Order parent = null;
	@Nullable
	private Order child = null;

	public OrderRelation() {
	}

	/**
	 * Either id may be null, giving a relative relation that names only one end.
	 */
	public OrderRelation(@Nullable String fromUniqueId, @Nullable String toUniqueId, @NotNull OrderRelationType type) {
		this.fromUniqueId = DBString.of(fromUniqueId);
		this.toUniqueId = DBString.of(toUniqueId);
		this.relationTypeCode = DBInt.of(type.getCode());
	}

	@NotNull
	@Override
	public DatabaseModelEntryMeta<OrderRelation> getMeta() {
		return META;
	}

	/**
	 * The stored unique id of the parent order.
	 */
	@NotNull
	public DBString getFromUniqueId() {
		// A parent with a non-empty unique id wins over the stored id, so setFromUniqueId has no
		// visible effect while such a parent is set.
		return parent != null && parent.getUniqueId().isNotEmpty() ? parent.getUniqueId() : fromUniqueId;
	}

	public void setFromUniqueId(@NotNull DBString fromUniqueId) {
		// willSet runs before the field changes, so it sees both the old and the new value.
		willSet("fromUniqueId", this.fromUniqueId, fromUniqueId);
		this.fromUniqueId = fromUniqueId;
	}

	@NotNull
	public DBString getToUniqueId() {
		// Same rule as the parent side: a child with a non-empty unique id wins over the stored
		// id.
		return child != null && child.getUniqueId().isNotEmpty() ? child.getUniqueId() : toUniqueId;
	}

	public void setToUniqueId(@NotNull DBString toUniqueId) {
		willSet("toUniqueId", this.toUniqueId, toUniqueId);
		this.toUniqueId = toUniqueId;
	}

	@NotNull
	public DBInt getRelationTypeCode() {
		return relationTypeCode;
	}

	public void setRelationTypeCode(@NotNull DBInt relationTypeCode) {
		willSet("relationTypeCode", this.relationTypeCode, relationTypeCode);
		this.relationTypeCode = relationTypeCode;
	}

	@Nullable
	public OrderRelationType getRelationType() {
		// Null when no code is stored or the code matches no type, e.g. 4.
		return relationTypeCode.isSet() ? OrderRelationType.fromCode(relationTypeCode.intValue()) : null;
	}

	@Nullable
	public Order getParent() {
		return parent;
	}

	public void setParent(@Nullable Order parent) {
		this.parent = parent;
	}

	@Nullable
	public Order getChild() {
		return child;
	}

	public void setChild(@Nullable Order child) {
		this.child = child;
	}

	@Override
	public String toString() {
		return getRelationType() + " " + getFromUniqueId().toString("?") + " -> " + getToUniqueId().toString("?");
	}
}
