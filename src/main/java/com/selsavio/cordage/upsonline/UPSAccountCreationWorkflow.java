package com.selsavio.cordage.upsonline;

import com.selsavio.cordage.base.Task;
import com.selsavio.cordage.upsonline.ws.registration.RegistrationService;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.security.SecureRandom;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Adds a UPS account in steps, one run of the task each: the first run fetches the license the
 * user has to accept; the run after acceptance gets the access license, registers a UPS user for
 * the shipper number and adds the account to the module.
 */
public class UPSAccountCreationWorkflow extends Task {

	/**
	 * Holds 32 characters with no l, o, 0 or 1, so each drawn character carries 5 bits: a
	 * 12-character user id has 60 bits and a 10-character password has 50.
	 */
	private static final String USER_ID_CHARACTERS = "abcdefghijkmnpqrstuvwxyz23456789";

	@NotNull
	private final UPSOnlineShipModule module;
	@NotNull
	private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

	/** The address the account is registered with; filled in before the task runs. */
	@NotNull
	public final UPSAccount.UPSAccountAddress address = new UPSAccount.UPSAccountAddress();
	/** The shipper number. */
	@Nullable
	public String accountNumber;
	/** A recent invoice, to verify the account for negotiated rates; null when not given. */
	@Nullable
	public UPSAccount.InvoiceData invoiceData;
	public boolean isTestEnvironment;
	/** The license text of the last run; the user has to accept it before the next run. */
	@Nullable
	public String licenseAgreementText;
	/** The access license number UPS gave after the license was accepted. */
	@Nullable
	public String licenseNumber;
	/** The account added when the workflow is done. */
	@Nullable
	public UPSAccount createdAccount;

	public UPSAccountCreationWorkflow(@NotNull UPSOnlineShipModule module) {
		this.module = module;
		setName("Add UPS Account");
	}

	/**
	 * Listens to the task's properties; "workTask" changes as the task goes from step to step.
	 */
	public void addPropertyChangeListener(@NotNull String propertyName, @NotNull PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
	}

	@Override
	public void setWorkTask(@Nullable String workTask) {
		// Read before the super call, so listeners get the previous value; PropertyChangeSupport
		// sends nothing when the old and new texts are equal and non-null.
		String old = getWorkTask();
		super.setWorkTask(workTask);
		propertyChangeSupport.firePropertyChange("workTask", old, workTask);
	}

	@Override
	public Object call() throws Exception {
		// Cleared first, so a run that throws or stops after the license step never leaves the
		// account of an earlier run.
		createdAccount = null;
		if (accountNumber == null || accountNumber.trim().isEmpty())
			throw new UPSException("Please enter your UPS account number.", (String) null);
		RegistrationService service = new RegistrationService(isTestEnvironment);
		String countryCode = UPSAccount.countryCode(address);

		// The first run only fetches the text and returns null; the caller shows it, and the next
		// run goes on. A new text also drops any earlier access license, so it has to be accepted
		// again.
		if (licenseAgreementText == null) {
			setWorkTask("Getting UPS license...");
			licenseAgreementText = service.getLicenseAgreementText(countryCode);
			licenseNumber = null;
			return null;
		}

		// Kept across runs, so a run repeated after a failed registration doesn't request the
		// access license again.
		if (licenseNumber == null) {
			setWorkTask("Accepting UPS license...");
			licenseNumber = service.getAccessLicenseNumber(licenseAgreementText, address, countryCode);
		}

		setWorkTask("Registering UPS account...");
		// A new user id and password are drawn on every run; those of a failed registration are
		// dropped.
		String userId = randomText(12);
		String password = randomText(10);
		RegistrationService.RegisterResult registration = service.register(licenseNumber, userId, password, address,
				countryCode, accountNumber.trim(), invoiceData);
		if (!registration.registered)
			throw new UPSException(registration.message, (String) null);

		UPSAccount account = module.createEmptyAccount();
		account.setAccountNumber(accountNumber.trim());
		account.setUsername(userId);
		account.setPassword(password);
		account.setAccessLicenseNumber(licenseNumber);
		account.setAddress(address);
		account.setTestEnvironment(isTestEnvironment);
		account.setAuthenticated(registration.authenticated);
		createdAccount = account;
		setWorkTask(registration.message);
		result = account;
		return result;
	}

	/** @return random letters and digits for a UPS user id or password */
	@NotNull
	private static String randomText(int length) {
		SecureRandom random = new SecureRandom();
		StringBuilder text = new StringBuilder(length);
		for (int i = 0; i < length; i++)
			text.append(USER_ID_CHARACTERS.charAt(random.nextInt(USER_ID_CHARACTERS.length())));
		return text.toString();
	}
}
