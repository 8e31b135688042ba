package shipsuranceserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import standin.StandInHttp;

/**
 * A stand-in for the Shipsurance shipping insurance service (its .aspx pages taking form posts and
 * answering with comma separated fields, the first 1 for success and 0 for a refusal), on
 * 127.0.0.1 at the port given. It takes no payment: dsi_validatePolicy accepts a policy id with an
 * e-mail address, dsi_getRates gives its rates per carrier, and dsi_recordShipment, which buys the
 * insurance of a package, is refused as unpaid after its values are checked; so
 * dsi_voidRecordedShipment finds no recorded shipment to void.
 * <p>
 * Usage: {@code java -cp target/classes shipsuranceserver.ShipsuranceServer PORT}, then start the
 * program with {@code -Dshipsurance.url=http://127.0.0.1:PORT/api.net}.
 */
public class ShipsuranceServer {

	/** Per carrier: domestic and international rates per $100, with and without tracking. */
	private static final String[][] RATES = { { "USPS", "0.65", "0.95", "1.25", "1.60" }, { "UPS", "0.45", "0.45", "0.75", "0.75" },
			{ "FedEx", "0.45", "0.45", "0.75", "0.75" } };

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("Shipsurance stand-in listening on http://127.0.0.1:" + server.getAddress().getPort() + "/api.net");
	}

	/** Starts the server; port 0 takes a free port. */
	public static HttpServer start(int port) throws IOException {
		return StandInHttp.start(port, "/", ShipsuranceServer::answer);
	}

	private static void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String page = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> values = StandInHttp.parse(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
		String reply;
		String policy = value(values, "extPolicyId");
		String email = values.containsKey("personEmail") ? value(values, "personEmail") : value(values, "extPersonEmail");
		if (policy.isEmpty() || !email.contains("@"))
			reply = "0,A policy id and the e-mail address of its holder are required.";
		else if ("dsi_validatePolicy.aspx".equals(page))
			reply = "1";
		else if ("dsi_getRates.aspx".equals(page)) {
			StringBuilder rates = new StringBuilder("1");
			for (String[] carrier : RATES)
				for (String field : carrier)
					rates.append(',').append(field);
			reply = rates.toString();
		} else if ("dsi_recordShipment.aspx".equals(page))
			reply = record(values);
		else if ("dsi_voidRecordedShipment.aspx".equals(page))
			reply = "0,No recorded shipment " + value(values, "recordedShipmentId") + " of policy " + policy + ".";
		else
			reply = "0,Page " + page + " is not served.";
		StandInHttp.send(exchange, 200, reply, "text/plain; charset=utf-8");
	}

	private static String record(Map<String, String> values) {
		for (String name : new String[] { "trackingNumber", "declaredValue", "shipmentDate", "carrierName" })
			if (value(values, name).isEmpty())
				return "0," + name + " is required.";
		BigDecimal declared;
		try {
			declared = new BigDecimal(value(values, "declaredValue"));
		} catch (NumberFormatException e) {
			return "0,declaredValue is not an amount.";
		}
		if (declared.signum() <= 0)
			return "0,declaredValue must be more than 0.";
		String rate = RATES[0][1];
		for (String[] carrier : RATES)
			if (value(values, "carrierName").toUpperCase().contains(carrier[0].toUpperCase()))
				rate = carrier[1];
		BigDecimal premium = declared.divide(new BigDecimal(100), 0, RoundingMode.UP).multiply(new BigDecimal(rate));
		return "0,The premium of $" + premium.setScale(2, RoundingMode.HALF_UP) + " was not paid: this service takes no payment.";
	}

	private static String value(Map<String, String> values, String name) {
		String value = values.get(name);
		return value != null ? value.trim() : "";
	}
}
