/*
 * Samples the order buffer's cache-hit count at each poll; being cumulative, every sample is also
 * added to the running total kept by NumericStatistic.
 */
package com.selsavio.statistics;

import com.selsavio.data.OrderBuffer;

import org.jetbrains.annotations.NotNull;

public class CacheMissStatistic extends NumericStatistic 
{
  @Override
  protected void poll() 
  {
    // reports cache hits despite the class name
    addValue(OrderBuffer.getInstance().getCacheHitCount());
  }

  @Override
  @NotNull
  public String getName() 
  {
    return "Cache Hits";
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
