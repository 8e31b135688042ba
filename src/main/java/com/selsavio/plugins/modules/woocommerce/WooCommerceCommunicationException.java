/*
 * Checked exception for failed exchanges with the store, optionally carrying the Unirest error
 * that caused it.
 */
package com.selsavio.plugins.modules.woocommerce;

import com.mashape.unirest.http.exceptions.UnirestException;

public class WooCommerceCommunicationException extends Exception {
    public WooCommerceCommunicationException(String message) {
        super(message);
    }

    public WooCommerceCommunicationException(String message, UnirestException cause) {
        super(message, cause);
    }
}
