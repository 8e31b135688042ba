package com.selsavio.cordage.registration.truekey;

import com.selsavio.cordage.registration.KeyHandlerProvider;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.orders.OrderAddress;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the TrueKey licence server: the keys of a licence and their status, the customer
 * account, the services registered with a key, and the sign-up for a new key. The server's address
 * is taken from the "truekey.url" system property; JSON is sent and received, and the licence key
 * in use goes with every request.
 */
public class TrueKeyService {

	/**
	 * The system property that holds the address of the licence server.
	 */
	public static final String URL_PROPERTY = "truekey.url";

	/**
	 * 30 seconds, used both for connecting and for reading.
	 */
	private static final int TIMEOUT_MILLIS = 30000;

	public TrueKeyService() {
	}

	/**
	 * The address of the licence server, without a trailing slash.
	 *
	 * @throws IOException when no address is set
	 */
	@NotNull
	static String getServerURL() throws IOException {
		String url = System.getProperty(URL_PROPERTY);
		// A blank value counts as unset.
		if (url == null || url.trim().isEmpty()) {
			throw new IOException("No licence server address is set (system property " + URL_PROPERTY + ").");
		}
		url = url.trim();
		// Only one trailing slash is dropped, so paths added with a leading slash don't double it.
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	/**
	 * The address the key information (module restrictions and key info sets) is posted to.
	 */
	@NotNull
	public static String getKeyInfoURL() throws IOException {
		return getServerURL() + "/keyinfo";
	}

	/**
	 * The keys of the licence the key in use belongs to, with their status as the server gives it.
	 */
	@NotNull
	public Collection<Key> getKeys() throws IOException {
		// The key text is URL-encoded as a query value; a missing "keys" array gives an empty
		// list, and entries that aren't objects are skipped.
		JSONObject reply = send("GET", getServerURL() + "/keys?key=" + encode(currentKey().key), null);
		ArrayList<Key> keys = new ArrayList<Key>();
		JSONArray array = reply.optJSONArray("keys");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.optJSONObject(i);
				if (json != null) {
					keys.add(Key.fromJSONObject(json));
				}
			}
		}
		return keys;
	}

	/**
	 * The customer account of the key in use.
	 */
	@NotNull
	public UserAccount getUserAccount() throws IOException {
		return getUserAccount(currentKey().accountLink);
	}

	/**
	 * The customer account at the given link (as given by the key's account link).
	 */
	@NotNull
	public UserAccount getUserAccount(@Nullable String accountLink) throws IOException {
		// Fails before any request when the link is missing or empty.
		if (accountLink == null || accountLink.isEmpty()) {
			throw new IOException("The key has no customer account.");
		}
		return userAccountFromJSON(send("GET", resolve(accountLink), null), accountLink);
	}

	/**
	 * Saves the account's address on the server.
	 */
	@NotNull
	public UserAccount modifyUserAccount(@NotNull UserAccount account) throws IOException {
		if (account.accountLink == null || account.accountLink.isEmpty()) {
			throw new IOException("The customer account has no link.");
		}
		try {
			// Only the id and, when there is one, the address are sent.
			JSONObject body = new JSONObject().put("id", account.id);
			if (account.address != null) {
				body.put("address", addressToJSON(account.address));
			}
			return userAccountFromJSON(send("PUT", resolve(account.accountLink), body), account.accountLink);
		} catch (JSONException e) {
			// JSON errors are wrapped so callers handle only IOException.
			throw new IOException(e);
		}
	}

	/**
	 * The services registered with the key.
	 */
	@NotNull
	public Collection<Service> getServices(@NotNull Key key) throws IOException {
		// Uses the key's server id, as getKeys gives it.
		JSONObject reply = send("GET", getServerURL() + "/keys/" + key.id + "/services", null);
		ArrayList<Service> services = new ArrayList<Service>();
		JSONArray array = reply.optJSONArray("services");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.optJSONObject(i);
				if (json != null) {
					services.add(Service.fromJSONObject(json));
				}
			}
		}
		return services;
	}

	/**
	 * Registers a new service; the reply holds the id the server gave it.
	 */
	@Nullable
	public Service createService(@NotNull Service service) throws IOException {
		JSONObject reply = send("POST", getServerURL() + "/keys/" + service.keyId + "/services", service.toJSONObject());
		JSONObject json = reply.optJSONObject("service");
		// Null when the reply has no "service" object.
		return json != null ? Service.fromJSONObject(json) : null;
	}

	/**
	 * Replaces the name and settings of a registered service.
	 */
	@Nullable
	public Service modifyService(@NotNull Service service) throws IOException {
		JSONObject reply = send("PUT", getServerURL() + "/keys/" + service.keyId + "/services/" + service.id, service.toJSONObject());
		JSONObject json = reply.optJSONObject("service");
		return json != null ? Service.fromJSONObject(json) : null;
	}

	/**
	 * Sends a sign-up for a licence key; the answer tells whether the key was made and where it was
	 * sent.
	 */
	@NotNull
	public SignUpData sendSignUp(@NotNull SignUpData signUp) throws IOException {
		try {
			JSONObject body = new JSONObject()
					.put("user_id", signUp.userId)
					.putOpt("token", signUp.signUpToken)
					.putOpt("link", signUp.signUpLink)
					.putOpt("account_link", signUp.accountLink)
					.putOpt("first_name", signUp.firstName)
					.putOpt("last_name", signUp.lastName)
					.putOpt("email", signUp.email)
					.putOpt("phone", signUp.phone)
					.putOpt("key", signUp.key != null ? signUp.key.key : null);
			// A sign-up link from an earlier reply is used when there is one; otherwise the
			// general sign-up address.
			String url = signUp.signUpLink != null && !signUp.signUpLink.isEmpty() ? resolve(signUp.signUpLink) : getServerURL() + "/signup";
			JSONObject reply = send("POST", url, body);
			JSONObject key = reply.optJSONObject("key");
			// Reply fields fall back to the values sent; name and e-mail are always the sent ones,
			// and the key stays the sent one unless the reply has one.
			return new SignUpData(reply.optInt("user_id", signUp.userId),
					reply.optString("token", signUp.signUpToken),
					reply.optString("link", signUp.signUpLink),
					reply.optString("account_link", signUp.accountLink),
					signUp.firstName, signUp.lastName, signUp.email,
					reply.optString("phone", null),
					reply.optBoolean("signed_up", false),
					key != null ? Key.fromJSONObject(key) : signUp.key);
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	@NotNull
	private static Key currentKey() throws IOException {
		Key key = KeyHandlerProvider.getInstance().getKeyHandler().getKey();
		// Requests that need the key in use fail here, before connecting.
		if (key == null || key.isEmpty()) {
			throw new IOException("No licence key.");
		}
		return key;
	}

	/**
	 * Links the server gives may be whole addresses or paths on the server.
	 */
	@NotNull
	private static String resolve(@NotNull String link) throws IOException {
		// Absolute http and https links are used as they are; others are joined to the server
		// address, so "keys/7" and "/keys/7" both become the server address plus "/keys/7".
		if (link.startsWith("http://") || link.startsWith("https://")) {
			return link;
		}
		return getServerURL() + (link.startsWith("/") ? link : "/" + link);
	}

	@NotNull
	private static String encode(@NotNull String value) throws IOException {
		// UTF-8 is always supported, so the declared exception is not expected.
		return URLEncoder.encode(value, "UTF-8");
	}

	@NotNull
	private static UserAccount userAccountFromJSON(@NotNull JSONObject reply, @NotNull String accountLink) {
		// The account may come wrapped in "account" or be the reply itself; its link falls back to
		// the one asked for.
		JSONObject json = reply.optJSONObject("account") != null ? reply.optJSONObject("account") : reply;
		JSONObject address = json.optJSONObject("address");
		return new UserAccount(json.optInt("id", -1),
				address != null ? addressFromJSON(address) : new OrderAddress(),
				json.optString("account_link", accountLink),
				json.optBoolean("ups_locked", false));
	}

	@NotNull
	private static JSONObject addressToJSON(@NotNull OrderAddress address) throws JSONException {
		// putOpt leaves out any line whose text is null.
		return new JSONObject()
				.putOpt("company", address.getCompany().toString(null))
				.putOpt("namefirst", address.getNameFirst().toString(null))
				.putOpt("namelast", address.getNameLast().toString(null))
				.putOpt("address1", address.getAddress1().toString(null))
				.putOpt("address2", address.getAddressApt().toString(null))
				.putOpt("city", address.getCity().toString(null))
				.putOpt("state", address.getState().toString(null))
				.putOpt("zip", address.getZip().toString(null))
				.putOpt("country", address.getCountryString().toString(null))
				.putOpt("phone", address.getPhone().toString(null))
				.putOpt("email", address.getEmail().toString(null));
	}

	@NotNull
	private static OrderAddress addressFromJSON(@NotNull JSONObject json) {
		OrderAddress address = new OrderAddress();
		address.setCompany(DBString.of(json.optString("company", null)));
		address.setNameFirst(DBString.of(json.optString("namefirst", null)));
		address.setNameLast(DBString.of(json.optString("namelast", null)));
		address.setAddress1(DBString.of(json.optString("address1", null)));
		address.setAddressApt(DBString.of(json.optString("address2", null)));
		address.setCity(DBString.of(json.optString("city", null)));
		address.setState(DBString.of(json.optString("state", null)));
		address.setZip(DBString.of(json.optString("zip", null)));
		address.setCountryString(DBString.of(json.optString("country", null)));
		address.setPhone(DBString.of(json.optString("phone", null)));
		address.setEmail(DBString.of(json.optString("email", null)));
		return address;
	}

	/**
	 * Sends a request with an optional JSON body and reads the JSON reply. A reply other than 2xx,
	 * or one that holds an "error", fails with an IOException.
	 */
	@NotNull
	private static JSONObject send(@NotNull String method, @NotNull String url, @Nullable JSONObject body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod(method);
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			connection.setRequestProperty("Accept", "application/json");
			if (body != null) {
				// Encoded as UTF-8 to match the charset named in the header.
				byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
				// setDoOutput and the headers must come before getOutputStream.
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				try {
					out.write(bytes);
				} finally {
					out.close();
				}
			}
			// Reading the code completes the request.
			int code = connection.getResponseCode();
			// Error replies are read from the error stream, which may be null, giving an empty
			// text.
			InputStream in = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
			String text = in != null ? read(in) : "";
			JSONObject reply;
			try {
				// An empty reply counts as an empty object.
				reply = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
			} catch (JSONException e) {
				// An unparseable body fails even for a 2xx reply.
				throw new IOException("Unreadable reply from the licence server (HTTP " + code + ").", e);
			}
			if (code < 200 || code >= 300) {
				// Shows the server's "error" text when there is one, else the raw reply.
				throw new IOException("The licence server answered HTTP " + code + ": " + reply.optString("error", text));
			}
			// A 2xx reply that holds "error" still fails.
			if (reply.has("error")) {
				throw new IOException("The licence server answered: " + reply.optString("error"));
			}
			return reply;
		} finally {
			// Runs on every path, failures included.
			connection.disconnect();
		}
	}

	@NotNull
	private static String read(@NotNull InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// read returns -1 at the end; with a non-empty buffer it never returns 0, so stopping
			// at either is the same.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			// The whole reply is decoded at once, so a character split across buffers stays whole.
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}
}
