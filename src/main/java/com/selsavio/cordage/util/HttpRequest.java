package com.selsavio.cordage.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

/**
 * Plain HTTP(S) requests to web services: GET, POST and PUT with optional basic authentication,
 * giving the response body as bytes or text. Requests that fail with an HTTP error status throw
 * an IOException naming the status, unless the method says otherwise.
 */
public class HttpRequest {
	/**
	 * trace records each request's method and URL; log records failures.
	 */
	private static final Logger log = Logger.getLogger(HttpRequest.class);
	private static final Logger trace = Logger.getLogger("trace");

	/** Milliseconds to wait for a connection and, once connected, for data. */
	private static final int TIMEOUT = 60000;

	@NotNull
	private static RequestConfig requestConfig() {
		// The same 60-second limit covers waiting for a pooled connection, connecting and each
		// wait for data, so a silent server fails the request instead of hanging.
		return RequestConfig.custom().setConnectTimeout(TIMEOUT).setSocketTimeout(TIMEOUT).setConnectionRequestTimeout(TIMEOUT).build();
	}

	@NotNull
	private static CloseableHttpClient newClient(boolean cookies) {
		// useSystemProperties makes the client follow the JVM's proxy and TLS system properties.
		HttpClientBuilder builder = HttpClients.custom().setDefaultRequestConfig(requestConfig()).useSystemProperties();
		// Only the JSON PUT and POST switch cookies off. Each call builds its own client, so
		// cookies never carry over from one call to the next.
		if (!cookies) {
			builder.disableCookieManagement();
		}
		return builder.build();
	}

	/** Adds basic authentication from "user:password" already encoded in Base64 (none when null). */
	private static void addCredentials(@NotNull HttpRequestBase request, @Nullable String base64Credentials) {
		if (base64Credentials != null) {
			// setHeader replaces any Authorization header already on the request.
			request.setHeader("Authorization", "Basic " + base64Credentials);
		}
	}

	/** Adds basic authentication for user and password. */
	private static void addCredentials(@NotNull HttpRequestBase request, @NotNull String user, @NotNull String password) throws AuthenticationException {
		// BasicScheme encodes "user:password" in Base64 from UTF-8 bytes, so non-ASCII characters
		// in either part are sent as UTF-8.
		request.addHeader(new BasicScheme(StandardCharsets.UTF_8).authenticate(new UsernamePasswordCredentials(user, password), request, new BasicHttpContext()));
	}

	/** Sends the request and gives the response body; an HTTP error status throws unless errorBodyWanted. */
	@NotNull
	private static byte[] execute(@NotNull HttpRequestBase request, boolean errorBodyWanted) throws IOException {
		trace.debug("HTTP " + request.getMethod() + " " + request.getURI());
		// A new client per request shares no connections or cookies with other calls; closing it
		// in finally releases its connections even when a step throws.
		CloseableHttpClient client = newClient(true);
		try {
			CloseableHttpResponse response = client.execute(request);
			try {
				int status = response.getStatusLine().getStatusCode();
				HttpEntity entity = response.getEntity();
				// The body is read before the status is checked, so the response is fully consumed
				// even when an error is thrown. A response without an entity gives an empty array.
				byte[] body = entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
				// Any status of 300 or more counts as an error, including a redirect the client
				// did not follow itself.
				if (status >= 300 && !errorBodyWanted) {
					throw new IOException("Server returned HTTP " + status + " (" + response.getStatusLine().getReasonPhrase() + ") for " + request.getURI());
				}
				return body;
			} finally {
				response.close();
			}
		} finally {
			client.close();
		}
	}

	/**
	 * Sends body as UTF-8 text in a POST to url, waiting as long as the other requests do; the
	 * connection gives the reply's status and streams.
	 *
	 * @param soapAction the SOAPAction header, null for none
	 */
	@NotNull
	public static HttpURLConnection openPost(@NotNull String url, @NotNull String contentType, @Nullable String soapAction,
	                                         @NotNull String body) throws IOException {
		// The cast holds only for http and https URLs; another scheme throws ClassCastException
		// here.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		// setDoOutput must come before getOutputStream, which otherwise throws.
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", contentType);
		if (soapAction != null) {
			connection.setRequestProperty("SOAPAction", soapAction);
		}
		// Opening the output stream connects, so every request property must be set before this
		// line.
		OutputStream out = connection.getOutputStream();
		try {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		} finally {
			out.close();
		}
		return connection;
	}

