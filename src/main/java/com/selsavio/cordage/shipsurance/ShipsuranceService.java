package com.selsavio.cordage.shipsurance;

import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.HttpRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Client of the Shipsurance web service, which takes form posts and answers with comma separated
 * values, the first being 1 on success. The address is read from the system property
 * "shipsurance.url" ("shipsurance.test.url" for the test environment).
 */
public class ShipsuranceService {
	private static final Logger trace = Logger.getLogger("trace");

	public static final String PRODUCTION_URL = "https://www.dsiins.com/api.net";
	public static final String TEST_URL = "https://testapi.dsiins.com/api.net";
	private static final int TIMEOUT = 60000;

	@NotNull
	private final String url;

	public ShipsuranceService(@NotNull ShipsuranceModule.Environment environment) {
		// The system property, when set, replaces the built-in address. It is read once, when the
		// client is made.
		url = environment == ShipsuranceModule.Environment.TEST ? System.getProperty("shipsurance.test.url", TEST_URL)
				: System.getProperty("shipsurance.url", PRODUCTION_URL);
	}

	/**
	 * The reply of the service: its fields, the first one telling success.
	 */
	public static class Reply {
		@NotNull
		public final String[] fields;

		Reply(@NotNull String text) {
			// A limit of -1 keeps trailing empty fields, so "1,,x," gives four fields and field
			// indexes don't shift. An empty reply still gives one field, so fields[0] always
			// exists.
			fields = text.trim().split(",", -1);
		}

		public boolean isSuccess() {
			// Success only when the first field is exactly "1" after trimming.
			return "1".equals(fields[0].trim());
		}

		/** @return the field at the index, empty if there is none */
		@NotNull
		public String field(int index) {
			return index < fields.length ? fields[index].trim() : "";
		}

		/** @return the error message of a failed reply */
		@NotNull
		public String getMessage() {
			StringBuilder message = new StringBuilder();
			// Skips the status field: "0,Bad policy,12" gives "Bad policy, 12".
			for (int i = 1; i < fields.length; i++) {
				if (message.length() > 0)
					message.append(", ");
				message.append(fields[i].trim());
			}
			return message.length() > 0 ? message.toString() : "Shipsurance reported an error.";
		}
	}

	/**
	 * Posts the values to one page of the service.
	 */
	@NotNull
	public Reply post(@NotNull String page, @NotNull Map<String, String> values) throws IOException {
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> e : values.entrySet()) {
			// Null values are left out of the form, not sent as empty.
			if (e.getValue() == null)
				continue;
			if (form.length() > 0)
				form.append('&');
			form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
		}
		// Joins the page with exactly one slash, whether or not the configured address ends in
		// one.
		String target = url.endsWith("/") ? url + page : url + "/" + page;
		trace.info("Shipsurance request to " + target);
		HttpURLConnection connection = HttpRequest.openPost(target, "application/x-www-form-urlencoded; charset=utf-8", null, form.toString());
		int status = connection.getResponseCode();
		// From status 400 on the body is on the error stream, which may be null.
		InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
		if (in == null)
			throw new IOException("Shipsurance replied with HTTP status " + status + ".");
		// The body of a failed reply is read but not kept; the exception only carries the status.
		byte[] bytes = CoreUtil.readBytesFromStream(in);
		if (status >= 400)
			throw new IOException("Shipsurance replied with HTTP status " + status + ".");
		return new Reply(new String(bytes, StandardCharsets.UTF_8));
	}

	/** @return a map to fill with the values of a request, in the order they are put */
	@NotNull
	public static Map<String, String> values() {
		// Insertion order is kept, so the form lists the fields in the order they were put.
		return new LinkedHashMap<String, String>();
	}
}
