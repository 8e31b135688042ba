package org.datacontract.schemas._2004._07.ExpressOne_Services;

/**
 * Web-service type of the Express1 customer service: the account and pass phrase of a new
 * customer.
 */
public class CustomerCredentials {

	private String accountID;
	private String passPhrase;

	public CustomerCredentials(String accountID, String passPhrase) {
		this.accountID = accountID;
		this.passPhrase = passPhrase;
	}

	public String getAccountID() {
		return accountID;
	}

	public String getPassPhrase() {
		return passPhrase;
	}
}