	/** The body of a GET of url, with basic authentication from Base64 "user:password" credentials (none when null). */
	public byte[] getWebBytes(String url, String credentials) throws IOException {
		HttpGet get = new HttpGet(url);
		addCredentials(get, credentials);
		return execute(get, false);
	}

	/**
	 * The body of a request of the given method (GET, POST, PUT...) to url that sends body with
	 * the given content type, with basic authentication from Base64 "user:password" credentials
	 * (none when null).
	 */
	public byte[] getWebBytes(String url, String credentials, String method, String contentType, String body) throws IOException {
		// The method name is used as given. With a null body nothing is sent and contentType is
		// not used.
		RequestBuilder builder = RequestBuilder.create(method).setUri(url).setConfig(requestConfig());
		if (body != null) {
			builder.setEntity(new StringEntity(body, ContentType.create(contentType, StandardCharsets.UTF_8)));
		}
		HttpRequestBase request = (HttpRequestBase) builder.build();
		addCredentials(request, credentials);
		return execute(request, false);
	}

	/** Saves the body of a GET of url into file, with basic authentication as in {@link #getWebBytes(String, String)}. */
	public void getWebBytesToFile(String url, String credentials, File file) throws IOException {
		HttpGet get = new HttpGet(url);
		addCredentials(get, credentials);
		trace.debug("HTTP GET " + url + " to " + file);
		CloseableHttpClient client = newClient(true);
		try {
			CloseableHttpResponse response = client.execute(get);
			try {
				int status = response.getStatusLine().getStatusCode();
				// The status is checked before the file is opened, so an error response leaves an
				// existing file untouched.
				if (status >= 300) {
					throw new IOException("Server returned HTTP " + status + " (" + response.getStatusLine().getReasonPhrase() + ") for " + url);
				}
				HttpEntity entity = response.getEntity();
				// An existing file is overwritten. A response without an entity leaves the file
				// empty.
				OutputStream out = new FileOutputStream(file);
				try {
					if (entity != null) {
						entity.writeTo(out);
					}
				} finally {
					out.close();
				}
			} finally {
				response.close();
			}
		} finally {
			client.close();
		}
	}

	/** The body of a GET of url as UTF-8 text. */
	public String getWebString(String url) throws IOException {
		// With null credentials no Authorization header is sent.
		return getWebString(url, (String) null);
	}

	/** The body of a GET of url as UTF-8 text, with basic authentication as in {@link #getWebBytes(String, String)}. */
	public String getWebString(String url, String credentials) throws IOException {
		return new String(getWebBytes(url, credentials), StandardCharsets.UTF_8);
	}

	/**
	 * The body of a GET of url as UTF-8 text, with basic authentication for user and password; a
	 * failure is reported in the console and gives the empty string.
	 */
	@NotNull
	public String getWebString(String url, String user, String password, @NotNull CoreMessageConsole console) {
		ResponseWithHeaders response = getResponseWithHeaders(url, user, password, console);
		// A failed request and an empty body both give "". Use getResponseWithHeaders to tell them
		// apart.
		return response == null ? "" : response.getWebString();
	}

