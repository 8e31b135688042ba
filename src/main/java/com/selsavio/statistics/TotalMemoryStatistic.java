/*
 * Samples the heap reserved by the JVM, converted from bytes to kilobytes by integer division,
 * e.g. 268435456 bytes becomes 262144 KB.
 */
package com.selsavio.statistics;

import org.jetbrains.annotations.NotNull;

public class TotalMemoryStatistic extends NumericStatistic 
{
  @Override
  protected void poll() 
  {
    addValue(Runtime.getRuntime().totalMemory() / 1024);
  }

  @Override
  @NotNull
  public String getName() 
  {
    return "Total Memory";
  }
  
  public String getUnit()
  {
    return "KB";
  }
}
