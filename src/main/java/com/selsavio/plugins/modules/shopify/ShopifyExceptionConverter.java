/*
 * Maps a failed Shopify call's exception to what callers report: a message containing "HTTP
 * transport error" becomes an InternetConnectionException labelled Shopify, and anything else,
 * including a null message, is returned unchanged.
 */
package com.selsavio.plugins.modules.shopify;

import com.selsavio.cordage.util.InternetConnectionException;

import org.jetbrains.annotations.NotNull;

public class ShopifyExceptionConverter {
	private Exception shopifyException;
	
	public ShopifyExceptionConverter(Exception shopifyException) {
		this.shopifyException = shopifyException;
	}
	
	public Exception getException() {
		return convertException(shopifyException);
	}

	private Exception convertException(@NotNull Exception shopifyException) {
		if(shopifyException.getMessage() != null && shopifyException.getMessage().contains("HTTP transport error")) {
			return new InternetConnectionException("Shopify", shopifyException);
		} else {
			return shopifyException;
		}
	}
}
