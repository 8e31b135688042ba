/*
 * Samples the order buffer's flushed order count, labelled Synced Orders; cumulative, so each
 * sample is also added to the running total.
 */
package com.selsavio.statistics;

import com.selsavio.data.OrderBuffer;

import org.jetbrains.annotations.NotNull;

public class FlushedOrderCountStatistic extends NumericStatistic 
{
  @Override
  protected void poll() 
  {
    addValue(OrderBuffer.getInstance().getFlushedOrderCount());
  }

  @Override
  @NotNull
  public String getName() 
  {
    return "Synced Orders";
  }

  @Override
  public boolean isCumulative()
  {
    return true;
  }
}
