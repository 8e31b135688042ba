package com.selsavio.cordage.plugins.scripting.model;

import org.jetbrains.annotations.NotNull;

/**
 * The kinds of steps of an automation rule, as offered in the rule editor.
 */
public enum AutomationAction {
	FILTER_ORDERS("Filter Orders", "/com/selsavio/images/icons/folder-magnifier.png"),
	CHANGE_ORDERS("Change Orders", "/com/selsavio/images/icons/wand.png"),
	CHANGE_ITEMS("Change Items", "/com/selsavio/images/icons/wand.png"),
	SEND_EMAIL("Send Email", "/com/selsavio/images/icons/email.png");

	@NotNull
	private final String description;
	@NotNull
	private final String[] icons;

	/**
	 * Varargs allow several icons per step; each constant here passes exactly one.
	 */
	AutomationAction(@NotNull String description, @NotNull String... icons) {
		this.description = description;
		this.icons = icons;
	}

	@NotNull
	public String getDescription() {
		return description;
	}

	/**
	 * The resource paths of the step's icons, the title icon first.
	 */
	@NotNull
	public String[] getIcons() {
		// Cloned so callers cannot change the array shared by the constant.
		return icons.clone();
	}
}
