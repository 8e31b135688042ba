package com.selsavio.cordage.plugins.automation;

import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.orders.Order;
import com.selsavio.orders.ISearchSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An action on orders: run by the user on selected orders from the orders menu, or automatically
 * at the trigger points it responds to. Long work runs as a background task that reports the
 * action's progress (totalWork and workDone).
 */
public abstract class OrderAction extends Action {

	protected long totalWork;
	protected long workDone;

	/**
	 * What the action is doing, shown while it runs.
	 */
	public String getWorkTask() {
		// For example, the name "Export" gives "Export...".
		return getName() + "...";
	}

	/**
	 * Does the work on the orders given earlier; returns whether it succeeded.
	 */
	public abstract boolean perform();

	/**
	 * Does the work on one order at once; returns whether it succeeded.
	 */
	public abstract boolean performNow(Order order);

	/**
	 * Runs the action on the given orders.
	 */
	public abstract void perform(long[] ids);

	/**
	 * Whether the action can run at all now.
	 */
	public abstract boolean canPerform();

	/**
	 * The orders the action can run on, or null for any order.
	 */
	@Nullable
	public abstract ISearchSet getCanPerformSearchSet();

	/**
	 * Called at each trigger point with the orders concerned. Actions that run automatically
	 * override this; others don't respond to triggers.
	 */
	public void trigger(@NotNull AutomationTrigger triggerPoint, long[] ids) {
	}

	/**
	 * Actions with a lower priority run first at a trigger point.
	 */
	public long getActionPriority() {
		// Every action defaults to 0; return less to run before the others or more to run after
		// them.
		return 0;
	}

	/**
	 * The item shown in the orders menu, or null for none.
	 */
	@Nullable
	public String getOrderMenuName() {
		// Override with null to keep the action out of the orders menu.
		return getName();
	}

	@Override
	public void startManually(@NotNull long[] ids) {
		perform(ids);
	}

	public long getTotalWork() {
		return totalWork;
	}

	public long getWorkDone() {
		return workDone;
	}

	public boolean getFinished() {
		// A negative totalWork keeps this false whatever workDone is; a totalWork of 0 makes it
		// true at once, since 0 >= 0.
		return totalWork >= 0 && workDone >= totalWork;
	}

	/**
	 * A background task that runs perform() and shows the action's progress.
	 */
	@NotNull
	public BackgroundTask<Boolean> asBackgroundTask() {
		// The task reads progress from this action on each call, so the counts that perform()
		// updates show while it runs. The task's result is perform()'s result.
		BackgroundTask<Boolean> task = new BackgroundTask<Boolean>(getName()) {
			@Override
			public Boolean call() throws Exception {
				return OrderAction.this.perform();
			}

			@Override
			public long getTotalWork() {
				return OrderAction.this.getTotalWork();
			}

			@Override
			public long getWorkDone() {
				return OrderAction.this.getWorkDone();
			}
		};
		// The work text is taken once, when the task is made.
		task.setWorkTask(getWorkTask());
		return task;
	}
}
