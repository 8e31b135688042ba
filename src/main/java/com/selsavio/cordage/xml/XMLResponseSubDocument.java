package com.selsavio.cordage.xml;

import com.selsavio.cordage.util.dbtypes.DBString;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A part of an XML response: values are read by XPath paths relative to one of its nodes.
 */
public class XMLResponseSubDocument {

	/** The node paths are read from. */
	@NotNull
	protected Node context;

	/**
	 * context can be moved later by setRoot in XMLResponseDocument.
	 */
	protected XMLResponseSubDocument(@NotNull Node context) {
		this.context = context;
	}

	/** The nodes at path; a path that is not valid XPath throws IllegalArgumentException. */
	@NotNull
	protected NodeList select(@NotNull String path) {
		// A new XPath is made on each call, so no XPath object is shared between calls.
		XPath xpath = XPathFactory.newInstance().newXPath();
		try {
			// Relative paths start at context. A path beginning with "//" still searches the whole
			// document.
			return (NodeList) xpath.evaluate(path, context, XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			throw new IllegalArgumentException("Not a valid path: '" + path + "'.", e);
		}
	}

	/** The text of the first node at path, unset when there is none. */
	@NotNull
	public DBString getOne(@NotNull String path) {
		NodeList nodes = select(path);
		// An empty element yields an empty, set string, not an unset one. The text includes all
		// descendant text.
		return nodes.getLength() == 0 ? DBString.of() : DBString.of(nodes.item(0).getTextContent());
	}

	/** The texts of all elements at path. */
	@NotNull
	public DBString[] getList(@NotNull String path) {
		NodeList nodes = select(path);
		DBString[] r = new DBString[nodes.getLength()];
		for (int i = 0; i < r.length; i++) {
			// Results follow document order.
			r[i] = DBString.of(nodes.item(i).getTextContent());
		}
		return r;
	}

	/** The values of all attributes at path (e.g. "field/@name"). */
	@NotNull
	public DBString[] getAttributeList(@NotNull String path) {
		// The text content of an attribute node is its value, so the element code serves both.
		return getList(path);
	}

	/** The nodes at path, each as a part to read from. */
	@NotNull
	public XMLResponseSubDocument[] getSubList(@NotNull String path) {
		NodeList nodes = select(path);
		XMLResponseSubDocument[] r = new XMLResponseSubDocument[nodes.getLength()];
		for (int i = 0; i < r.length; i++) {
			// Each part points at the node in the same tree; nothing is copied.
			r[i] = new XMLResponseSubDocument(nodes.item(i));
		}
		return r;
	}
}
