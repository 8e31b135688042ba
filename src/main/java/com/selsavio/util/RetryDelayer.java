/*
 * Computes when a failed task may next be retried, doubling the wait after each consecutive
 * failure up to a cap; a success resets it.
 */
package com.selsavio.util;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Class representing when, in case of failure, a certain task should be retried.
 *
 */
public class RetryDelayer {
    final long normalDelay;
    final long maxDelay;

    DateTime lastAttempt;
    int failures = 0;

    public RetryDelayer(long normalDelay, long maxDelay){
        this.normalDelay = normalDelay;
        this.maxDelay = maxDelay;

        lastAttempt = new DateTime();
    }

    @NotNull
    public Duration getDelay() {
        // normalDelay times two to the power of failures, capped at maxDelay: with 1000 and 5000,
        // failures 0, 1, 2, 3 give 1000, 2000, 4000, 5000.
        return new Duration((long) Math.min(normalDelay * Math.pow(2, failures), maxDelay));
    }

    public DateTime getNextTime() {
        return lastAttempt.plus(getDelay());
    }

    public long getNormalDelay() {
        return normalDelay;
    }

    @NotNull
    public RetryDelayer markSuccessAt(DateTime at) {
        addAttempt(at, true);

        return this;
    }

    @NotNull
    public RetryDelayer markFailureAt(DateTime at) {
        addAttempt(at, false);

        return this;
    }

    private void addAttempt(DateTime at, boolean success) {
        lastAttempt = at;

        if (success) {
            failures = 0;
        } else {
            failures += 1;
        }
    }
}
