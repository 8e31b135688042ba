/*
 * Logs each handled throwable with log4j and shows an error dialog reading the configured title, a
 * newline, then the throwable's message.
 */
package com.selsavio.base;

import com.selsavio.cordage.base.ExceptionHandler;
import com.selsavio.util.gui.SStandardDialog;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ErrorMessageDialogExceptionHandler implements ExceptionHandler {

  private static final Logger log = Logger.getLogger(ErrorMessageDialogExceptionHandler.class);

  private String messageTitle;

  public ErrorMessageDialogExceptionHandler(String messageTitle) {
    this.messageTitle = messageTitle;
  }

  public void handleException(@NotNull Throwable e) {
    log.error( e, e);

    // A throwable whose message equals "Hack Dialog", ignoring case, is logged but shows no
    // dialog.
    if (!"Hack Dialog".equalsIgnoreCase(e.getMessage())) {
      SStandardDialog.displayErrorDialog(messageTitle + "\n" + e.getMessage(), true);
    }
  }
}
