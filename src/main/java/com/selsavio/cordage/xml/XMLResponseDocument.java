package com.selsavio.cordage.xml;

import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBString;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jetbrains.annotations.NotNull;
import org.joda.time.format.ISODateTimeFormat;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * An XML document that a web service answered with. Paths are read relative to the document
 * until {@link #setRoot(String)} picks a node to read them from.
 */
public class XMLResponseDocument extends XMLResponseSubDocument {

	/**
	 * Kept so that setRoot can restart from the top and toString writes the whole document even
	 * after the root has moved.
	 */
	@NotNull
	private final Document document;

	/** Parses xml; text that is not well-formed XML throws SAXException. */
	public XMLResponseDocument(@NotNull String xml) throws SAXException, IOException {
		this(parse(xml));
	}

	private XMLResponseDocument(@NotNull Document document) {
		super(document);
		this.document = document;
	}

	@NotNull
	private static Document parse(@NotNull String xml) throws SAXException, IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Entity references are left unexpanded in the tree.
			factory.setExpandEntityReferences(false);
			// Any response with a DOCTYPE declaration fails to parse with SAXException. A parser
			// that does not know this feature throws ParserConfigurationException instead.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (ParserConfigurationException e) {
			// Only parser setup raises this, never the response text, so it is rethrown unchecked.
			throw new IllegalStateException("No XML parser.", e);
		}
	}

	/**
	 * Makes the first node at path (read relative to the document, e.g. "keyinfo" or
	 * "//ReturnResult") the node later paths are read from.
	 */
	public void setRoot(@NotNull String path) throws MissingRootException {
		// Reset first so the path is read from the document, not from an earlier root. If the path
		// is missing, the context stays at the document.
		context = document;
		NodeList nodes = select(path);
		if (nodes.getLength() == 0) {
			throw new MissingRootException("The response has no " + path + ".");
		}
		// When several nodes match, the first in document order wins.
		context = nodes.item(0);
	}

	/**
	 * The ISO 8601 date and time (e.g. "2011-05-04T13:20:00") in the first node at path, as
	 * seconds since the epoch; unset when there is no such node or it is empty. Other text
	 * throws IllegalArgumentException.
	 */
	@NotNull
	public DBLong getOneDateTime(@NotNull String path) {
		DBString text = getOne(path);
		// Whitespace-only text is treated like an absent node.
		if (!text.isSet() || text.toString().trim().isEmpty()) {
			return DBLong.of();
		}
		// Milliseconds are divided down to whole seconds. For example, "2011-05-04T13:20:00Z"
		// gives 1304515200. Text without an offset is read in the default time zone.
		return DBLong.of(ISODateTimeFormat.dateTimeParser().parseDateTime(text.toString().trim()).getMillis() / 1000L);
	}

	/** The whole document as XML text. */
	@Override
	@NotNull
	public String toString() {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// The text starts at the root element, with no <?xml ...?> line.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter out = new StringWriter();
			transformer.transform(new DOMSource(document), new StreamResult(out));
			return out.toString();
		} catch (TransformerException e) {
			throw new IllegalStateException("Unable to write the XML document.", e);
		}
	}
}
