package com.selsavio.cordage.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One running activity (printing, shipping, a background task...) shown by the
 * {@link ActivityDisplayManager}, with the last message it reported.
 */
public class ActivityHandle {
	@NotNull
	private final ActivityDisplayManager manager;
	@NotNull
	private final ActivityDisplayManager.ActivityType type;
	@Nullable
	private volatile String lastMessage;
	/**
	 * Only ever goes from false to true.
	 */
	private volatile boolean finished;

	ActivityHandle(@NotNull ActivityDisplayManager manager, @NotNull ActivityDisplayManager.ActivityType type, @Nullable String message) {
		this.manager = manager;
		this.type = type;
		this.lastMessage = message;
	}

	@NotNull
	public ActivityDisplayManager.ActivityType getType() {
		return type;
	}

	@Nullable
	public String getLastMessage() {
		return lastMessage;
	}

	public boolean isFinished() {
		return finished;
	}

	/** Reports what the activity is doing now. */
	public void addMessage(@Nullable String message) {
		// Stored before the manager is told, so the callback reads the new message.
		lastMessage = message;
		manager.activityChanged(this);
	}

	/** Ends the activity; it leaves the manager's current activities. */
	public void finish() {
		// Set before the manager is told, so the callback already sees isFinished() as true.
		finished = true;
		manager.activityFinished(this);
	}
}
