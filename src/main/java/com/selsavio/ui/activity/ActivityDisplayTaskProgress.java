/*
 * Runs a BackgroundTask and keeps an activity entry in ActivityDisplayManager for it until the
 * task reports done. Each execute overload fills in defaults and delegates to the three-argument
 * form: a null exception handler and the BACKGROUND_TASK activity type. That form starts the task,
 * registers the activity, and hands the task and its handle to a TaskDoneListener. The listener
 * polls the task on the SWT UI thread every 50 ms, posting the current work description each time,
 * and finishes the handle once the task is done.
 */
package com.selsavio.ui.activity;

import com.selsavio.base.Application;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.base.ExceptionHandler;
import com.selsavio.cordage.util.ActivityDisplayManager;
import com.selsavio.cordage.util.ActivityHandle;
import com.selsavio.cordage.util.CoreActivityDisplayTaskProgress;

import org.jetbrains.annotations.Nullable;

/**
 *  This class displays a visual indication of the progress of a Task.
 */
public class ActivityDisplayTaskProgress extends CoreActivityDisplayTaskProgress {

	@Override
	public void executeTask(BackgroundTask task) throws Exception {
		execute(task);
	}

	/**
	 * Runs the given task in the background.
	 *
	 * @param task The task to run
	 */
	public static void execute(BackgroundTask task) {
		execute(task, null, ActivityDisplayManager.ActivityType.BACKGROUND_TASK);
	}

	public static void execute(BackgroundTask task, ActivityDisplayManager.ActivityType activityType) {
		execute(task, null, activityType);
	}

	public static void execute(BackgroundTask task, ExceptionHandler exceptionHandler) {
		execute(task, exceptionHandler, ActivityDisplayManager.ActivityType.BACKGROUND_TASK);
	}

	/**
	 * Runs the given task in the background.
	 *
	 * @param task The task to run
	 */
	public static void execute(@Nullable BackgroundTask task, ExceptionHandler exceptionHandler, ActivityDisplayManager.ActivityType activityType) {
		// The parameter is marked @Nullable, but a null task is rejected at once, before any
		// handler is set or any activity is registered.
		if (task == null) {
			throw new IllegalArgumentException("Task can't be null!");
		}

		// The handler is attached before start(), so it is already in place when the task begins
		// running; a null handler leaves whatever the task already has.
		if (exceptionHandler != null) {
			task.setExceptionHandler(exceptionHandler);
		}

		task.start();

		// Registration happens after start(), and uses the task's current work description as the
		// initial activity text.
		ActivityHandle handle = ActivityDisplayManager
				.getInstance()
				.registerActivityStart(activityType, task.getCurrentWorkTask());

		new TaskDoneListener(task, handle).listen();
	}

	/**
	 * Polls one task and owns its ActivityHandle; finish() is called on the handle on the first
	 * poll that sees the task done.
	 */
	private static class TaskDoneListener {
		private static final int TIMER_DELAY = 50;
		private ActivityHandle activityHandle;
		private BackgroundTask task;

		private TaskDoneListener(BackgroundTask task, ActivityHandle activityHandle) {
			this.task = task;
			this.activityHandle = activityHandle;
		}

		private void listen() {
			// In headless mode no poll is scheduled, so the handle is never finished or updated
			// here.
			if (Application.isHeadless()) return;

			if (task.isDone()) {
				activityHandle.finish();
			} else {
				activityHandle.addMessage(task.getCurrentWorkTask());
				// Display.timerExec must be called on the UI thread, and the first listen() call
				// may come from any thread, so the timer is scheduled from inside asyncExec; each
				// later poll already runs on the UI thread.
				SwtThread.asyncExec(new Runnable() {

					@Override
					public void run() {
						SwtThread.getDisplay().timerExec(TIMER_DELAY, new Runnable() {

							@Override
							public void run() {
								listen();
							}

						});
					}

				});
			}
		}
	}

}
