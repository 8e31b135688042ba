/*
 * Samples the order buffer's locked order count at each poll as a point-in-time value, with no
 * running total kept.
 */
package com.selsavio.statistics;

import com.selsavio.data.OrderBuffer;

import org.jetbrains.annotations.NotNull;

public class LockedOrderCountStatistic extends NumericStatistic 
{
  @Override
  protected void poll() 
  {
    addValue(OrderBuffer.getInstance().getLockedOrderCount());
  }

  @Override
  @NotNull
  public String getName() 
  {
    return "Locked Orders";
  }
}
