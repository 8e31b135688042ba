package com.selsavio.cordage.plugins.automation;

import org.jetbrains.annotations.NotNull;

/**
 * Something the user can run on orders from a menu.
 */
public abstract class Action {

	/**
	 * The name shown in menus.
	 */
	public abstract String getName();

	/**
	 * Runs the action on the given orders at the user's request.
	 */
	public abstract void startManually(@NotNull long[] ids);
}
