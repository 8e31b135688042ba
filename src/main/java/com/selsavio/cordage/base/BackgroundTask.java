package com.selsavio.cordage.base;

import com.selsavio.cordage.util.DoneMethod;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A task that runs call() on a thread of its own. It is started once with start() (or run on the
 * calling thread with callWithoutFail()) and can be awaited with finish(). When call() has ended,
 * the exception it ended with goes to the exception handler (or the log), then the done method and
 * the finish callback run on the task's thread, and only then is the task done.
 */
public abstract class BackgroundTask<T> extends Task<T>
{
	private static final Logger log = Logger.getLogger(BackgroundTask.class);
	private static final Logger trace = Logger.getLogger("trace");

	/**
	 * Set once the task has been run, through start() or callWithoutFail().
	 */
	public volatile boolean didRun = false;

	@Nullable
	private volatile Exception exception;
	@Nullable
	private volatile Runnable onBeforeStartedCallback;

	/**
	 * One daemon timer thread serves schedule() for all tasks. Delayed starts run one after
	 * another on it, and it never keeps the program alive.
	 */
	private static final Timer scheduler = new Timer("BackgroundTask scheduler", true);

	private volatile boolean quiet = false;
	private volatile long quietThreshold = 0;
	private volatile boolean started = false;
	private volatile boolean finished = false;
	private final Object lock = new Object();

	public BackgroundTask(@Nullable String name)
	{
		super(name);
	}

