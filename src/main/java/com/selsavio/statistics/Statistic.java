/*
 * Base for polled statistics: poll_ runs a subclass's poll, records the poll time only when a
 * value was actually added, and trims history to about five minutes. Subclasses supply poll, drop
 * and getCountOfValues, which must agree so times and values stay in step.
 */
package com.selsavio.statistics;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public abstract class Statistic
{
  public static final long MAX_HISTORY = 5 * 60 * 1000; // 5 minutes
  
  @NotNull
  ArrayList<Long> pollTimes = new ArrayList<Long>();
  
  protected synchronized void poll_()
  {
    // Taken before poll runs, so the time marks the start of the sample.
    long pollTime = System.currentTimeMillis();
    int count     = getCountOfValues();
    
    poll();
    
    if (getCountOfValues() > count)
    {
      pollTimes.add(pollTime);
      
      // At most one entry is removed per poll, so history shrinks by one step at a time.
      if ((System.currentTimeMillis() - pollTimes.get(0)) > MAX_HISTORY)
      {
        pollTimes.remove(0);
        drop();
      }
    }
  }
  
  protected abstract void poll();
  protected abstract void drop();
  
  protected abstract int getCountOfValues();
  
  public abstract String getName();
  
  public String getUnit()
  {
    return "";
  }
}
