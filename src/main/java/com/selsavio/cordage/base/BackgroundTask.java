package com.selsavio.cordage.base;

import com.selsavio.cordage.util.DoneMethod;

import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A piece of work run by call() on a thread of its own. It is started once with start(), can be
 * awaited with finish(), reports its progress through the work fields, can be asked to cancel, and
 * runs its exception handler, done method and finish callback when call() has ended.
 */
public abstract class BackgroundTask<T> implements Callable<T>
{
	private static final Logger log = Logger.getLogger(BackgroundTask.class);

	/**
	 * Set once the task has been run, through start() or callWithoutFail().
	 */
	public volatile boolean didRun = false;

	/**
	 * Called after call() has ended, before the finish callback.
	 */
	@Nullable
	public DoneMethod done;

	/**
	 * Work units done so far; -1 in totalWork means the amount of work is not known.
	 */
	protected volatile long workDone = 0;
	protected volatile long totalWork = -1;

	@Nullable
	protected T result;

	@Nullable
	private String name;
	@Nullable
	private volatile String workTask;
	@Nullable
	private volatile Exception exception;
	@Nullable
	private ExceptionHandler exceptionHandler;
	@Nullable
	private Runnable onFinishCallback;
	@Nullable
	private Runnable onBeforeStartedCallback;

	private volatile boolean started = false;
	private volatile boolean finished = false;
	private volatile boolean cancelling = false;
	private volatile boolean cancelled = false;
	private final Object lock = new Object();

	public BackgroundTask(@Nullable String name)
	{
		this.name = name;
	}

	@Nullable
	public abstract T call() throws Exception;

	/**
	 * Runs call() on a new background thread. A task runs only once; starting it again does
	 * nothing.
	 *
	 * @return self
	 */
	@NotNull
	public BackgroundTask<T> start()
	{
		synchronized (lock) {
			if (started)
				return this;
			started = true;
			didRun = true;
		}
		BackgroundTasks.getInstance().taskStarted();
		Thread thread = new Thread(new Runnable() {
			public void run()
			{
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
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	/**
	 * Runs the task on the calling thread, handing any exception of call() to the exception
	 * handler instead of throwing it.
	 *
	 * @return the result of call(), or null when it failed
	 */
	@Nullable
	public T callWithoutFail()
	{
		synchronized (lock) {
			started = true;
			didRun = true;
		}
		BackgroundTasks.getInstance().taskStarted();
		execute();
		return result;
	}

	private void execute()
	{
		try {
			result = call();
		} catch (Exception e) {
			exception = e;
		} catch (Throwable e) {
			exception = new Exception(e);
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

		runDoneMethods();

		Runnable callback = getOnFinishCallback();
		if (callback != null) {
			try {
				callback.run();
			} catch (Throwable t) {
				log.error(t, t);
			}
		}

		synchronized (lock) {
			finished = true;
			lock.notifyAll();
		}
		BackgroundTasks.getInstance().taskFinished();
	}

	/**
	 * Calls the done methods of this task once call() has ended.
	 */
	void runDoneMethods()
	{
		DoneMethod d = done;
		if (d != null) {
			try {
				d.done();
			} catch (Throwable t) {
				log.error(t, t);
			}
		}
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
	 * True once call() has ended and the finish callbacks have run.
	 */
	public boolean isDone()
	{
		return finished;
	}

	/**
	 * Asks the task to stop. call() sees the request through isCancelling() and confirms it with
	 * acknowledgeCancel().
	 */
	public void cancel()
	{
		cancelling = true;
	}

	public boolean isCancelling()
	{
		return cancelling;
	}

	public void acknowledgeCancel()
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
		return false;
	}

	@Nullable
	public T getResult()
	{
		return result;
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

	@Nullable
	public Runnable getOnFinishCallback()
	{
		return onFinishCallback;
	}

	/**
	 * Sets what runs on the task's thread after call() has ended.
	 *
	 * @return self
	 */
	@NotNull
	public BackgroundTask<T> setOnFinishCallback(@Nullable Runnable onFinishCallback)
	{
		this.onFinishCallback = onFinishCallback;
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

	@NotNull
	public String getName()
	{
		return name != null ? name : getClass().getSimpleName();
	}

	public void setName(@Nullable String name)
	{
		this.name = name;
	}

	/**
	 * Describes the work being done; the name until setWorkTask() was called.
	 */
	@NotNull
	public String getWorkTask()
	{
		String w = workTask;
		return w != null ? w : getName();
	}

	public void setWorkTask(@Nullable String workTask)
	{
		this.workTask = workTask;
	}

	@NotNull
	public String getCurrentWorkTask()
	{
		return getWorkTask();
	}

	/**
	 * @return the total work units, -1 when unknown
	 */
	public long getTotalWork()
	{
		return totalWork;
	}

	public long getWorkDone()
	{
		return workDone;
	}

	/**
	 * @return the work done as a percentage from 0 to 100, 0 when the total is unknown
	 */
	public int getPercentDone()
	{
		long total = getTotalWork();
		if (total <= 0)
			return 0;
		long percent = getWorkDone() * 100 / total;
		return (int)Math.max(0, Math.min(100, percent));
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
