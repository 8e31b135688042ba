package com.selsavio.cordage.fedexsmartpost;

import com.selsavio.cordage.util.dbtypes.DBString;

/**
 * Finds the shipped SmartPost orders no manifest has been sent for, and marks orders with the
 * manifest they were sent in.
 */
public abstract class FedExSmartpostOrdersManager {

	/**
	 * Marks the orders as sent in the manifest.
	 */
	public abstract void setManifestIdForOrders(Long[] shippedNotSubmitted, DBString manifestIdNumber);

	/**
	 * @return the ids of the shipped SmartPost orders not sent in a manifest yet
	 */
	public abstract long[] findShippedNotSubmittedSmartPostOrders();
}
