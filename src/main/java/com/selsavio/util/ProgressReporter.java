/*
 * Reports a task's name and its done and total work units.
 */
package com.selsavio.util;

public interface ProgressReporter {
    public String getWorkTask();
    public int getTotalWork();
    public int getWorkDone();
}
