/*
 * Wraps BigCommerce request failures and turns the text of an HttpURLConnection error into a plain
 * explanation of the HTTP status. getCustomMessage pulls the status code out of a message. It
 * looks that code up in a fixed table and falls back to the original message when the text does
 * not match or the code is not listed.
 */
package com.selsavio.plugins.modules.bigcommerce;

import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BigCommerceException extends Exception {

	private static final long serialVersionUID = 1L;

	public BigCommerceException(String message) {
		super(message);
	}

	public BigCommerceException(Exception e){
		super(e);
	}

	/**
	 * Immutable table from HTTP status code, as a decimal string, to an explanation shown to the
	 * user.
	 */
	public static final Map<String, String> errorCodeMap = ImmutableMap.<String, String>builder()
			.put("400", "Bad Request. Invalid Syntax or missing required data.")
			.put("401", "Unauthorized. Clients credentials are not provided or are incorrect.")
			.put("403", "Forbidden. User doesn't have permission to perform a specific operation on a resource. Permissions can be set through the store control panel.")
			.put("404", "Not Found. Requested resource doesn't exist or couldn't be found.")
			.put("405", "Method Not Allowed. The requested resource was found, but doesn't support the request method.")
			.put("406", "Not Acceptable. Response Content type in the Accept header is not supported.")
			.put("409", "Conflict. Change requested by the client is being rejected due to a condition imposed by the server.")
			.put("413", "Request Entity Too Large. Too many objects requested by client.")
			.put("415", "Unsupported Media Type. Content type in the Content-Type header that is not supported by the API.")
			.put("500", "Internal Server Error.")
			.put("501", "Not Implemented. Request Method is not supported by API.")
			.put("503", "Service Unavailable. Store  might be Down for Maintenance  or the store is being upgraded to a new version.")
			.put("507", "Insufficient Storage. Store has reached a limitation for the resource according to their Bigcommerce plan.")
			.put("509", "Bandwidth Limit Exceeded. Requests-per-hour limitations for the API have been reached.")
			.build();

	public static String getCustomMessage(String message){
		String regex = "Server returned HTTP response code: (\\d+)(.*)";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(message);

		// find searches anywhere in the message. For example, "Server returned HTTP response code:
		// 401 for URL: x" captures "401" and returns the Unauthorized text, while a code such as
		// 429 that is not listed falls through to the original message.
		if (matcher.find()) {
			String code = matcher.group(1);
			if(errorCodeMap.containsKey(code)){
				return errorCodeMap.get(code);
			}

		}

		return message;
	}
}
