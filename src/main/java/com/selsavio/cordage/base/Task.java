package com.selsavio.cordage.base;

import com.selsavio.cordage.util.DoneMethod;

import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A unit of work with progress and cancelling, run in the background through the BackgroundTask
 * that asBackgroundTask() makes for it. Each call of asBackgroundTask() makes a new runner, so the
 * same task can be run again.
 */
public abstract class Task<T> implements Callable<T>
{
	/**
	 * Receives the exception call() ended with, when the runner has no handler of its own.
	 */
	@Nullable
	public ExceptionHandler exceptionHandler;

	/**
	 * Called after call() has ended.
	 */
	@Nullable
	public DoneMethod done;

	protected volatile long workDone = 0;
	protected volatile long totalWork = -1;

	@Nullable
	protected T result;

	@Nullable
	private String name;
	@Nullable
	private volatile String workTask;
	@Nullable
	private Runnable onFinishCallback;

	private volatile boolean cancelling = false;
	private volatile boolean cancelled = false;
	private volatile boolean finished = false;
	private final Object lock = new Object();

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
		BackgroundTask<T> runner = new BackgroundTask<T>(getName()) {
			@Override
			@Nullable
			public T call() throws Exception
			{
				task.started();
				try {
					T r = task.call();
					task.result = r;
					return r;
				} finally {
					task.ended();
				}
			}

			@Override
			void runDoneMethods()
			{
				DoneMethod d = task.done;
				if (d != null)
					d.done();
				super.runDoneMethods();
			}

			@Override
			@Nullable
			public ExceptionHandler getExceptionHandler()
			{
				ExceptionHandler own = super.getExceptionHandler();
				return own != null ? own : task.exceptionHandler;
			}

			@Override
			@Nullable
			public Runnable getOnFinishCallback()
			{
				Runnable own = super.getOnFinishCallback();
				return own != null ? own : task.getOnFinishCallback();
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
			public void acknowledgeCancel()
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
				return super.isDone() || (hasStarted() && task.isDone());
			}
		};
		return runner;
	}

	private void started()
	{
		synchronized (lock) {
			finished = false;
		}
	}

	private void ended()
	{
		synchronized (lock) {
			finished = true;
			lock.notifyAll();
		}
	}

	/**
	 * Waits until call() has ended, or at most the given number of milliseconds.
	 */
	public void waitForDone(long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		synchronized (lock) {
			while (!finished) {
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					return;
				lock.wait(left);
			}
		}
	}

	/**
	 * True once call() has ended.
	 */
	public boolean isDone()
	{
		return finished;
	}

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

	@Nullable
	public Runnable getOnFinishCallback()
	{
		return onFinishCallback;
	}

	/**
	 * Sets what runs after call() has ended, when the runner has no callback of its own.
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
		return name != null ? name : getClass().getSimpleName();
	}

	public void setName(@Nullable String name)
	{
		this.name = name;
	}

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

	public long getTotalWork()
	{
		return totalWork;
	}

	public long getWorkDone()
	{
		return workDone;
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
