/*
 * Picks the exception to report for a failed Newegg call. A message containing "HTTP transport
 * error" is wrapped in an InternetConnectionException tagged "Newegg"; any other exception is
 * returned unchanged.
 */
package com.selsavio.plugins.modules.newegg;

import com.selsavio.cordage.util.InternetConnectionException;

import org.jetbrains.annotations.NotNull;

public class NeweggExceptionConverter {
    private Exception neweggException;

    public NeweggExceptionConverter(Exception e) {
        this.neweggException = e;
    }

    public Exception getException() {
        // Converts anew on each call, so every call on a transport error builds a fresh wrapper.
        return convertException(neweggException);
    }

    private Exception convertException(@NotNull Exception neweggException) {
        if (neweggException.getMessage() != null && neweggException.getMessage().contains("HTTP transport error"))
            return new InternetConnectionException("Newegg", neweggException);
        else
            return neweggException;
    }

}
