/*
 * Keeps one configuration's repeating import schedule in step with its effective period. The
 * constructor wires a "period" listener and an observer for the auto-import preference, then
 * schedules. Either event reschedules, and disable unwires both and deinitializes the scheduler.
 * Each tick asks a factory for a fresh task, which reports failures to the configuration and
 * records its start time once done.
 */
package com.selsavio.autoimport;

import com.selsavio.cordage.base.Task;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.cordage.notificationcenter.Notification;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.util.CallbackTarget;
import com.selsavio.cordage.util.DoneMethod;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Timer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;

public class AutoImportTaskScheduleController {
	/**
	 * A single timer is shared by every controller. It is created as a non-daemon thread.
	 */
	private static final Timer timer = new Timer(false);
	private final @Nullable AutoImportConfiguration configuration;

	public TaskScheduler taskScheduler;
	
	public AutoImportTaskScheduleController(@NotNull AutoImportConfiguration configuration) {
		this(configuration, createTaskScheduler(configuration));
	}

	private @Nullable static TaskScheduler createTaskScheduler(
			@NotNull final AutoImportConfiguration configuration) {
		return new TaskScheduler(timer, new TaskFactory() {
			public @Nullable Task createTask() {
				try {
					// Captured before the task is built. The recorded last auto-import time is the
					// moment the tick started, not when the import finished.
					final DateTime date = new DateTime();
					Task task = configuration.createAutoImportTask();
					task.exceptionHandler = configuration;
					task.done = new DoneMethod() {
						public void done() {
							configuration.setLastAutoImportTime(date);
						}
					};
					return task;
				} catch (Exception e) {
					// A failure to build the task goes to the configuration's exception handler
					// and returns null, so that tick has no task.
					configuration.handleException(e);
					return null;
				}
			}
		});
	}
	
	/**
	 * The null check makes the configuration required even though it is annotated as nullable.
	 */
	public AutoImportTaskScheduleController(@Nullable AutoImportConfiguration configuration, TaskScheduler taskScheduler) {
		if (configuration == null) throw new IllegalArgumentException("configuration");
		this.configuration = configuration;
		this.taskScheduler = taskScheduler;
		initiate();
	}

	/**
	 * Listeners are wired before the first schedule, so a change during setup still triggers a
	 * reschedule.
	 */
	private void initiate() {
		wireEvents();
		reschedule();
	}
	
	@NotNull PropertyChangeListener periodChangeListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			periodChanged();
		}
	};

	private void wireEvents() {
		configuration.addPropertyChangeListener("period", periodChangeListener);
		
		NotificationCenter.defaultCenter().addObserver(this, "handlePreferenceChanged", "PreferenceDidChangeNotification", null);
	}
	
	@CallbackTarget
	public void handlePreferenceChanged(@NotNull Notification notification) {
		Object key = notification.getObject();
		// Other preference changes are ignored. This key matters because getEffectivePeriod reads
		// it.
		if (RegistryKey.AUTO_IMPORT_ENABLED.equals(key)) {
			periodChanged();
		}
	}

	/**
	 * Removes the period listener and the notification observer.
	 */
	public void unwireEvents() {
		configuration.removePropertyChangeListener("period", periodChangeListener);
		NotificationCenter.defaultCenter().removeObserver(this);
	}
	
	public void periodChanged() {
		reschedule();
	}

	private void reschedule() {
		// OFF cancels the scheduler. Any other period first drops the current schedule and then
		// schedules anew; for example, 15 mins schedules with 900000 ms.
		if (configuration.getEffectivePeriod().equals(Period.OFF)) {
			taskScheduler.cancel();
		} else {
			taskScheduler.unschedule();
			taskScheduler.schedule(configuration.getEffectivePeriod().getMilliseconds());
		}
	}

	public void disable() {
		unwireEvents();
		
		taskScheduler.deinitialize();
	}

}
