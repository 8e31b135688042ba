/*
 * Holds the sampled values of one statistic beside the poll times kept by Statistic, and derives
 * maximum, minimum, latest value, running total and time-weighted sums from them. Subclass poll
 * methods call addValue; drop removes the oldest value when Statistic expires its oldest time, so
 * pollValues and pollTimes stay the same length and index-aligned.
 */
package com.selsavio.statistics;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public abstract class NumericStatistic extends Statistic
{
  /**
   * Extremes start at 0, so the maximum only moves for positive values and the minimum only for
   * negative ones.
   */
  long maximumValue;
  long minimumValue;
  /**
   * Sum of every value added while isCumulative is true; dropping old values does not reduce it.
   */
  long totalValue;
  
  @NotNull
  ArrayList<Long> pollValues = new ArrayList<Long>();
  
  protected synchronized void addValue(long value)
  {
    if (value > maximumValue)
    {
      maximumValue = value;
    }
    
    if (value < minimumValue)
    {
      minimumValue = value;
    }
    
    pollValues.add(value);
    
    if (isCumulative())
    {
      totalValue += value;
    }
  }
  
  @Override
  protected synchronized void drop()
  {
    // Removes the oldest value; Statistic.poll_ calls this right after removing the matching
    // oldest time.
    pollValues.remove(0);
  }
  
  public long getMaximum()
  {
    return maximumValue;
  }
  
  public long getMinimum()
  {
    return minimumValue;
  }
  
  public boolean isCumulative()
  {
    return false;
  }
  
  public long getTotal()
  {
    return totalValue;
  }
  
  /**
   * Returns the value averaged over the last "seconds"
   */
  public synchronized double getAverage(int seconds)
  {
    // Divides value-milliseconds by the window length in milliseconds, e.g. 5000 over 1 second
    // gives 5.0.
    return (getValueMillisecondsForLast(seconds) / (1000*seconds));
  }
  
  /**
   * Returns the value as milliseconds*value for the last "seconds"
   */
  public synchronized double getValueMillisecondsForLast(int seconds)
  {
    if ((pollValues.size() == 0) || (seconds == 0))
    {
      return 0;
    }
    
    double sum = 0;
    int i = pollValues.size()-1;
    long lastTime = System.currentTimeMillis();
    long millisecondsLeft = seconds * 1000;
    
    // Walks back from the newest sample, weighting each value by the time from its poll to the
    // next later poll or now. Example: now 1500, polls at 100 and 600, seconds 1: the newest gets
    // 900 ms, leaving 100, so the one before gets 500 clipped to 100.
    while ((millisecondsLeft > 0) && (i > 0))
    {
      long delta = lastTime - pollTimes.get(i);
      lastTime = pollTimes.get(i);
      millisecondsLeft -= delta;
      if (millisecondsLeft < 0)
      {
        delta += millisecondsLeft;
      }
      sum += (double)(delta * pollValues.get(i));
      
      i--;
      
      if (millisecondsLeft < 0)
      {
        break;
      }
    }
    
    // If the samples walked cover less than the window, the remaining milliseconds are weighted
    // with the latest value.
    if (millisecondsLeft > 0)
    {
      sum += (double)(millisecondsLeft * pollValues.get(pollValues.size()-1));
    }
    
    return sum;
  }
  
  public long getLatest()
  {
    if (pollValues.size() == 0)
    {
      // An empty history reads as 0.
      return 0;
    }
    
    return pollValues.get(pollValues.size()-1);
  }
  
  @Override
  protected int getCountOfValues()
  {
    // Statistic.poll_ compares this before and after poll to tell whether a sample was added.
    return pollValues.size();
  }
}
