/*
 * A checked exception for Yahoo import and export failures; getMessage returns the construction
 * text, kept in a buffer.
 */
package com.selsavio.plugins.modules.yahoows;

import org.jetbrains.annotations.NotNull;

public class YahooImportException extends Exception {
    private final StringBuffer messages = new StringBuffer("");

    public YahooImportException(String message) {
        super(message);
        messages.append(message);
    }
    
    @NotNull
    public String getMessage() {
        return messages.toString();
    }
}
