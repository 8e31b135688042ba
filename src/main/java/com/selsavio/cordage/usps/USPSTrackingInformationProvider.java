/*
 * Sends one USPS TrackV2 request for a batch of tracking numbers and turns the XML reply into one
 * PackageTrackingInfo per TrackInfo element. The request XML is built by hand with escape(),
 * URL-encoded into a GET address, fetched through HttpRequest and parsed with the DOM parser. The
 * user id and address are read from system properties on every call, and text() is shared with
 * USPSWebTools.
 */
package com.selsavio.cordage.usps;

import com.selsavio.cordage.tracking.PackageTrackingInfo;
import com.selsavio.cordage.tracking.TrackingInformationProvider;
import com.selsavio.cordage.util.HttpRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Tracks packages through the USPS web tools. The address is read from the system property
 * "usps.url", the web tools user id from "usps.userId".
 */
public class USPSTrackingInformationProvider implements TrackingInformationProvider {

	public static final String PRODUCTION_URL = "https://secure.shippingapis.com/ShippingAPI.dll";
	/** The terms USPS sets on the use of its tracking information. */
	public static final String NOTICE = "USPS authorizes you to use USPS tracking systems solely to track shipments tendered by or for "
			+ "you to USPS for delivery and for no other purpose. Any other use of USPS tracking systems and information is strictly "
			+ "prohibited.";

	@NotNull
	@Override
	public PackageTrackingInfo[] retrieveTrackingInformation(@NotNull String[] trackingNumbers, @NotNull Long[] orderIds)
			throws Exception {
		// Checked before any request is built, so a missing or empty user id fails with
		// IOException without contacting USPS.
		String userId = System.getProperty("usps.userId");
		if (userId == null || userId.isEmpty())
			throw new IOException("No USPS web tools user id is configured.");
		// Every tracking number gets its own TrackID element in this one request.
		StringBuilder request = new StringBuilder("<TrackRequest USERID=\"").append(escape(userId)).append("\">");
		for (String trackingNumber : trackingNumbers)
			request.append("<TrackID ID=\"").append(escape(trackingNumber)).append("\"/>");
		request.append("</TrackRequest>");
		// The whole XML is URL-encoded into the XML parameter; without usps.url the production
		// address is used.
		String url = System.getProperty("usps.url", PRODUCTION_URL) + "?API=TrackV2&XML="
				+ URLEncoder.encode(request.toString(), "UTF-8");

		byte[] reply = new HttpRequest().getWebBytes(url, null);
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(reply));
		Element root = document.getDocumentElement();
		// A root named Error means the whole request failed; its Description becomes the message,
		// or "USPS: null" when it has none.
		if ("Error".equals(root.getTagName()))
			throw new IOException("USPS: " + text(root, "Description"));

		List<PackageTrackingInfo> infos = new ArrayList<PackageTrackingInfo>();
		NodeList packages = root.getElementsByTagName("TrackInfo");
		for (int i = 0; i < packages.getLength(); i++) {
			Element info = (Element) packages.item(i);
			String status = text(info, "TrackSummary");
			// Falls back to the first Description inside the package, then to "No information", so
			// every TrackInfo yields an entry.
			if (status == null)
				status = text(info, "Description");
			StringBuilder details = new StringBuilder();
			NodeList events = info.getElementsByTagName("TrackDetail");
			for (int j = 0; j < events.getLength(); j++)
				details.append(details.length() > 0 ? "\n" : "").append(events.item(j).getTextContent().trim());
			infos.add(new PackageTrackingInfo(info.getAttribute("ID"), status != null ? status : "No information",
					details.toString()));
		}
		// Entries follow the order of TrackInfo elements in the reply, and the ID attribute tells
		// which number each belongs to.
		return infos.toArray(new PackageTrackingInfo[infos.size()]);
	}

	@Nullable
	@Override
	public String getNotice() {
		return NOTICE;
	}

	/** @return the text of the first descendant of the given name, null if there is none */
	@Nullable
	static String text(@NotNull Element parent, @NotNull String name) {
		NodeList nodes = parent.getElementsByTagName(name);
		// getElementsByTagName searches all depths, so a matching element nested deeper still
		// counts if it comes first in document order.
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
	}

	@NotNull
	private static String escape(@NotNull String value) {
		return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
