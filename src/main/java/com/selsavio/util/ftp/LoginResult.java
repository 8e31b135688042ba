/*
 * Mutable holder for a login outcome: a success flag and an error message.
 */
package com.selsavio.util.ftp;

public class LoginResult {
    public boolean success;
    public String errorMessage;
}
