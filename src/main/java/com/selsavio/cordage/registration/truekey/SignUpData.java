package com.selsavio.cordage.registration.truekey;

import org.jetbrains.annotations.Nullable;

/**
 * What is sent to the key server to sign up for a licence key, and what it answers: the user, the
 * sign-up token and links, and the key once it is made.
 */
public class SignUpData {

	public final int userId;
	@Nullable
	public final String signUpToken;
	@Nullable
	public final String signUpLink;
	@Nullable
	public final String accountLink;
	@Nullable
	public final String firstName;
	@Nullable
	public final String lastName;
	@Nullable
	public final String email;
	@Nullable
	public final String phone;
	private final boolean signedUp;
	@Nullable
	public final Key key;

	/**
	 * Holds what was sent or what the server answered; sendSignUp builds a new one from its reply
	 * instead of changing this one.
	 */
	public SignUpData(int userId, @Nullable String signUpToken, @Nullable String signUpLink, @Nullable String accountLink,
			@Nullable String firstName, @Nullable String lastName, @Nullable String email, @Nullable String phone,
			boolean signedUp, @Nullable Key key) {
		this.userId = userId;
		this.signUpToken = signUpToken;
		this.signUpLink = signUpLink;
		this.accountLink = accountLink;
		this.firstName = firstName;
		this.lastName = lastName;
		this.email = email;
		this.phone = phone;
		this.signedUp = signedUp;
		this.key = key;
	}

	/**
	 * Whether the key server has made the key of this sign-up.
	 */
	public boolean isSignedUp() {
		return signedUp;
	}
}
