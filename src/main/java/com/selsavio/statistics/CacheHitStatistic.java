/*
 * Samples the order buffer's cache-miss count at each poll; being cumulative, every sample is also
 * added to the running total kept by NumericStatistic.
 */
package com.selsavio.statistics;

import com.selsavio.data.OrderBuffer;

import org.jetbrains.annotations.NotNull;

public class CacheHitStatistic extends NumericStatistic 
{
  @Override
  protected void poll() 
  {
    // reports cache misses despite the class name
    addValue(OrderBuffer.getInstance().getCacheMissCount());
  }

  @Override
  @NotNull
  public String getName() 
  {
    return "Cache Misses";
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
