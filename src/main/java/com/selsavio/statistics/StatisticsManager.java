/*
 * Owns the single set of ten numeric statistics and polls them from the SWT display's timer. The
 * constructor, run when the static instance is created, builds the statistics and schedules the
 * first timer; each poll then reschedules itself, so sampling repeats every 100 ms. Values are
 * taken only while the database is running; otherwise the timer just re-arms.
 */
package com.selsavio.statistics;

import com.selsavio.base.SwtThread;
import com.selsavio.data.OrderBuffer;
import com.selsavio.db.Database;

import org.jetbrains.annotations.NotNull;

public class StatisticsManager 
{
  private final NumericStatistic[] stats = new NumericStatistic[10];
  
  @NotNull
  private static StatisticsManager instance = new StatisticsManager();
  
  /**
   * Delay in milliseconds passed to timerExec between polls.
   */
  public static final int pollFrequency = 100;
  
  /**
   * Kept in a field so the same Runnable is rescheduled on every poll.
   */
  private final Runnable pollCallback;
  
  private StatisticsManager()
  {
    stats[0] = new CachedOrderCountStatistic();
    stats[1] = new FlushedOrderCountStatistic();
    stats[2] = new CacheHitStatistic();
    stats[3] = new CacheMissStatistic();
    stats[4] = new UsedMemoryStatistic();
    stats[5] = new TotalMemoryStatistic();
    stats[6] = new BackgroundTasksFinishedQueueStatistic();
    stats[7] = new BackgroundTasksUnfinishedQueueStatistic();
    stats[8] = new ConnectionsStatistic();
    stats[9] = new BusyConnectionsStatistic();
    
    pollCallback = new Runnable()
    {
      public void run() 
      {
        poll();
      }
    };
    
    SwtThread.getDisplay().timerExec(pollFrequency, pollCallback);
  }
  
  public static synchronized StatisticsManager getInstance()
  {
    return instance;
  }
  
  private void poll()
  {
    if (Database.isRunning())
    {
      OrderBuffer.getInstance();
      // Runs on the display thread; each statistic records a time only if its poll added a value.
      for (Statistic stat : stats)
      {
        stat.poll_();
      }
    }

    // Re-armed whether or not the database is running, since timerExec fires once and polling
    // would otherwise stop.
    SwtThread.getDisplay().timerExec(pollFrequency, pollCallback);
  }

  public NumericStatistic[] getNumericStatistics()
  {
    // Returns the internal array itself, so callers share the same statistic objects.
    return stats;
  }
  
}
