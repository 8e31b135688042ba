/*
 * Background task with no work: call returns the value passed to the constructor.
 */
package com.selsavio.base;

import com.selsavio.cordage.base.BackgroundTask;

public class SuccessBackgroundTask<R> extends BackgroundTask<R> {
  R returnValue;

  public SuccessBackgroundTask(R returnValue) {
    super("SuccessBackgroundTask");
    this.returnValue = returnValue;
  }

  public R call() throws Exception {
    return returnValue;
  }
}
