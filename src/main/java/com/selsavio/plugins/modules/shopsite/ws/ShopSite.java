/*
 * Fetches ShopSite order data as XML text for orders from startDate onward. Callers set the public
 * fields, call fetchResponse, then read getResponse. OAuth accounts go through ShopSiteOauthAPI.
 * Other accounts make a basic-auth GET and cut the body down to the XML document. Failures in the
 * basic path are rethrown as ParseError.
 */
package com.selsavio.plugins.modules.shopsite.ws;

import com.selsavio.cordage.orders.InvalidOrderData;
import com.selsavio.cordage.orders.ParseError;
import com.selsavio.cordage.util.Base64;
import com.selsavio.cordage.util.HttpRequest;
import com.selsavio.orders.YPInternalException;
import com.selsavio.util.SUtility;

import java.io.IOException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.xml.sax.SAXException;

public class ShopSite {
	private static final Logger log = Logger.getLogger(ShopSite.class);

	public DateTime startDate;
	public String username;
	public String password;
	public String url;
	/**
	 * Authorization code, only used with OAuth authorization
	 */
	public @Nullable String authCode;
	public boolean isOauth;

	/**
	 * null until fetchResponse() is called
	 */
	private String response;

	public void fetchResponse() throws SAXException, IOException, YPInternalException, ParseError, InvalidOrderData, InterruptedException {
		// startDate is the only field checked. The other fields are used as set.
		if (startDate == null) throw new AssertionError("startDate is missing. Please specify startDate before making this call.");

		// The response is cleared first, so an OAuth fetch that throws leaves null instead of an
		// earlier result.
		response = null;
		if (isOauth) {
			// OAuth authorization
			final ShopSiteOauthAPI oAuthAPI = new ShopSiteOauthAPI(username, password, url, authCode);
			oAuthAPI.startDate = startDate;
			oAuthAPI.fetchReponse();

			response = oAuthAPI.getResponse();
		}
		else {
			// Basic authentication with username and password
			try {
				final String startDateString = SUtility.dateAsString("MM/dd/yyyy", startDate);
				// The date is formatted as month/day/four-digit year and added after "?", so the
				// url must not already carry a query string.
				final String urlWithDate = url + "?startdate=" + startDateString;
				Logger.getLogger("trace").info(urlWithDate);
				response = new HttpRequest().getWebString(urlWithDate, getEncodedCredentials());

				// Text before the XML declaration and after the closing root tag is dropped. If
				// the declaration is missing, indexOf returns -1 and substring throws, which the
				// general catch below turns into a ParseError.
				response = response.substring(response.indexOf("<?xml version="));
				response = response.substring(0, response.indexOf("</ShopSiteOrders>") + "</ShopSiteOrders>".length());
				// Escapes every ampersand, including any that are already escaped: "&amp;" becomes
				// "&amp;amp;".
				response = response.replaceAll("&", "&amp;");

				Logger.getLogger("trace").info("Response from Shopsite:\n" + response);
			}
			catch (SSLHandshakeException e) {
				log.error(e, e);
				throw new ParseError("Unable to verify the SSL certificate of the ShopSite server.");
			}
			catch (UnknownHostException e) {
				throw new ParseError("Unable to connect to ShopSite server.");
			}
			catch (Exception e) {
				// Every other failure is wrapped with its cause kept, so the original stack trace
				// still reaches the caller.
				ParseError pe = new ParseError("An error occurred while connecting to the ShopSite server: " + e);
				pe.initCause(e);
				throw pe;
			}
		}
	}

	public String getResponse() {
		return response;
	}

	/**
	 * Joins username and password with a colon and Base64-encodes the bytes in the platform
	 * default charset. For example, "a" and "b" give "YTpi".
	 */
	public String getEncodedCredentials() {
		// Base64 encode username:password
		return Base64.base64Encode(new String(username + ":" + password).getBytes());
	}
}
