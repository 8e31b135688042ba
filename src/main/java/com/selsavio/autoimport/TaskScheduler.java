/*
 * Runs a factory-made task periodically on a java.util.Timer. schedule installs a fresh
 * SchedulerTimerTask. Its run asks the TaskFactory for a task and does nothing when it gets null;
 * otherwise it starts and finishes that task as a background task on the timer thread. The task
 * and backgroundTask fields are shared between that thread and callers of cancel, getTask and
 * cancelOnShutdown. The constructor subscribes to the program-terminate notification, which only
 * deinitialize removes.
 */
package com.selsavio.autoimport;

import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.base.Task;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.util.CallbackTarget;

import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.Nullable;

public class TaskScheduler {

  private Task task;

  private Timer timer;
  @Nullable private SchedulerTimerTask scheduledTimerTask;
  private TaskFactory taskFactory;
  private BackgroundTask backgroundTask;

  public TaskScheduler(Timer timer, TaskFactory taskFactory) {
    this.timer = timer;
    this.taskFactory = taskFactory;
    wireEvents();
  }


  public void schedule(long period) {
    // task will run period milliseconds after being scheduled and every period milliseconds after the
    // first run
    scheduledTimerTask = new SchedulerTimerTask();
    // A new TimerTask is needed per call because Timer rejects one that was already scheduled or
    // cancelled.
    getTimer().schedule(scheduledTimerTask, period, period);
  }

  public void unschedule() {
    if (scheduledTimerTask != null) {
      scheduledTimerTask.cancel();
      scheduledTimerTask = null;
    }
  }

  public void cancel() {
    unschedule();
    if (task != null) {
      task.cancel();
    }
  }

  public void deinitialize() {
    cancel();
    unwireEvents();
  }

  public Task getTask() {
    return task;
  }

  private void wireEvents() {
    NotificationCenter.defaultCenter().addObserver(this, "cancelOnShutdown", "ProgramWillTerminateNotification", null);
  }

  private void unwireEvents() {
    NotificationCenter.defaultCenter().removeObserver(this);
  }

  @CallbackTarget public void cancelOnShutdown() {
    cancel();
     if (backgroundTask != null && !backgroundTask.isDone()) {
       backgroundTask.finish();
     }
  }

  private Timer getTimer() {
    if (null == timer) {
      // Lazily creates a daemon timer, whose thread does not keep the JVM alive.
      timer = new Timer(true);
    }
    return timer;
  }


  /**
   * Timer task that creates a task from the factory and runs it to completion.
   */
  public class SchedulerTimerTask extends TimerTask {

    public void run() {
      task = taskFactory.createTask();
      if (task == null) {
        return;
      }
      backgroundTask = task.asBackgroundTask();
      backgroundTask.start();
      backgroundTask.finish();
      // Cleared so getTask returns null between runs.
      task = null;
    }
  }



}
