package com.selsavio.cordage.orders;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * How two linked orders came about; the code is what order_relations.relation_type stores.
 */
public enum OrderRelationType {
	/**
	 * These codes are stored in order_relations; changing or reusing one changes the meaning of
	 * rows already saved.
	 */
	RETURN(1, "Original Order", "Return"),
	SPLIT(2, "Split From", "Split"),
	COMBINE(3, "Combined Into", "Combined");

	private final int code;
	@NotNull
	private final String parentName;
	@NotNull
	private final String childrenName;

	OrderRelationType(int code, @NotNull String parentName, @NotNull String childrenName) {
		this.code = code;
		this.parentName = parentName;
		this.childrenName = childrenName;
	}

	public int getCode() {
		return code;
	}

	/**
	 * Name of the link as seen from the child order.
	 */
	@NotNull
	public String getParentName() {
		return parentName;
	}

	/**
	 * Name of the links as seen from the parent order.
	 */
	@NotNull
	public String getChildrenName() {
		return childrenName;
	}

	@Nullable
	public static OrderRelationType fromCode(int code) {
		for (OrderRelationType t : values()) {
			if (t.code == code) {
				return t;
			}
		}
		// An unknown code such as 0 gives null, not an exception.
		return null;
	}
}
