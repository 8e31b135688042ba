package com.selsavio.db;

/**
 * Thrown when the database version does not match the one an update requires,
 * or when an update was attempted but failed.
 */
public class UnknownDatabase extends Exception {

	/**
	 * Thrown when the database version does not match what an update needs.
	 */
	public UnknownDatabase(String message) {
		super(message);
	}
}
