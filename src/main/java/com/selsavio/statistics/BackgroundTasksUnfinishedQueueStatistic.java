/*
 * Samples tasks started minus tasks finished as a point-in-time backlog, e.g. 12 started and 9
 * finished gives 3; not cumulative, so no running total is kept.
 */
package com.selsavio.statistics;

import com.selsavio.cordage.base.BackgroundTasks;

import org.jetbrains.annotations.NotNull;

public class BackgroundTasksUnfinishedQueueStatistic extends NumericStatistic 
{
  @Override
  protected void poll() 
  {
    addValue(BackgroundTasks.getInstance().getTasksStarted() - BackgroundTasks.getInstance().getTasksFinished());
  }

  @Override
  @NotNull
  public String getName() 
  {
    return "Unfinished Tasks";
  }
  
  public String getUnit()
  {
    return "";
  }
  
  @Override
  public boolean isCumulative()
  {
    return false;
  }  
}
