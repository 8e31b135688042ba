/*
 * Samples heap in use as reserved minus free memory, in kilobytes; e.g. 256 MB reserved with 100
 * MB free gives 159744 KB.
 */
package com.selsavio.statistics;

import org.jetbrains.annotations.NotNull;

public class UsedMemoryStatistic extends NumericStatistic 
{
  @Override
  protected void poll() 
  {
    addValue((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024);
  }

  @Override
  @NotNull
  public String getName() 
  {
    return "Used Memory";
  }
  
  public String getUnit()
  {
    return "KB";
  }
}
