package com.selsavio.plugins.scripting.automation;

import org.jetbrains.annotations.NotNull;

/**
 * Object of SmartSearchDidChangeNotification: the saved search to show, and whether to open it
 * in the editor too.
 */
public class SmartSearchNotificationData {
	@NotNull public final String smartSearchName;
	/**
	 * True only for added searches, copies included; false after an update.
	 */
	public final boolean openInEditor;

	public SmartSearchNotificationData(@NotNull String smartSearchName, boolean openInEditor) {
		this.smartSearchName = smartSearchName;
		this.openInEditor = openInEditor;
	}
}
