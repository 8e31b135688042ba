/*
 * Samples how many background tasks finished since the previous poll, turning the ever-growing
 * finished count into per-poll deltas stored by NumericStatistic.
 */
package com.selsavio.statistics;

import com.selsavio.cordage.base.BackgroundTasks;

import org.jetbrains.annotations.NotNull;

public class BackgroundTasksFinishedQueueStatistic extends NumericStatistic 
{
  /**
   * Finished count seen at the last poll; starting at 0 makes the first sample the whole count so
   * far, e.g. readings 40 then 55 give samples 40 and 15.
   */
  private long lastValue = 0;
  
  @Override
  protected void poll() 
  {
    long newValue = BackgroundTasks.getInstance().getTasksFinished();
    long delta    = newValue - lastValue;
    
    lastValue = newValue;
    
    addValue(delta);
  }

  @Override
  @NotNull
  public String getName() 
  {
    return "Finished Tasks";
  }
  
  public String getUnit()
  {
    return "";
  }
  
  @Override
  public boolean isCumulative()
  {
    return true;
  }  
}
