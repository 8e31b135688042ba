package com.selsavio.cordage.model;

import com.selsavio.cordage.util.dbtypes.DBMoney;

/**
 * Records usage statistics.
 */
public interface StatisticsPeerInterface {
	/**
	 * Counts a label created by the node with the carrier, service and cost.
	 */
	void doLogLabelCreation(String nodeId, String shipVia, String shipType, DBMoney shipCost);
}
