package com.selsavio.base;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * A wrapper class to queue up tasks that should run on the startup screen.
 */
public class StartupMonitor {
  private static Logger log = Logger.getLogger(StartupMonitor.class);

  /**
   * Events are kept only until runEvents has run; later events go straight to the UI thread.
   */
  @NotNull private static ArrayList<Runnable> eventQueue = new ArrayList<Runnable>();

  private static boolean eventsRan = false;

  // static class should have no accessible constructor
  private StartupMonitor() {}

  /**
   * Add an event to be run at startup.  If the event is added during an active run-through of the queue, its run will be
   * scheduled at the end of the run through.
   * <p/>
   * @param event the runnable task to run.
   */
  public synchronized static void addStartupEvent(@NotNull final Runnable event) {
    // Once the queue has run, new events run asynchronously instead of being queued.
    if (!eventsRan) {
      eventQueue.add(event);
    }
    else {
      // the queue has been run through and we're adding a new event at runtime.  We'll launch it on the UI thread.
      SwtThread.asyncExec(new Runnable() {

        public void run() {
          runEvent(event);
        }
      });
    }
  }

  /**
   * Remove the passed event from the queue.
   * <p/>
   * @param event the runnable event to remove.
   */
  public synchronized static void removeStartupEvent(Runnable event) {
    eventQueue.remove(event);
  }

  /**
   * Run through all the pending queued events and execute them.  Events queued while this runs are run too.
   */
  public static void runEvents() {
    // Size is re-read each pass, so events added during the run are run too. This method is not
    // synchronized, so adding while it runs is not guarded.
    for (int i = 0; i < eventQueue.size(); i ++) {
      runEvent(eventQueue.get(i));
      if (i == eventQueue.size()-1) {
        eventsRan = true;
      }
    }
    eventsRan = true;
  }

  /**
   * Run the event, passing any failure to the default uncaught exception handler.
   * <p/>
   * @param event the runnable event to run.
   */
  private static void runEvent(@NotNull final Runnable event) {
    // Failures are logged and passed to the default handler so one event cannot stop the rest;
    // that handler must be set.
    try {
      event.run();
    }
    catch (Exception e) {
      log.error(e, e);
      Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
    }
    catch(Error e){
      log.error(e, e);
      Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
    }
  }
}
