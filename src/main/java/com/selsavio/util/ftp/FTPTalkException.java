/*
 * Checked exception for FTP operations that either wraps another exception, keeping its message
 * and cause, or carries a plain message.
 */
package com.selsavio.util.ftp;

import org.jetbrains.annotations.NotNull;

public class FTPTalkException extends Exception {
    public FTPTalkException(@NotNull Exception exception) {
        super(exception.getMessage(), exception);
    }

    public FTPTalkException(String message) {
        super(message);
    }
}
