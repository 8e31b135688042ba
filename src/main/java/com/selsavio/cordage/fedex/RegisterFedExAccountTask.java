package com.selsavio.cordage.fedex;

import com.selsavio.cordage.base.Task;
import com.selsavio.cordage.registration.accounts.AccountAddress;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Registers a FedEx account number for the web services: FedEx gives a web user for the address,
 * then a meter for that user. The account of the task receives the number, the user, the meter
 * and the address.
 */
public class RegisterFedExAccountTask extends Task {
	@NotNull
	private final FedExAccount account;
	@NotNull
	private final AccountAddress address;
	@Nullable
	private String accountNumber;
	private boolean useTestEnvironment;
	private volatile boolean finishedSuccessfully;
	@NotNull
	private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

	/**
	 * Registers a new account; its number and address are set on the task before it runs.
	 */
	public RegisterFedExAccountTask() {
		// The caller must fill in the empty address through getAddress() and set the number before
		// the task runs.
		this(new FedExAccount(FedExShipModule.getInstance()), new AccountAddress());
	}

	/**
	 * Registers an existing account again, with its number and address.
	 */
	public RegisterFedExAccountTask(@NotNull FedExAccount account) {
		// The number and the test flag start from the account, so a new registration keeps its
		// current values unless they are set again.
		this(account, account.getAddress());
		accountNumber = account.getAccountNumber();
		useTestEnvironment = account.isTestEnvironment();
	}

	private RegisterFedExAccountTask(@NotNull FedExAccount account, @NotNull AccountAddress address) {
		setName("Register FedEx Account");
		this.account = account;
		this.address = address;
	}

	/**
	 * Listens to the task's properties; "workTask" changes as the task goes from step to step.
	 */
	public void addPropertyChangeListener(@NotNull String propertyName, @NotNull PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
	}

	@Override
	public void setWorkTask(@Nullable String workTask) {
		String old = getWorkTask();
		super.setWorkTask(workTask);
		// This fires after the superclass holds the new text, so "workTask" listeners see each
		// step as it starts.
		propertyChangeSupport.firePropertyChange("workTask", old, workTask);
	}

	/** @return the address to register; filled in before the task runs */
	@NotNull
	public AccountAddress getAddress() {
		return address;
	}

	public void setAccountNumber(@Nullable String accountNumber) {
		this.accountNumber = accountNumber;
	}

	public void setUseTestEnvironment(boolean useTestEnvironment) {
		this.useTestEnvironment = useTestEnvironment;
	}

	/** @return the account the registration is written to */
	@NotNull
	public FedExAccount getAccount() {
		return account;
	}

	public boolean isFinishedSuccessfully() {
		return finishedSuccessfully;
	}

	@Override
	public Object call() throws Exception {
		// This is reset first, so a rerun that throws does not still report an earlier success.
		finishedSuccessfully = false;
		// A blank or whitespace-only number fails before any web call. Otherwise the number is
		// trimmed, so " 123 " is sent as "123".
		if (accountNumber == null || accountNumber.trim().isEmpty())
			throw new FedExException("Please enter your FedEx account number.");
		String number = accountNumber.trim();
		FedExService service = new FedExService(useTestEnvironment);

		setWorkTask("Registering FedEx web user...");
		// Element 0 is the web user name and element 1 its password, and they are stored on the
		// account in that order.
		String[] credential = service.registerWebUserCredential(number, address);

		setWorkTask("Subscribing to FedEx web services...");
		String meterNumber = service.subscribe(number, credential[0], credential[1], address);

		// The account changes only after both web calls return, so a failure in either leaves it
		// as it was.
		account.setAccountNumber(number);
		account.setUsername(credential[0]);
		account.setPassword(credential[1]);
		account.setMeterNumber(meterNumber);
		account.setTestEnvironment(useTestEnvironment);
		account.getAddress().updateFrom(address);

		setWorkTask("FedEx account registered.");
		finishedSuccessfully = true;
		// The meter number is the task's result.
		result = meterNumber;
		return result;
	}
}
