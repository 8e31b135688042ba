package com.selsavio.cordage.plugins.scripting.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The operations a change step of an automation rule can do, each stored as a node of its own
 * type.
 */
public enum ActionOperation {
	/**
	 * The node type strings are what saved rules hold and what forNodeType matches, so renaming
	 * one leaves saved nodes of that operation with no operation.
	 */
	UPDATE("action-set-order-property", "Set order property", AutomationAction.CHANGE_ORDERS),
	MOVE_TO("action-move-order", "Move order to", AutomationAction.CHANGE_ORDERS),
	SHIP("action-ship-order", "Ship order", AutomationAction.CHANGE_ORDERS),
	ADD_BOX("action-add-boxes", "Add boxes", AutomationAction.CHANGE_ORDERS),
	BOX_UPDATE("action-set-box-property", "Set box property", AutomationAction.CHANGE_ORDERS),
	BOX_UPDATE_FROM_BOX_PROPERTY("action-set-box-property-from-box", "Set box property from box property", AutomationAction.CHANGE_ORDERS),
	BOX_UPDATE_FROM_ORDER_PROPERTY("action-set-box-property-from-order", "Set box property from order property", AutomationAction.CHANGE_ORDERS),
	ITEM_UPDATE("action-set-item-property", "Set item property", AutomationAction.CHANGE_ITEMS),
	MOVE_ITEM_TO("action-move-item", "Move item to", AutomationAction.CHANGE_ITEMS);

	@NotNull
	private final String nodeType;
	@NotNull
	private final String description;
	@NotNull
	private final AutomationAction parentAction;

	ActionOperation(@NotNull String nodeType, @NotNull String description, @NotNull AutomationAction parentAction) {
		this.nodeType = nodeType;
		this.description = description;
		this.parentAction = parentAction;
	}

	/**
	 * The type of the rule nodes that hold this operation.
	 */
	@NotNull
	public String getNodeType() {
		return nodeType;
	}

	@NotNull
	public String getDescription() {
		return description;
	}

	/**
	 * The step kind the operation belongs to.
	 */
	@NotNull
	public AutomationAction getParentAction() {
		return parentAction;
	}

	/**
	 * The operation stored in nodes of the given type, or null.
	 */
	@Nullable
	public static ActionOperation forNodeType(@Nullable String nodeType) {
		// Linear search over the constants. A null or unknown type matches none and gives null,
		// because equals on a non-null node type is false for null.
		for (ActionOperation operation : values()) {
			if (operation.nodeType.equals(nodeType)) {
				return operation;
			}
		}
		return null;
	}
}
