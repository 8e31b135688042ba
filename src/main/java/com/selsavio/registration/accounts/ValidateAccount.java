/*
 * A named background task whose result is the boxed boolean from validate. The message from
 * getErrorMessage is added to failure feedback.
 */
package com.selsavio.registration.accounts;

import com.selsavio.cordage.base.Task;

import org.jetbrains.annotations.Nullable;

public abstract class ValidateAccount extends Task {

  protected ValidateAccount(String name) {
    super(name);
  }

  @Override
  @Nullable
  public Object call() throws Exception {
    return validate();
  }

  protected abstract boolean validate();

  public String getErrorMessage() {
    return "Credentials invalid.";
  }
}
