/*
 * Turns a ShopSite orders XML string into Order objects as a progress-reporting Task. The caller
 * sets xml, runs call, then reads getOrders. totalWork comes from the parser's order count, and
 * workDone rises by one for each order built.
 */
package com.selsavio.plugins.modules.shopsite.ws;

import com.selsavio.cordage.base.Task;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.util.dbtypes.DBLong;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

public class ParseOrdersTask extends Task {
	@Nullable public String xml;
	@NotNull
	private List<Order> orders = new ArrayList<Order>();

	public Object call() throws Exception {
		// A null xml fails at once, before any parsing happens.
		if (xml == null) throw new AssertionError("xml is missing, but must be specified for parse orders task");

		ShopSiteParser parser = new ShopSiteParser();
		parser.parseToDocument(xml);
		totalWork = parser.totalOrdersToParse();

		NodeIterator iter = parser.orderNodesIterator();

		Node orderNode;
		while ((orderNode = iter.nextNode()) != null) {
			Order o = parser.node2Order(orderNode);
			// Each order is stamped with the time at which it was parsed.
			o.setImportTime(DBLong.of(new Date()));
			orders.add(o);

			workDone++;
		}

		// The parsed orders are returned through getOrders, not through this return value.
		return null;
	}

	@NotNull
	public String getWorkTask() {
		return "Parsing orders...";
	}

	@NotNull
	public List<Order> getOrders() {
		return orders;
	}
}
