/*
 * Samples the order buffer's cached order count at each poll as a point-in-time value, with no
 * running total kept.
 */
package com.selsavio.statistics;

import com.selsavio.data.OrderBuffer;

import org.jetbrains.annotations.NotNull;

public class CachedOrderCountStatistic extends NumericStatistic 
{
  @Override
  protected void poll() 
  {
    addValue(OrderBuffer.getInstance().getCachedOrderCount());
  }

  @Override
  @NotNull
  public String getName() 
  {
    return "Cached Orders";
  }
}
