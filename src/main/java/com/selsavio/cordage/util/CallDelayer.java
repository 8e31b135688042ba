package com.selsavio.cordage.util;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs a call a little after it was asked for, once for a burst of requests: each
 * {@link #callSoon()} moves the call to delay milliseconds later, but never later than maxDelay
 * milliseconds after the first request of the burst. The call runs on the delayer's own thread.
 */
public class CallDelayer {
	private static final Logger log = Logger.getLogger(CallDelayer.class);

	@NotNull
	private final String name;
	@NotNull
	private final Runnable call;
	private final long delay;
	private final long maxDelay;

	@Nullable
	private Timer timer;
	@Nullable
	private TimerTask pending;
	/** When the first request of the current burst came, 0 when none is waiting. */
	private long firstRequest;
	/**
	 * True while call runs, so isTriggered stays true until the call has returned.
	 */
	private boolean running;

	public CallDelayer(@NotNull String name, @NotNull Runnable call, long delay, long maxDelay) {
		this.name = name;
		this.call = call;
		this.delay = delay;
		this.maxDelay = maxDelay;
	}

	/** Asks for the call. */
	public synchronized void callSoon() {
		long now = System.currentTimeMillis();
		if (firstRequest == 0) {
			firstRequest = now;
		}
		// Example with delay 200 and maxDelay 1000, requests every 100 ms from t=0: the request at
		// t=900 gives min(1100, 1000) = 1000, so the call runs at 1000.
		long due = Math.min(now + delay, firstRequest + maxDelay);
		if (pending != null) {
			// If the cancelled task has already started, fire ignores it because it is no longer
			// pending.
			pending.cancel();
		}
		if (timer == null) {
			// Daemon thread, made on the first request, so the timer never keeps the program from
			// exiting.
			timer = new Timer(name, true);
		}
		pending = new TimerTask() {
			@Override
			public void run() {
				fire(this);
			}
		};
		// Clamped at 0 because Timer.schedule rejects a negative delay. An overdue burst runs at
		// once.
		timer.schedule(pending, Math.max(0, due - now));
	}

	/** True while a call is asked for and not yet done. */
	public synchronized boolean isTriggered() {
		return pending != null || running;
	}

	private void fire(@NotNull TimerTask task) {
		synchronized (this) {
			// A task replaced by a later callSoon may still get here; only the newest one calls.
			if (pending != task) {
				return;
			}
			pending = null;
			// Reset before the call, so a request made during the call starts a new burst and a
			// second call.
			firstRequest = 0;
			running = true;
		}
		try {
			call.run();
		} catch (Throwable t) {
			log.error("Delayed call '" + name + "' failed.", t);
		} finally {
			synchronized (this) {
				running = false;
			}
		}
	}
}
