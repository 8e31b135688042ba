package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;

/**
 * The HTTP plumbing the stand-in servers share: starting a com.sun.net.httpserver server on
 * 127.0.0.1 (over HTTPS with a self-signed certificate for 127.0.0.1 where the caller needs it),
 * reading a query or form body into a map, and sending a reply with its content type.
 */
public final class StandInHttp {

	public static final String JSON = "application/json; charset=utf-8";

	private StandInHttp() {
	}

	/** Starts an HTTP server on 127.0.0.1 answering under the path; port 0 takes a free port. */
	public static HttpServer start(int port, String path, HttpHandler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(path, handler);
		server.start();
		return server;
	}

	/** Starts an HTTPS server on 127.0.0.1 answering under "/" with the key store's certificate. */
	public static HttpsServer startHttps(int port, File keyStore, String password, HttpHandler handler) throws IOException, GeneralSecurityException {
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext(keyStore, password)));
		server.createContext("/", handler);
		server.start();
		return server;
	}

	/**
	 * A new PKCS12 key store (a temporary file named from the prefix) with a certificate
	 * self-signed for 127.0.0.1, made by the JDK's keytool.
	 */
	public static File makeKeyStore(String prefix, String password) throws IOException, InterruptedException {
		File file = File.createTempFile(prefix, ".p12");
		file.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
				"-genkeypair", "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", password,
				"-keypass", password, "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
				"-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1").redirectErrorStream(true).start();
		IOUtils.toByteArray(keytool.getInputStream());
		keytool.getInputStream().close();
		if (keytool.waitFor() != 0)
			throw new IOException("keytool could not make the stand-in's certificate");
		return file;
	}

	private static SSLContext sslContext(File keyStore, String password) throws IOException, GeneralSecurityException {
		KeyStore store = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(keyStore);
		try {
			store.load(in, password.toCharArray());
		} finally {
			in.close();
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}

	/** The decoded names and values of a query or URL-encoded form, in their order; a name without "=" has "". */
	public static Map<String, String> parse(String query) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (query == null)
			return params;
		for (String pair : query.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return params;
	}

	/** The names and values of a posted form, URL-encoded or multipart (the first line of each part's value). */
	public static Map<String, String> parseForm(String body, String contentType) throws IOException {
		if (!contentType.contains("multipart"))
			return parse(body);
		// multipart form: each part's name and value
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (String part : body.split("--[^\r\n]*\r\n")) {
			int name = part.indexOf("name=\"");
			int value = part.indexOf("\r\n\r\n");
			if (name < 0 || value < 0)
				continue;
			String text = part.substring(value + 4);
			int end = text.indexOf("\r\n");
			params.put(part.substring(name + 6, part.indexOf('"', name + 6)), end < 0 ? text : text.substring(0, end));
		}
		return params;
	}

	/** Sends the text in UTF-8 with the status and content type (a 204 without a body). */
	public static void send(HttpExchange exchange, int status, String text, String contentType) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** Sends JSON text in UTF-8 with the status. */
	public static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
		send(exchange, status, json, JSON);
	}
}
