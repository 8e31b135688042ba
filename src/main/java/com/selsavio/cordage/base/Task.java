package com.selsavio.cordage.base;

import com.selsavio.cordage.util.DoneMethod;

import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A unit of work done by call(), with progress (the work done of the total work, -1 when the
 * total is unknown, and a description of the current work), cancelling (cancel() asks, call()
 * notices it through isCancelling() and confirms with acknowledgeCancel()), a result, and a done
 * method, exception handler and finish callback for when it has ended. It runs in the background
 * through the BackgroundTask that asBackgroundTask() makes for it; each call of
 * asBackgroundTask() makes a new runner, so the same task can be run again.
 */
public abstract class Task<T> implements Callable<T>
{
	private static final Logger log = Logger.getLogger(Task.class);

	/**
	 * Receives the exception that call() ended with.
	 */
	@Nullable
	public ExceptionHandler exceptionHandler;

	/**
	 * Called after call() has ended.
	 */
	@Nullable
	public DoneMethod done;

	protected volatile long workDone = 0;
	/**
	 * -1 means the total is unknown; getPercentDone() then reports 0.
	 */
	protected volatile long totalWork = -1;

	@Nullable
	protected volatile T result;

	@Nullable
	private volatile String name;
	@Nullable
	private volatile String workTask;
	@Nullable
	private volatile Runnable onFinishCallback;
	@Nullable
	private volatile Task<?> subtask;

	private volatile boolean cancelling = false;
	private volatile boolean cancelled = false;
	private volatile boolean ended = false;
	private final Object endLock = new Object();

	public Task()
	{
		this(null);
	}

	public Task(@Nullable String name)
	{
		this.name = name;
	}

	@Nullable
	public abstract T call() throws Exception;

	/**
	 * Makes a new background runner for this task. The runner reports this task's progress and
	 * cancelling, stores the result here and calls this task's done method and finish callback.
	 */
	@NotNull
	public BackgroundTask<T> asBackgroundTask()
	{
		final Task<T> task = this;
		// Cleared so a task cancelled in an earlier run gets a new runner that starts uncancelled.
		cancelling = false;
		cancelled = false;
		return new BackgroundTask<T>(getName()) {
			@Override
			@Nullable
			public T call() throws Exception
			{
				// The task's own end state is marked too, so waitForDone() on the task works while
				// the runner runs it.
				task.markStarted();
				try {
					T r = task.call();
					// Stored on the task as well as on the runner, so getResult() on either
					// returns it.
					task.result = r;
					return r;
				} finally {
					task.markEnded();
				}
			}

			@Override
			void runDoneMethods()
			{
				DoneMethod d = task.done;
				if (d != null)
					d.done();
				// The task's done method runs first, then the runner's own.
				super.runDoneMethods();
			}

			@Override
			@Nullable
			public ExceptionHandler getExceptionHandler()
			{
				ExceptionHandler own = super.getExceptionHandler();
				// The runner's own handler wins; the task's handler is used only when the runner
				// has none.
				return own != null ? own : task.exceptionHandler;
			}

			@Override
			@Nullable
			public Runnable getOnFinishCallback()
			{
				final Runnable own = super.getOnFinishCallback();
				final Runnable taskOwn = task.getOnFinishCallback();
				// When only one callback is set, or both are the same object, it runs once.
				// Otherwise the task's runs first, and the runner's runs even when the task's
				// throws.
				if (own == null || taskOwn == null || own == taskOwn)
					return own != null ? own : taskOwn;
				return new Runnable() {
					@Override
					public void run()
					{
						try {
							taskOwn.run();
						} finally {
							own.run();
						}
					}
				};
			}

			@Override
			public void cancel()
			{
				task.cancel();
			}

			@Override
			public boolean isCancelling()
			{
				return task.isCancelling();
			}

			@Override
			protected void acknowledgeCancel()
			{
				task.acknowledgeCancel();
			}

			@Override
			public boolean wasCancelled()
			{
				return task.wasCancelled();
			}

			@Override
			public boolean isCancelAllowed()
			{
				return task.isCancelAllowed();
			}

			@Override
			@NotNull
			public String getName()
			{
				return task.getName();
			}

			@Override
			@NotNull
			public String getWorkTask()
			{
				return task.getWorkTask();
			}

			@Override
			public long getTotalWork()
			{
				return task.getTotalWork();
			}

			@Override
			public long getWorkDone()
			{
				return task.getWorkDone();
			}

			@Override
			public boolean isDone()
			{
				// hasStarted() keeps an earlier run that ended from making a new, unstarted runner
				// look done. Once started, the runner counts as done as soon as the task's call()
				// ends, before its done methods and callback run.
				return super.isDone() || (hasStarted() && task.isDone());
			}
		};
	}

