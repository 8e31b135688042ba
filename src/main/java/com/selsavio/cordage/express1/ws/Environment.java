package com.selsavio.cordage.express1.ws;

import java.io.IOException;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/**
 * Where and for what an Express 1 customer is served: the kind of account (one that prints through
 * Endicia or one that prints through Stamps.com), the production or test servers, and the id that
 * ties a web sign-up to the later request for its credentials. The addresses are read from the
 * system properties "express1.url" and "express1.signup.url" ("express1.test.url" and
 * "express1.test.signup.url" for the test servers).
 */
public class Environment {

	public static final String URL_PROPERTY = "express1.url";
	public static final String TEST_URL_PROPERTY = "express1.test.url";
	public static final String SIGNUP_URL_PROPERTY = "express1.signup.url";
	public static final String TEST_SIGNUP_URL_PROPERTY = "express1.test.signup.url";

	private final boolean endicia;
	private final boolean test;
	@NotNull
	private final String signupId;

	private Environment(boolean endicia, boolean test, @NotNull String signupId) {
		this.endicia = endicia;
		this.test = test;
		this.signupId = signupId;
	}

	/**
	 * A new environment, with an id of its own for a sign-up.
	 *
	 * @param endicia for an account that prints through Endicia rather than Stamps.com
	 * @param test for the test servers
	 */
	@NotNull
	public static Environment getEnvironment(boolean endicia, boolean test) {
		// Every call draws a new random id. The sign-up page and the later credentials request
		// must use the same instance or they won't match.
		return new Environment(endicia, test, UUID.randomUUID().toString());
	}

	public boolean isEndicia() {
		return endicia;
	}

	public boolean isTest() {
		return test;
	}

	@NotNull
	public String getSignupId() {
		return signupId;
	}

	/**
	 * The address of the customer web service.
	 */
	@NotNull
	String getServiceUrl() throws IOException {
		// The property is read on every call, so a changed value takes effect on the next request.
		return read(test ? TEST_URL_PROPERTY : URL_PROPERTY);
	}

	/**
	 * The address of the sign-up pages.
	 */
	@NotNull
	String getSignUpUrl() throws IOException {
		return read(test ? TEST_SIGNUP_URL_PROPERTY : SIGNUP_URL_PROPERTY);
	}

	@NotNull
	private static String read(@NotNull String property) throws IOException {
		String url = System.getProperty(property);
		// A blank value counts as not set.
		if (url == null || url.trim().isEmpty()) {
			throw new IOException("No Express 1 server address is set (system property " + property + ").");
		}
		url = url.trim();
		// Drops one trailing slash so paths like "/confirmation" can be appended: "a/b/" gives
		// "a/b", but "a//" gives "a/".
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}
}
