package licenceserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * A stand-in for the licence server that always refuses. It answers every request of the
 * program's licence client (key look-up and activation, key info sets, trial sign-up, customer
 * account, services) with a refusal, and never accepts a key, never makes one and never grants a
 * trial. It listens on 127.0.0.1 only.
 * <p>
 * Each refusal is given in the form the client reads as such:
 * <ul>
 * <li>a key look-up (GET /keys?key=...) gets HTTP 200 with an empty list of keys, which the client
 * reads as "this key is not valid";</li>
 * <li>a sign-up (POST /signup) gets HTTP 200 with "signed_up": false, which the client reads as
 * "no key was made";</li>
 * <li>everything else (key info sets at /keyinfo, the customer account, services, any other
 * address) gets HTTP 403 with a JSON object whose "error" says why.</li>
 * </ul>
 * Usage: {@code java -cp target/classes licenceserver.RefusingLicenceServer PORT}, then start the
 * program with {@code -Dtruekey.url=http://127.0.0.1:PORT}.
 */
public class RefusingLicenceServer {

	private static final String NO_KEY = "{\"keys\":[],\"message\":\"No such key: this licence server accepts no key.\"}";
	private static final String NO_SIGN_UP = "{\"signed_up\":false,\"message\":\"Sign-up refused: this licence server makes no key and grants no trial.\"}";
	private static final String REFUSED = "{\"error\":\"Refused: this licence server accepts no key.\"}";

	public static void main(String[] args) throws IOException {
		if (args.length != 1) {
			System.err.println("usage: RefusingLicenceServer PORT");
			System.exit(2);
		}
		int port = Integer.parseInt(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				refuse(exchange);
			}
		});
		server.start();
		System.out.println("Refusing licence server stand-in listening on http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort());
	}

	private static void refuse(HttpExchange exchange) throws IOException {
		try {
			drain(exchange.getRequestBody());
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath();
			int status;
			String body;
			if ("GET".equals(method) && "/keys".equals(path)) {
				status = 200;
				body = NO_KEY;
			} else if ("POST".equals(method) && "/signup".equals(path)) {
				status = 200;
				body = NO_SIGN_UP;
			} else {
				status = 403;
				body = REFUSED;
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			exchange.sendResponseHeaders(status, bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
			System.out.println(method + " " + path + " -> " + status + " " + body);
		} finally {
			exchange.close();
		}
	}

	private static void drain(InputStream in) throws IOException {
		byte[] buffer = new byte[4096];
		while (in.read(buffer) != -1) {
			// the request's content plays no part in the answer
		}
		in.close();
	}
}
