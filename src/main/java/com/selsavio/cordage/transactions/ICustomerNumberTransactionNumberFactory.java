package com.selsavio.cordage.transactions;

/**
 * Hands out the tracking numbers made from the program's customer number.
 */
public interface ICustomerNumberTransactionNumberFactory
{
	/**
	 * Throws NoTrackingNumberException when no number can be handed out.
	 */
	long getUniqueTrackingNumber() throws NoTrackingNumberException;
}