	/**
	 * Runs another task on this thread as a step of this one. While it runs, this task reports
	 * the step's work and passes a cancel request on to it.
	 *
	 * @return the step's result
	 */
	@Nullable
	protected <S> S call(@NotNull Task<S> step) throws Exception
	{
		// Set before the check, so a cancel() from another thread from here on reaches the step; a
		// cancel asked earlier is passed on now.
		subtask = step;
		if (cancelling)
			step.cancel();
		step.markStarted();
		try {
			S r = step.call();
			step.result = r;
			// The step's done method runs only when its call() returned. An exception skips it and
			// propagates to this task.
			DoneMethod d = step.done;
			if (d != null)
				d.done();
			return r;
		} finally {
			step.markEnded();
			// Cleared in finally so progress and cancelling go back to this task even when the
			// step fails.
			subtask = null;
		}
	}

	/**
	 * Runs the task on the calling thread, handing any exception of call() to the exception
	 * handler (or the log) instead of throwing it, then calls the done method.
	 *
	 * @return the result of call(), or null when it failed
	 */
	@Nullable
	public T callWithoutFail()
	{
		// Only Exception is caught. An Error propagates after markEnded() and skips the done
		// method.
		markStarted();
		try {
			result = call();
		} catch (Exception e) {
			result = null;
			ExceptionHandler handler = exceptionHandler;
			if (handler != null)
				handler.handleException(e);
			else
				log.error("Task " + getName() + " failed", e);
		} finally {
			markEnded();
		}
		// The done method runs after a failure too, when the result is null.
		DoneMethod d = done;
		if (d != null)
			d.done();
		return result;
	}

	void markStarted()
	{
		synchronized (endLock) {
			ended = false;
		}
	}

	void markEnded()
	{
		synchronized (endLock) {
			ended = true;
			endLock.notifyAll();
		}
	}

	/**
	 * Waits until call() has ended, or at most the given number of milliseconds.
	 */
	public void waitForDone(long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		synchronized (endLock) {
			// The loop handles wake-ups without a notify. A task never started waits the full
			// time, because ended starts false. The wait ends on timeout without any signal.
			while (!ended) {
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					return;
				endLock.wait(left);
			}
		}
	}

	/**
	 * True once call() has ended.
	 */
	public boolean isDone()
	{
		return ended;
	}

	/**
	 * Asks the task to stop; a step being run is asked too.
	 */
	public void cancel()
	{
		// Only a request: call() must check isCancelling() and stop by itself. A step started
		// later is cancelled by call(step).
		cancelling = true;
		Task<?> step = subtask;
		if (step != null)
			step.cancel();
	}

	public boolean isCancelling()
	{
		return cancelling;
	}

	/**
	 * Confirms, from call(), that the task stops because it was asked to.
	 */
	protected void acknowledgeCancel()
	{
		cancelled = true;
	}

	/**
	 * True when call() has acknowledged a cancel request.
	 */
	public boolean wasCancelled()
	{
		return cancelled;
	}

	public boolean isCancelAllowed()
	{
		// No task can be cancelled unless a subclass overrides this.
		return false;
	}

	@Nullable
	public T getResult()
	{
		return result;
	}

	@Nullable
	public Runnable getOnFinishCallback()
	{
		return onFinishCallback;
	}

	/**
	 * Sets what runs after call() has ended.
	 *
	 * @return self
	 */
	@NotNull
	public Task<T> setOnFinishCallback(@Nullable Runnable onFinishCallback)
	{
		this.onFinishCallback = onFinishCallback;
		return this;
	}

	@NotNull
	public String getName()
	{
		String n = name;
		// Without a name, the class's simple name is used.
		return n != null ? n : getClass().getSimpleName();
	}

	public void setName(@Nullable String name)
	{
		this.name = name;
	}

	/**
	 * Describes the work being done: the step being run's, else the one set with setWorkTask(),
	 * else the name.
	 */
	@NotNull
	public String getWorkTask()
	{
		Task<?> step = subtask;
		if (step != null)
			return step.getWorkTask();
		String w = workTask;
		return w != null ? w : getName();
	}

	public void setWorkTask(@Nullable String workTask)
	{
		this.workTask = workTask;
	}

	/**
	 * @return the total work units, -1 when unknown
	 */
	public long getTotalWork()
	{
		Task<?> step = subtask;
		return step != null ? step.getTotalWork() : totalWork;
	}

	public long getWorkDone()
	{
		Task<?> step = subtask;
		return step != null ? step.getWorkDone() : workDone;
	}

	/**
	 * The description of the work being done, as progress displays show it.
	 */
	@NotNull
	public String getCurrentWorkTask()
	{
		return getWorkTask();
	}

	/**
	 * @return the work done as a percentage from 0 to 100, 0 when the total is unknown
	 */
	public int getPercentDone()
	{
		long total = getTotalWork();
		if (total <= 0)
			return 0;
		// For example, 30 done of 120 gives 25. The result is clamped to 0..100 in case the work
		// done runs past the total or below 0.
		long percent = getWorkDone() * 100 / total;
		return (int)Math.max(0, Math.min(100, percent));
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
