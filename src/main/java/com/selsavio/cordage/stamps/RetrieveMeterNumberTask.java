package com.selsavio.cordage.stamps;

import com.selsavio.cordage.base.BackgroundTask;

import org.jetbrains.annotations.NotNull;

/**
 * Fetches an account's meter number and postage balance in the background. It doesn't throw: a
 * failure is the task's result and puts the account in the error state.
 */
public class RetrieveMeterNumberTask extends BackgroundTask {
	@NotNull
	private final StampsAccount account;

	public RetrieveMeterNumberTask(@NotNull StampsAccount account) {
		super("Retrieving Meter Number");
		this.account = account;
	}

	/**
	 * @return the meter number, or the exception the fetch failed with
	 */
	@Override
	public Object call() {
		// A successful fetch puts the account back to available through setAccountInfo.
		account.setUpdating();
		try {
			account.getShipModule().getPostageBalance(account);
			result = account.getMeterNumber();
		} catch (Exception e) {
			account.setError(e.getMessage());
			result = e;
		}
		return result;
	}
}
