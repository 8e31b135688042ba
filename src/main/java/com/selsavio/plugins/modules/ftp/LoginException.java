/*
 * Checked exception carrying only a message; FTPUpload raises it for failed logins.
 */
package com.selsavio.plugins.modules.ftp;

public class LoginException extends Exception {
  public LoginException(String msg) {
    super(msg);
  }
}
