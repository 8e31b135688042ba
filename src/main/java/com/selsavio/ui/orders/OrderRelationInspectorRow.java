/*
 * A read-only inspector row for one side of an OrderRelation. It shows, as a String, the id of the
 * related order on the parent side or the child side, depending on a flag. Its name is the
 * relation type's parent or children name, optionally followed by a number. The value prefers the
 * resolved effective order's id and falls back to the unique id that OrderRelationService reports.
 * A link is produced only when the order resolves.
 */
package com.selsavio.ui.orders;

import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderRelation;
import com.selsavio.cordage.util.inspector.OrderInspectorRow;
import com.selsavio.orders.OrderRelationService;
import com.selsavio.ui.messageconsole.CoreLinkHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OrderRelationInspectorRow extends OrderInspectorRow {
	private OrderRelation relation;
	private boolean parentRelation;
	private Integer number;

	/** Never editable. */
	public boolean isEditableSpecific() {
		return false;
	}

	@SuppressWarnings("SameParameterValue")
	public OrderRelationInspectorRow(@NotNull OrderRelation relation, boolean parentRelation, Integer number) {
		this.relation = relation;
		this.parentRelation = parentRelation;
		this.number = number;
	}

	@Override
	@Nullable
	public Object getValue() {
		// Resolves the target order twice. If no order resolves, the fallback unique id is
		// returned instead.
		return getOrderRelationTarget() != null ? getOrderRelationTarget().getId() : getOrderRelationTargetId();
	}

	/**
	 * Ignores every value, matching isEditableSpecific always returning false.
	 */
	@Override
	public void setValue(Object value) {
	}

	@NotNull
	@Override
	public Class getValueClass() {
		return String.class;
	}

	@Override
	@Nullable
	public String getName() {
		String baseName = parentRelation ? relation.getRelationType().getParentName() : relation.getRelationType().getChildrenName();
		String numberPart = number != null ? " " + number.toString() : "";
		return baseName + numberPart;
	}

	public Order getOrderRelationTarget() {
		// The parent side maps to the "from" end and the child side to the "to" end;
		// getOrderRelationTargetId uses the same mapping.
		return parentRelation ? OrderRelationService.getEffectiveParent(relation) : OrderRelationService.getEffectiveChild(relation);
	}

	public String getOrderRelationTargetId() {
		return parentRelation ? OrderRelationService.getEffectiveFromUniqueId(relation) : OrderRelationService.getEffectiveToUniqueId(relation);
	}

	@Override
	@Nullable
	public String getLink() {
		// Returns null when the target order cannot be resolved, so no link is shown for an
		// unresolved order.
		return getOrderRelationTarget() != null ? CoreLinkHandler.getInspectLink(getOrderRelationTarget(), "name:Linked Orders") : null;
	}

	@Override
	public boolean equals(@Nullable Object obj) {
		// The cast relies on super.equals returning true only for a compatible object. number is
		// not compared, so rows that differ only by number are equal.
		if (!super.equals(obj)) return false;
		OrderRelationInspectorRow other = (OrderRelationInspectorRow) obj;
		return relation.equals(other.relation) && parentRelation == other.parentRelation;
	}
}