	/**
	 * Runs call() on a new background thread. A task runs only once; starting it again does
	 * nothing.
	 *
	 * @return self
	 */
	@NotNull
	public BackgroundTask<T> start()
	{
		// Only the first of start() or callWithoutFail() runs the task. markRun() decides under
		// the lock, so two racing callers cannot both run it.
		if (!markRun())
			return this;
		Thread thread = new Thread(new Runnable() {
			public void run()
			{
				// Read once into a local because another thread may change the field meanwhile. A
				// failing callback is logged and call() still runs.
				Runnable before = onBeforeStartedCallback;
				if (before != null) {
					try {
						before.run();
					} catch (Throwable e) {
						log.error(e, e);
					}
				}
				execute();
			}
		}, "BackgroundTask: " + getName());
		// Daemon, so a running task does not stop the program from exiting.
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	/**
	 * Runs the task on the calling thread, handing any exception of call() to the exception
	 * handler instead of throwing it. Does nothing when the task has already been run.
	 *
	 * @return the result of call(), or null when it failed
	 */
	@Override
	@Nullable
	public T callWithoutFail()
	{
		if (markRun())
			execute();
		// When the task was already run elsewhere, this returns the result stored now, which is
		// null while that run is still going.
		return getResult();
	}

	private boolean markRun()
	{
		synchronized (lock) {
			if (started)
				return false;
			started = true;
			didRun = true;
		}
		BackgroundTasks.getInstance().taskStarted();
		return true;
	}

	private void execute()
	{
		long startedAt = System.currentTimeMillis();
		if (!quiet)
			trace.debug("Started background task " + getName());
		markStarted();
		try {
			result = call();
		} catch (Exception e) {
			exception = e;
		} catch (Throwable e) {
			// Errors are wrapped so getException() reports them too; they are not rethrown.
			exception = new Exception(e);
		} finally {
			// markEnded() wakes waitForDone() before the handler, done method and callback run.
			// finish() waits for those as well.
			markEnded();
		}

		Exception e = exception;
		if (e != null) {
			ExceptionHandler handler = getExceptionHandler();
			if (handler != null) {
				try {
					handler.handleException(e);
				} catch (Throwable t) {
					log.error(t, t);
				}
			} else {
				log.error("Background task " + getName() + " failed", e);
			}
		}

		try {
			runDoneMethods();
		} catch (Throwable t) {
			log.error(t, t);
		}

		Runnable callback = getOnFinishCallback();
		if (callback != null) {
			try {
				callback.run();
			} catch (Throwable t) {
				log.error(t, t);
			}
		}

		long duration = System.currentTimeMillis() - startedAt;
		// A quiet task logs its end only when it ran longer than quietThreshold. With the default
		// 0, any run of 1 ms or more is logged.
		if (!quiet || duration > quietThreshold)
			trace.debug("Finished background task " + getName() + " in " + duration + " ms");

		// finished is set only after everything above, under the lock and with notifyAll, so
		// finish() returns only once the done method and callback have run.
		synchronized (lock) {
			finished = true;
			lock.notifyAll();
		}
		BackgroundTasks.getInstance().taskFinished();
	}

	/**
	 * Calls the done method of this task once call() has ended.
	 */
	void runDoneMethods()
	{
		DoneMethod d = done;
		if (d != null)
			d.done();
	}

	/**
	 * Waits until the task has finished. Returns at once when it was never started.
	 */
	public void finish()
	{
		synchronized (lock) {
			while (started && !finished) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					// Restores the interrupt flag and returns without waiting. The caller must
					// check isDone() to know whether the task finished.
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	/**
	 * Waits until the task has finished, or at most the given number of milliseconds.
	 */
	public void finish(long millis)
	{
		// The deadline is fixed before waiting, so wake-ups without a notify only shorten the
		// remaining wait. A limit of 0 or less returns at once.
		long end = System.currentTimeMillis() + millis;
		synchronized (lock) {
			while (started && !finished) {
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					return;
				try {
					lock.wait(left);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	public boolean hasStarted()
	{
		return started;
	}

	/**
	 * True once call() has ended and the done method and finish callback have run.
	 */
	@Override
	public boolean isDone()
	{
		return finished;
	}

	/**
	 * This task itself.
	 */
	@Override
	@NotNull
	public BackgroundTask<T> asBackgroundTask()
	{
		return this;
	}

	/**
	 * The exception that call() ended with, or null.
	 */
	@Nullable
	public Exception getException()
	{
		return exception;
	}

	@Nullable
	public ExceptionHandler getExceptionHandler()
	{
		return exceptionHandler;
	}

	@NotNull
	public BackgroundTask<T> setExceptionHandler(@Nullable ExceptionHandler exceptionHandler)
	{
		this.exceptionHandler = exceptionHandler;
		return this;
	}

	/**
	 * Sets what runs on the task's thread after call() has ended.
	 *
	 * @return self
	 */
	@Override
	@NotNull
	public BackgroundTask<T> setOnFinishCallback(@Nullable Runnable onFinishCallback)
	{
		super.setOnFinishCallback(onFinishCallback);
		return this;
	}

	/**
	 * Sets what runs on the task's thread just before call().
	 *
	 * @return self
	 */
	@NotNull
	public BackgroundTask<T> setOnBeforeStartedCallback(@Nullable Runnable onBeforeStartedCallback)
	{
		this.onBeforeStartedCallback = onBeforeStartedCallback;
		return this;
	}

	/**
	 * When quiet, the task's start and end are not logged, except that a run longer than the
	 * quiet threshold is.
	 */
	@NotNull
	public BackgroundTask<T> setQuiet(boolean quiet)
	{
		this.quiet = quiet;
		return this;
	}

	/**
	 * The time in milliseconds beyond which the run of a quiet task is logged.
	 */
	@NotNull
	public BackgroundTask<T> setQuietThreshold(long quietThreshold)
	{
		this.quietThreshold = quietThreshold;
		return this;
	}

	/**
	 * Starts the task unless it has been run already.
	 *
	 * @return self
	 */
	@NotNull
	public BackgroundTask<T> ensureStarted()
	{
		return start();
	}

	/**
	 * Starts the task after the given number of milliseconds.
	 *
	 * @return self
	 */
	@NotNull
	public BackgroundTask<T> schedule(long delayMillis)
	{
		scheduler.schedule(new TimerTask() {
			@Override
			public void run()
			{
				start();
			}
		}, Math.max(0, delayMillis));
		return this;
	}
}
