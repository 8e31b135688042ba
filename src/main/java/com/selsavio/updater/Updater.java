package com.selsavio.updater;

import com.selsavio.base.Application;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.plugins.Plugin;
import com.selsavio.cordage.updater.CoreUpdater;
import com.selsavio.cordage.updater.UpdateCheckException;
import com.selsavio.cordage.updater.UpdateTask;
import com.selsavio.orders.UpdateException;
import com.selsavio.plugins.PluginManager;
import com.selsavio.ui.UpdaterDialog;
import com.selsavio.util.gui.SStandardDialog;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Responsible for performing updates of the application.
 */
public class Updater implements CoreUpdater {
	/**
	 * Logs the failure stack trace when a task throws; trace below records each task as it starts.
	 */
	private static Logger log = Logger.getLogger(Updater.class);
	private static Logger trace = Logger.getLogger("trace");

	/**
	 * Shared by every call; findUpdates clears both lists before filling them, so tasks never
	 * accumulate across runs.
	 */
	private static ArrayList<UpdateTask> updateTasks = new ArrayList<UpdateTask>();
	private static ArrayList<UpdateTask> updateTasksAuto = new ArrayList<UpdateTask>();
	private static UpdaterDialog updaterDialog;

	@Nullable private static Updater instance = null;
	public static synchronized Updater getInstance() {
		if (instance == null) {
			instance = new Updater();
		}
		return instance;
	}

	public static boolean updaterCheck   = false;
	public static boolean updaterRunning = false;
	public static boolean calledByStartup = true;
	public static boolean updatesPerformed = false;
	/**
	 * Set by abort(); nothing here resets it, so once set every later check returns early after
	 * finding updates.
	 */
	private static boolean abort = false;

	/**
	 * Finds needed updates, and performs them.
	 */
	public synchronized void checkForAndPerformUpdates() {
		// Make sure the updater can only be run once at a time.
		if (updaterCheck) {
			// Guards against re-entry, since all of the finding and running happens while this
			// flag is set.
			return;
		}
		updaterCheck = true;
		updatesPerformed = false;

		updaterDialog = new UpdaterDialog();

		// Find all updates that need doing.
		try {
			findUpdates();
			// Abort is only honoured between finding and running, so no task is ever interrupted
			// mid-way.
			if (abort) {
				updaterCheck = false;
				return;
			}
		} catch (UpdateCheckException e) {
			if (abort) {
				updaterCheck = false;
				return;
			}
			// A failed check is reported but not fatal: any tasks found before the exception still
			// run below.
			SStandardDialog.displayErrorDialog("Unable to check for updates.\n(" + e.getMessage() + ")", true);
		}

		// Perform the updates:
		try {
			// Silent / background updates:
			if (updateTasksAuto.size() > 0) {
				doUpdate(updateTasksAuto, false);
			}
			// Cleared even when doUpdate returns early because the user declined, so declined
			// tasks are found again on the next check.
			updateTasksAuto.clear();

			// Regular (dialog) updates:
			if (updateTasks.size() > 0) {
				doUpdate(updateTasks, true);
			}
			updateTasks.clear();
			updaterRunning = false;
		} catch (Exception e) {
			log.error(e, e);
			SStandardDialog.displayErrorDialog("Unable to perform updates.\n(" + e.getMessage() + ")", true);
		}

		updaterCheck = false;
		// The "no updates" message is only for a check the user asked for, never for the silent
		// startup check.
		if (!calledByStartup) {
			if (!updatesPerformed) {
				SStandardDialog.displayMessageDialog("No updates were found.", false);
			}
		}
	}

	/**
	 * Perform a single update task.
	 * @param task Update task to perform.
	 * @param ask If true, the user is prompted to ask if they want to install the update.
	 */
	public synchronized void performUpdate(@NotNull UpdateTask task, boolean ask) {
		// A fresh single-task list, so the shared static lists are left untouched.
		ArrayList<UpdateTask> updateTasks = new ArrayList<UpdateTask>();
		updateTasks.add(task);
		updaterRunning = true;
		try {
			doUpdate(updateTasks, ask);
		} catch (UpdateException e) {
			log.error(e, e);
		} finally {
			updaterRunning = false;
		}
	}

