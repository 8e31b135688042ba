package com.selsavio.util;

import java.io.StringReader;

import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.jetbrains.annotations.NotNull;
import org.xml.sax.SAXException;

// parses xml, without trying to find dtd.  Also strips comments.
public class SaxParser extends SAXReader {
	public SaxParser()
	{
		// false turns validation off; the features below also stop external entities and external
		// DTDs from being fetched.
		super(false);
		try {
	    setXMLReaderClassName("org.apache.xerces.parsers.SAXParser");
	    setFeature("http://apache.org/xml/features/validation/schema", false);
	    setFeature("http://xml.org/sax/features/external-general-entities", false);
	    setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e1) {
			throw new AssertionError("Unable to create parser.");
		}
		setIgnoreComments(true);
		setStripWhitespaceText(false);
		setMergeAdjacentText(true);
	}
	public void parse(@NotNull String xml) throws DocumentException {
		// The string is read as characters, so any encoding the XML declares does not alter the text.
		read(new StringReader(xml));
	}
}
