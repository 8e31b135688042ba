package com.selsavio.plugins.modules.ordermotion;

import com.selsavio.cordage.xml.XMLRequest;
import com.selsavio.cordage.xml.XMLResponseDocument;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.xml.sax.SAXException;

/**
 * Base for OrderMotion requests, all sent as a POST to the single UDI endpoint (the system
 * property ordermotion.url, OrderMotion's address by default).
 */
public abstract class OrderMotionRequest extends XMLRequest {
	protected final String UDI_URL = System.getProperty("ordermotion.url", "https://api.omx.ordermotion.com/hdde/xml/udi.asp");

	/**
	 * Posts the query to the OrderMotion UDI endpoint.
	 *
	 * @return An XML response document.
	 */
	@Override
	@NotNull
	public XMLResponseDocument makeQuery() throws SAXException, IOException {
		return super.makeQueryPost(UDI_URL);
	}

}
