package com.selsavio.cordage.util.inspector;

/**
 * Whether the value an inspector row shows is fine or in error (shown in red).
 */
public enum InspectorRowStatus {
	NORMAL,
	/**
	 * A wrapper row shows the first such status any of its rows has.
	 */
	ERRONEOUS
}
