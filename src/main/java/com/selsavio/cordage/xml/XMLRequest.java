package com.selsavio.cordage.xml;

import com.selsavio.cordage.util.HttpRequest;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.SAXException;

/**
 * An XML query posted to a web service, which answers with an XML document. Subclasses build the
 * query in {@link #generateQuery()}; otherwise it is the text given to {@link #setQuery(String)}.
 */
public class XMLRequest {

	/**
	 * Null until setQuery is called. A subclass that overrides generateQuery does not use it.
	 */
	@Nullable
	private String query;

	public void setQuery(@Nullable String query) {
		this.query = query;
	}

	/** The XML text to send. */
	public String generateQuery() {
		// Without a query, sending fails here, before any network request is made.
		if (query == null) {
			throw new IllegalStateException("No query set.");
		}
		return query;
	}

	/** Sends the query to the service the request is for; a plain request has none, so use {@link #makeQueryPost(String)}. */
	@NotNull
	public XMLResponseDocument makeQuery() throws SAXException, IOException {
		// The base class always throws; request types bound to a service override this.
		throw new IllegalStateException("This request has no service address; post it with makeQueryPost.");
	}

	/** POSTs the query as text/xml to url and parses the answer. */
	@NotNull
	public XMLResponseDocument makeQueryPost(@NotNull String url) throws SAXException, IOException {
		// Defaults the content type to text/xml.
		return makeQueryPost(url, "text/xml");
	}

	/** POSTs the query with the given content type to url and parses the answer. */
	@NotNull
	public XMLResponseDocument makeQueryPost(@NotNull String url, @NotNull String contentType) throws SAXException, IOException {
		// generateQuery runs before the POST, so a missing query never reaches the network. An
		// answer that is not XML throws SAXException from the constructor.
		String answer = new HttpRequest().sendDataRequest("POST", url, generateQuery(), contentType, false);
		return new XMLResponseDocument(answer);
	}
}
