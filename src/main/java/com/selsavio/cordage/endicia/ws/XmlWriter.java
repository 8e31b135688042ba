package com.selsavio.cordage.endicia.ws;

import com.selsavio.orders.OrderAddress;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Adds the elements of a label server request to a document.
 */
class XmlWriter {

	@NotNull
	private final Document document;

	XmlWriter(@NotNull Document document) {
		this.document = document;
	}

	/**
	 * Adds an element with the given text (none when null) to the parent.
	 */
	@NotNull
	Element add(@NotNull Element parent, @NotNull String name, @Nullable String text) {
		Element element = document.createElement(name);
		// Null leaves the element without text so children can be appended to it.
		if (text != null) {
			element.setTextContent(text);
		}
		parent.appendChild(element);
		return element;
	}

	/**
	 * Adds the lines of an address as elements named with the prefix: prefixAddress1,
	 * prefixAddress2, prefixCity, prefixState, prefixZipCode.
	 */
	void addAddress(@NotNull Element parent, @NotNull String prefix, @NotNull OrderAddress address) {
		// The apartment line becomes Address2. With prefix "Physical" the elements are
		// PhysicalAddress1, PhysicalAddress2, PhysicalCity, PhysicalState and PhysicalZipCode.
		add(parent, prefix + "Address1", address.getAddress1().toString(""));
		add(parent, prefix + "Address2", address.getAddressApt().toString(""));
		add(parent, prefix + "City", address.getCity().toString(""));
		add(parent, prefix + "State", address.getState().toString(""));
		add(parent, prefix + "ZipCode", address.getZip().toString(""));
	}
}
