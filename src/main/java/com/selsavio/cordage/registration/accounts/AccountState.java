package com.selsavio.cordage.registration.accounts;

/**
 * What is known of an account's remote values (such as its postage balance): not fetched yet,
 * being fetched, fetched, or the last fetch failed.
 */
public enum AccountState {
	/**
	 * The starting state, before any fetch.
	 */
	NOT_AVAILABLE,
	UPDATING,
	AVAILABLE,
	ERROR
}
