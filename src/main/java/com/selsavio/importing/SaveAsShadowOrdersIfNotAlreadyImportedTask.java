/*
 * Shadow order save that skips orders already present in the default namespace and does not
 * overwrite shadow orders marked archived. It also counts orders whose id was not yet in the
 * shadow namespace, so hasZeroOrdersImported can report a run that brought in nothing new.
 */
package com.selsavio.importing;

import com.selsavio.cordage.orders.Order;
import com.selsavio.data.OrderBuffer;
import com.selsavio.orders.SearchSet;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class SaveAsShadowOrdersIfNotAlreadyImportedTask extends SaveAsShadowOrdersTask {

	private static final Logger trace = Logger.getLogger("trace");
	
	private int newShadowOrders;
	/** Set once the task is started */
	private boolean started = false;

	public SaveAsShadowOrdersIfNotAlreadyImportedTask(Importer pluginId) {
		super(pluginId);
	}

	@Override
	protected void processOne(@NotNull Order order) {
		tagOrderAsShadowForThisModule(order);

		// The order is tagged first so that its source and store id are filled before the default
		// namespace lookup uses them.
		if (isSuchOrderExistsInDefaultNamespace(order)) {
			trace.debug(order + " exists in default namespace, it was already imported");
		} else {
			saveAndCount(order);
		}
	}
	
	@Override
	public Object call() throws Exception {
		started = true;
		return super.call();
	}
	
	private boolean isSuchOrderExistsInDefaultNamespace(Order order) {
		// Matches on id and source among all orders, and on store id only when the order has one,
		// so an order without a store id matches regardless of store.
		SearchSet searchSet = OrderBuffer.SEARCH_SET_ALL_ORDERS.copy();
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(order.getId());
		params.add(order.getSource().toString());
		searchSet.addHorizontalAndSet("(id = ?) AND (source = ?)", params);
		if (!order.getStoreId().isEmpty())
			searchSet.addHorizontalAndSet("(store_id = ?)", Arrays.<Object>asList(order.getStoreId().toString()));

		long[] idsInDefaultNamespace = ob.getOrderIds(searchSet);
		return idsInDefaultNamespace.length > 0;
	}
	
	private void saveAndCount(Order order) {
		countIfANewOrder(order);

		// Do not overwrite an order already marked as imported
		boolean overwrite = ! isOldOrderMarkedAsImported(order.getId());
		
		save(order, overwrite);
	}

	/**
	 * Returns true only if the single shadow order with such id
	 * is marked as already imported. "Already imported"
	 * is identified by archived flag. 
	 */
	private boolean isOldOrderMarkedAsImported(String id) {
		// Searches all namespaces but keeps only this importer's shadow namespace. Exactly one
		// match is required, so zero or several matches count as not imported and allow an
		// overwrite.
		SearchSet searchSet = OrderBuffer.SEARCH_SET_ALL_ORDERS_IN_ALL_NAMESPACES.copy();
		
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(importer.getShadowOrdersNamespace());
		params.add(id);

		searchSet.addHorizontalAndSet("((namespace = ?) AND (id = ?))", params);

		long[] foundOrders = ob.getOrderIds(searchSet);
		if (foundOrders.length == 1) {
			Order foundOrder = ob.getOrderByPK(foundOrders[0]);
			return foundOrder.isArchived();
		}
		
		return false;
	}

	/**
	 * Runs before the save, so an id that already existed in the shadow namespace is not counted
	 * even when the save replaces it.
	 */
	private void countIfANewOrder(Order order) {
		if (!ob.orderExistsWithIdInNamespace(importer.getShadowOrdersNamespace(), order.getId())) {
			newShadowOrders++;
		}
	}

	/**
	 * started is false until call() runs, so a task that never ran is not reported as having
	 * imported zero orders.
	 */
	public boolean hasZeroOrdersImported() {
		return started && newShadowOrders == 0;
	}

	protected void setStarted(boolean started) {
		this.started = started;
	}
}
