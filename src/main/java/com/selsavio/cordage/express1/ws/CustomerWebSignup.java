package com.selsavio.cordage.express1.ws;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Express 1 sign-up web pages: the address a new customer signs up at, and the page the site
 * shows when the sign-up is done ("&lt;sign-up address&gt;/confirmation").
 */
public class CustomerWebSignup {

	@NotNull
	private final Environment environment;

	public CustomerWebSignup(@NotNull Environment environment) {
		this.environment = environment;
	}

	/**
	 * The address of the sign-up page, naming the kind of account and the sign-up's id.
	 *
	 * @throws IllegalStateException no sign-up address is set
	 */
	@NotNull
	public String generateSignUpUrl() {
		try {
			// For example "<sign-up address>?platform=endicia&signupid=<id>", with the id
			// URL-encoded.
			return environment.getSignUpUrl() + "?platform=" + (environment.isEndicia() ? "endicia" : "stamps")
					+ "&signupid=" + URLEncoder.encode(environment.getSignupId(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this isn't expected to happen.
			throw new IllegalStateException(e);
		} catch (IOException e) {
			// Raised when the sign-up address property is not set.
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * Whether the browser is at the page shown when the sign-up is done.
	 */
	public boolean isSignupConfirmationUrl(@Nullable String location) {
		if (location == null) {
			return false;
		}
		try {
			// Matches as a case-insensitive prefix, so query strings after "/confirmation" still
			// count. With no sign-up address set, the answer is false.
			return location.toLowerCase().startsWith((environment.getSignUpUrl() + "/confirmation").toLowerCase());
		} catch (IOException e) {
			return false;
		}
	}
}
