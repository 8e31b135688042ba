/*
 * Runs one LcosTask subclass on a daemon timer. The first run fires firstScheduleMinutes after
 * construction, and each finished run schedules the next one after secondScheduleMinutes; a value
 * of zero schedules nothing. start runs the task at once, first cancelling any pending timer task,
 * and stop asks the running task to cancel. task and taskTimerTask are shared by callers, the
 * timer thread and the task's finish callback. getTaskState reports the running task's work text,
 * the countdown to the next run, or "Not running".
 */
package com.selsavio.db.lcos;

import com.selsavio.cordage.base.BackgroundTask;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.joda.time.Seconds;

public class LcosTaskController {
    private final static Logger log = Logger.getLogger(LcosDaemon.class);
    private final static Logger trace = Logger.getLogger("trace");

    @Nullable
    private LcosTask task;
    private Timer timer;
    @Nullable
    private TimerTask taskTimerTask;
    private DateTime taskScheduledTime;
    private Class<? extends LcosTask> targetTaskType;
    private int firstScheduleMinutes;
    private int secondScheduleMinutes;

    public LcosTaskController(Class<? extends LcosTask> targetTaskType, int firstScheduleMinutes,
            int secondScheduleMinutes) {
        this.targetTaskType = targetTaskType;
        this.firstScheduleMinutes = firstScheduleMinutes;
        this.secondScheduleMinutes = secondScheduleMinutes;
        init();
    }

    public boolean hasSpeedControl() {
        return true; // by default
    }

    private void init() {
        // A daemon timer does not keep the JVM alive on its own.
        timer = new Timer(true /* isDaemon */);

        schedule(firstScheduleMinutes);
    }

    private void schedule(int scheduleMinutes) {
        // Left null when scheduleMinutes is 0, so getRunInfo then reports "Not running".
        taskTimerTask = null; // by default

        if (scheduleMinutes != 0) {
            trace.info(
                String.format("Scheduling %s task in %d minutes...", targetTaskType.getSimpleName(), scheduleMinutes));

            taskScheduledTime = new DateTime().plusMinutes(scheduleMinutes);
            // The delay is taken from taskScheduledTime so the countdown matches the real run; it
            // comes to about scheduleMinutes × 60000 ms, for example 5 minutes gives about 300000.
            long delay = taskScheduledTime.getMillis() - new DateTime().getMillis();
            timer.schedule(createTimerTask(), delay);
        }
    }

    private void startTask() {
        // Cancelling the pending timer task keeps a manual start from also firing a scheduled run
        // later.
        if (taskTimerTask != null) {
            taskTimerTask.cancel();
            taskTimerTask = null;
        }

        task = createTask();
        BackgroundTask bt = task.asBackgroundTask();
        // When the task finishes, endTask clears it and schedules the next run after
        // secondScheduleMinutes.
        bt.setOnFinishCallback(new Runnable() {
            @Override
            public void run() {
                endTask();
            }
        });
        bt.start();
    }

    private LcosTask createTask() {
        try {
            // targetTaskType needs a public no-argument constructor, and any failure to create it
            // is rethrown as an AssertionError.
            return targetTaskType.newInstance();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void endTask() {
        task = null;
        schedule(secondScheduleMinutes);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Public methdos
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @NotNull
    public String getTaskState() {
        return task != null ? task.getWorkTask() : getRunInfo();
    }

    @Nullable
    public LcosTask getTask() {
        return task;
    }

    @Nullable
    private TimerTask createTimerTask() {
        taskTimerTask = new TimerTask() {
            @Override
            public void run() {
                startTask();
            }
        };
        return taskTimerTask;
    }

    private String getScheduledTimeToRun() {
        // Worked example: 3725 seconds gives 1 hour, a remainder of 125, then 2 minutes and 5
        // seconds, so the result is "01:02:05". Hours are not wrapped at 24.
        int allSecs = Seconds.secondsBetween(new DateTime(), taskScheduledTime).getSeconds();
        int hours = allSecs / 3600;
        allSecs %= 3600;
        int minutes = allSecs / 60;
        int seconds = allSecs % 60;

        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    @NotNull
    private String getRunInfo() {
        return taskTimerTask != null ? String.format("Scheduled to run in %s", getScheduledTimeToRun()) : "Not running";
    }

    public boolean isRunning() {
        return task != null;
    }

    public void start() {
        // Does nothing while a task is already running, so repeated clicks start only one task.
        if (task == null) {
            startTask();
        }
    }

    public void stop() {
        if (task != null) {
            task.cancel();
        }
    }
}