	/**
	 * Find all needed updates.
	 * @throws UpdateCheckException An error occurs while checking whether an update task is needed.
	 */
	private synchronized void findUpdates() throws UpdateCheckException {
		updateTasks.clear();
		updateTasksAuto.clear();

		// Find all updates that are in BuiltinUpdates.java
		for (UpdateTask task : BuiltinUpdates.updates) {
			// Only tasks meant for the current run stage (early startup or later) are considered.
			if (Application.getRunStage() == Application.Stage.EARLY_STARTUP == task.isEarlyStage()) {
				if (task.needUpdate()) {
					if (task.isAutomatic()) {
						updateTasksAuto.add(task);
					} else {
						updateTasks.add(task);
					}
				}
			}
		}
		
		// Plugins are not consulted during early startup, so plugin tasks always belong to the
		// later stage.
		if (Application.getRunStage() == Application.Stage.EARLY_STARTUP) {
			return;
		}

		// Find all updates that have been included in plugins.
		Iterator<Plugin> pi = PluginManager.pluginIterator();
		while (pi.hasNext()) {
			Plugin p = pi.next();
			for (UpdateTask ut : p.getUpdateTasks()) {
				if (ut.needUpdate()) {
					if (ut.isAutomatic()) {
						updateTasksAuto.add(ut);
					} else {
						updateTasks.add(ut);
					}
				}
			}
		}
	}

	/**
	 * If any task throws, the rest of the list is skipped; the finally block still hides the
	 * dialog.
	 */
	protected synchronized void doUpdate(ArrayList<UpdateTask> tasks, boolean ask) throws UpdateException {
		// Flag that we are running the updater:
		updaterRunning = true;

		if (ask) {
			SStandardDialog dlg = new SStandardDialog("SelsaVio Auto Updater", "New required updates are available. Update now?", SStandardDialog.Icon.QUESTION, SStandardDialog.Options.YES_NO, true);
			dlg.open();
			// 128 is taken as the user declining; nothing runs and updatesPerformed stays false.
			if (dlg.getReturnValue() == 128)	{
				updatesPerformed = false;
				return;
			}
		}
		SwtThread.syncExec(new Runnable() {
			public void run() {
				updaterDialog.setVisible(true);
			}
		});
		try {
			overallWork = tasks.size();
			overallDone = 0;
			for (UpdateTask ut : tasks) {
				trace.info("Executing updater " + ut.getClass().getCanonicalName() + "...");
				ut.doUpdate(this);
				overallDone++;
			}
		} finally {
			updaterCheck = false;
			SwtThread.syncExec(new Runnable() {
				public void run() {
					updaterDialog.setVisible(false);
				}
			});
			// Set even when a task throws, so the "no updates" message is suppressed after a
			// failed run.
			updatesPerformed = true;
		}
	}
	/**
	 * Abort the updater once it is done what it is currently doing.
	 */
	public void abort() {
		abort = true;
	}

	private static int overallWork;
	private static int overallDone;

	public void setOverallMessage(String msg) {
		updaterDialog.setOverallMessage(msg);
	}

	public void setJobMessage(String msg) {
		updaterDialog.setJobMessage(msg);
	}

	public void setCancelAvailable(boolean b) {
		updaterDialog.setCancelEnabled(b);
	}

	public void setStepProgress(int perc) {
		// Capped below 100 so one task's progress never shows as the next task's start; the cast
		// makes 100 become 99.
		perc = (int)Math.min(99.99,perc);
		// Each task gets an equal share of the bar. Example: 4 tasks, 2 done, step at 50% gives
		// floor(2*25 + 0.5*25) = 62.
		double step = 100.0/overallWork;
		updaterDialog.setOverallProgress((int)Math.floor(overallDone*step+.01*perc*step));
	}

	public void setSubProgress(int perc) {
		updaterDialog.setJobProgress(perc);
	}
}
