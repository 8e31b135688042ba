/*
 * Checked exception that carries only a caller-supplied message, with no cause.
 */
package com.selsavio.plugins.modules.ftp;

public class PermissionDeniedException extends Exception {
  public PermissionDeniedException(String msg) {
    super(msg);
  }
}
