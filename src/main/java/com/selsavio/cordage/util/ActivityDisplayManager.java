package com.selsavio.cordage.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps the activities that are running now, for the status display, and calls back whoever
 * displays them when they change.
 */
public class ActivityDisplayManager {
	private static final Logger log = Logger.getLogger(ActivityDisplayManager.class);

	/**
	 * The one shared manager; handles report back to the manager that created them.
	 */
	private static final ActivityDisplayManager instance = new ActivityDisplayManager();

	/** The kinds of activities, which the display groups differently. */
	public enum ActivityType {
		BACKGROUND_TASK, PRINTING, SHIPPING, ORDER_UPDATE
	}

	/**
	 * Guarded by its own monitor. The callback never runs while this lock is held, so a callback
	 * may call getCurrentActivities.
	 */
	@NotNull
	private final List<ActivityHandle> activities = new ArrayList<ActivityHandle>();
	@Nullable
	private volatile Runnable updateCallback;

	@NotNull
	public static ActivityDisplayManager getInstance() {
		return instance;
	}

	/** Sets the one callback that is run whenever an activity starts, reports or finishes. */
	public void setUpdateCallback(@Nullable Runnable updateCallback) {
		this.updateCallback = updateCallback;
	}

	/** Registers a new running activity with its first message. */
	@NotNull
	public ActivityHandle registerActivityStart(@NotNull ActivityType type, @Nullable String message) {
		ActivityHandle handle = new ActivityHandle(this, type, message);
		synchronized (activities) {
			activities.add(handle);
		}
		update();
		return handle;
	}

	/** A copy of the activities running now, oldest first. */
	@NotNull
	public List<ActivityHandle> getCurrentActivities() {
		synchronized (activities) {
			return new ArrayList<ActivityHandle>(activities);
		}
	}

	void activityChanged(@NotNull ActivityHandle handle) {
		update();
	}

	void activityFinished(@NotNull ActivityHandle handle) {
		synchronized (activities) {
			// Removing a handle that is already gone changes nothing, but the callback still runs.
			activities.remove(handle);
		}
		update();
	}

	private void update() {
		// Read once, so the null check and the run use the same callback even if it is replaced
		// meanwhile.
		Runnable callback = updateCallback;
		if (callback != null) {
			try {
				callback.run();
			} catch (RuntimeException e) {
				log.error(e, e);
			}
		}
	}
}
