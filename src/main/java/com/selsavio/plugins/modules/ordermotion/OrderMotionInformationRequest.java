/*
 * Builds the XML body of an OrderMotion information request. The Mode chosen sets both the root
 * element name and the number parameter key. The business ID comes from the settings, and both
 * values are escaped before they are inserted.
 */
package com.selsavio.plugins.modules.ordermotion;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds an OrderMotion information request for a single order or shipment.
 */
public class OrderMotionInformationRequest extends OrderMotionRequest {

	/**
	 * toString() gives the prefix used in element names, and fromString() maps it back. The match
	 * is case-sensitive and returns null for any other text.
	 */
	public static enum Mode {
		ORDER("Order"),
		SHIPMENT("Shipment");

		private String type;

		private Mode(String type) {
			this.type = type;
		}

		@Nullable
		public static Mode fromString(@NotNull String name) {
			if (name.equals("Order"))
				return ORDER;
			else if (name.equals("Shipment"))
				return SHIPMENT;
			return null;
		}

		@Override
		public String toString() {
			return type;
		}
	}

	private Mode mode;
	private String orderNumber;

	public OrderMotionInformationRequest(Mode mode, String orderNumber) {
		this.mode = mode;
		this.orderNumber = orderNumber;
	}

	@Override
	@NotNull
	public String generateQuery() {
		// For SHIPMENT the prefix is "Shipment", so the root element becomes
		// ShipmentInformationRequest and the number key becomes ShipmentNumber.
		String prefix = mode.toString();

		StringBuffer xml = new StringBuffer();

		String BizID = OrderMotionSettings.getHTTPBizId();
		// Both preconditions fail fast with AssertionError before any XML is built.
		if (BizID == null) throw new AssertionError("No BizID available.");
		if (orderNumber == null) throw new AssertionError("No Order Number entered");

		xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		xml.append("<" + prefix + "InformationRequest version=\"1.00\">");
		xml.append("    <UDIParameter>");
		xml.append("        <Parameter key=\"HTTPBizID\">" + escapeXml(BizID) + "</Parameter>");
		xml.append("        <Parameter key=\"" + prefix + "Number\">" + escapeXml(orderNumber) + "</Parameter>");
		xml.append("        <Parameter key=\"level\">2</Parameter>");
		xml.append("    </UDIParameter>");
		xml.append("</" + prefix + "InformationRequest>");
		return xml.toString();
	}

	/** Escapes characters that would otherwise alter the request's XML structure. */
	private static String escapeXml(String value) {
		// & is replaced first so the ampersands added by the later entity replacements are not
		// escaped again.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	public Mode getMode() { return mode; }
}
