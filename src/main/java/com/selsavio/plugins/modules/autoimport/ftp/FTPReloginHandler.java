/*
 * Default retry policy for FTPTalk: changeLoginSettings returns false, so no login is retried.
 */
package com.selsavio.plugins.modules.autoimport.ftp;

public class FTPReloginHandler {
  public boolean changeLoginSettings(String previousLoginFailureMessage) {
    return false;
  }
}
