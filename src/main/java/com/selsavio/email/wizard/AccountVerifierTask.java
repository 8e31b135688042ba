package com.selsavio.email.wizard;

import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.email.EmailSender;

import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.SimpleEmail;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Sends a test message from the address to itself, and retries with STARTTLS if SSL fails.
 */
public class AccountVerifierTask extends BackgroundTask {
	private static final Logger log = Logger.getLogger(AccountVerifierTask.class);
	private static final Logger trace = Logger.getLogger("trace");
	private static final String TEST_FROM_NAME = "ReadyShipper";

	// Results
	@Nullable public String errorMessage;

	// Task Params
	private final String login;
	private final String password;
	private final String host;
	private final boolean ssl;
	private final int port;
	private final String fromEmail;

	// Result
	private boolean tls;

	public AccountVerifierTask(String fromEmail, String login, String password, String host, boolean ssl, int port) {
		super("Email Account Verification");

		this.errorMessage = null;

		this.fromEmail = fromEmail;
		this.login = login;
		this.password = password;
		this.host = host;
		this.ssl = ssl;
		this.port = port;

		tls = false;
	}
	
	@Override
	public Object call() throws Exception {
		trace.info("Verifying SMTP settings "
				+ this.fromEmail + " "
				+ this.login + " "
				+ this.host + " "
				+ this.ssl + " "
				+ this.port);

		Email mailOne = getTestEmail();

		// Run it
		if (isCancelling()) return null;

		// Save the error message
		// If this is null, if means we sent it successfully.
		this.errorMessage = EmailSender.sendEmailReturnStatus(mailOne);

		// The following code is for if the user selects SSL but the port is going to TLS
		if (ssl && this.errorMessage != null) {
			// Possibly because it's TLS instead of. Try TLS even if SSL has failed.
			Email mailTwo = getTestEmail();
			mailTwo.setSSL(false);
			mailTwo.setTLS(true);

			// Record if we succeeded
			this.errorMessage = EmailSender.sendEmailReturnStatus(mailTwo);
			if (this.errorMessage == null)
				tls = true;
		}

		// Ensure that the task returns no error message if being cancelled, for whatever reason
		if (isCancelling()) this.errorMessage = null;

		// Pass back the error message
		return this.errorMessage;
	}

	private Email getTestEmail() throws EmailException {
		Email email = new SimpleEmail();
		email.setHostName(this.host);
		// Authentication is set only when a login is given, so servers without auth get no
		// credentials.
		if (login != null && login.length() > 0)
			email.setAuthentication(this.login, this.password);
		email.setSSL(this.ssl);
		if (ssl)
			email.setSslSmtpPort(String.valueOf(this.port));
		email.setSmtpPort(this.port);
		// Connection and read timeouts of 10000 ms cap how long each attempt can block.
		email.setSocketTimeout(10000);
		email.setSocketConnectionTimeout(10000);

		// Use the "from" address as the target address
		email.addTo(this.fromEmail);

		// Set the "from" address to the same.
		email.setFrom(this.fromEmail, TEST_FROM_NAME);

		// Set the subject
		email.setSubject("Ignore Me - Test Email");
		email.setMsg("This email is a test email sent by ReadyShipper to verify email sending capabilities.");

		email.setDebug(true);

		return email;
	}

	@Override
	public boolean isCancelAllowed() {
		return true;
	}

	@Override
	public void cancel() {
		super.cancel();
		acknowledgeCancel();
	}

	public boolean isTLS() {
		return tls;
	}
}