	/**
	 * The body of a GET of url as UTF-8 text with the response's headers, with basic
	 * authentication for user and password; a failure is reported in the console and gives null.
	 */
	@Nullable
	public ResponseWithHeaders getResponseWithHeaders(String url, String user, String password, @NotNull CoreMessageConsole console) {
		HttpGet get = new HttpGet(url);
		trace.debug("HTTP GET " + url);
		try {
			addCredentials(get, user, password);
			CloseableHttpClient client = newClient(true);
			try {
				CloseableHttpResponse response = client.execute(get);
				try {
					int status = response.getStatusLine().getStatusCode();
					HttpEntity entity = response.getEntity();
					String body = entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8);
					// An error status throws into the catch below, so it is reported in the
					// console like a connection failure and gives null.
					if (status >= 300) {
						throw new IOException("Server returned HTTP " + status + " (" + response.getStatusLine().getReasonPhrase() + ")");
					}
					return new ResponseWithHeaders(body, response.getAllHeaders());
				} finally {
					response.close();
				}
			} finally {
				client.close();
			}
		} catch (IOException | AuthenticationException e) {
			log.error("Request to " + url + " failed.", e);
			console.addMessage("Other Messages", "Connection Error", "Unable to get " + url + ": " + e.getMessage());
			return null;
		}
	}

	/** The response to a GET of url with basic authentication for user and password; its body has been read and dropped. */
	@NotNull
	public HttpResponse getWebResponse(String url, String user, String password) throws IOException {
		HttpGet get = new HttpGet(url);
		try {
			addCredentials(get, user, password);
		} catch (AuthenticationException e) {
			throw new IOException("Unable to authenticate as " + user + ".", e);
		}
		trace.debug("HTTP GET " + url);
		CloseableHttpClient client = newClient(true);
		try {
			CloseableHttpResponse response = client.execute(get);
			try {
				// Consuming the body lets the connection be released. The response is closed
				// before it is returned, so callers use only its status line and headers.
				EntityUtils.consume(response.getEntity());
				return response;
			} finally {
				response.close();
			}
		} finally {
			client.close();
		}
	}

	/** PUTs body as JSON to url, with basic authentication and without cookies; gives the HTTP status. */
	public int putWebBytesWithoutCookies(String url, String user, String password, JSONObject body) throws IOException {
		try {
			// Here an authentication failure becomes an IOException, whereas
			// postWebBytesWithoutCookies passes AuthenticationException on.
			return sendJsonWithoutCookies(new HttpPut(url), user, password, body);
		} catch (AuthenticationException e) {
			throw new IOException("Unable to authenticate as " + user + ".", e);
		}
	}

	/** POSTs body as JSON to url, with basic authentication and without cookies; gives the HTTP status. */
	public int postWebBytesWithoutCookies(String url, String user, String password, JSONObject body) throws IOException, AuthenticationException {
		return sendJsonWithoutCookies(new HttpPost(url), user, password, body);
	}

	private int sendJsonWithoutCookies(@NotNull HttpEntityEnclosingRequestBase request, String user, String password, @NotNull JSONObject body)
			throws IOException, AuthenticationException {
		addCredentials(request, user, password);
		// ContentType.APPLICATION_JSON sends the JSON text as UTF-8.
		request.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
		trace.debug("HTTP " + request.getMethod() + " " + request.getURI());
		CloseableHttpClient client = newClient(false);
		try {
			CloseableHttpResponse response = client.execute(request);
			try {
				int status = response.getStatusLine().getStatusCode();
				// There is no status check here. The status goes back to the caller, and the reply
				// goes only to the trace log.
				String reply = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
				trace.debug("HTTP " + status + ": " + reply);
				return status;
			} finally {
				response.close();
			}
		} finally {
			client.close();
		}
	}

	/**
	 * Sends data with the given content type by the given method (POST, PUT...) to url and gives
	 * the response body as UTF-8 text. With errorBodyWanted a response with an HTTP error status
	 * still gives its body (services that describe errors there); otherwise it throws.
	 */
	public String sendDataRequest(String method, String url, String data, String contentType, boolean errorBodyWanted) throws IOException {
		RequestBuilder builder = RequestBuilder.create(method).setUri(url).setConfig(requestConfig());
		if (data != null) {
			builder.setEntity(new StringEntity(data, ContentType.create(contentType, StandardCharsets.UTF_8)));
		}
		return new String(execute((HttpRequestBase) builder.build(), errorBodyWanted), StandardCharsets.UTF_8);
	}

	/** POSTs the fields of data as a form to url and gives the response body as UTF-8 text. */
	public String post(String url, Map<String, String> data) throws IOException {
		List<NameValuePair> fields = new ArrayList<NameValuePair>();
		// Fields are sent in the map's iteration order.
		for (Map.Entry<String, String> field : data.entrySet()) {
			fields.add(new BasicNameValuePair(field.getKey(), field.getValue()));
		}
		HttpPost post = new HttpPost(url);
		// Names and values are URL-encoded as UTF-8.
		post.setEntity(new UrlEncodedFormEntity(fields, StandardCharsets.UTF_8));
		return new String(execute(post, false), StandardCharsets.UTF_8);
	}
}
