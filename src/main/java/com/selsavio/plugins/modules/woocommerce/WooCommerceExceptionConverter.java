/*
 * Maps a caught exception to the one shown to the user. A message mentioning an HTTP transport
 * error becomes an InternetConnectionException naming WooCommerce, with the original as its cause;
 * anything else, including an exception with a null message, is returned unchanged.
 */
package com.selsavio.plugins.modules.woocommerce;

import com.selsavio.cordage.util.InternetConnectionException;

import org.jetbrains.annotations.NotNull;

public class WooCommerceExceptionConverter {

    private Exception woocommerceException;

    public WooCommerceExceptionConverter(Exception woocommerceException) {
        this.woocommerceException = woocommerceException;
    }

    @NotNull
    public Exception getException() {
        return convertException(woocommerceException);
    }

    @NotNull
    private Exception convertException(@NotNull Exception woocommerceException) {
        String message = woocommerceException.getMessage();
        if (message != null && message.contains("HTTP transport error")) {
            return new InternetConnectionException("WooCommerce", woocommerceException);
        } else {
            return woocommerceException;
        }
    }
}
