/*
 * Operations through which an import/export module reaches the host program: order ids for the
 * current selection, for all orders or for all shipped orders, and writing an OrderCollection with
 * limit checking and pagination.
 */
package com.selsavio.importing;

import com.selsavio.cordage.orders.AccessException;
import com.selsavio.db.UnknownDatabase;
import com.selsavio.orders.OrderCollection;
import com.selsavio.orders.OrdersExist;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public interface ImportExportProgramInterface {
	public long[] getSelectedOrders()	throws AccessException;
	@NotNull public long[] getAllOrders()	throws AccessException;
	public long[] getAllShippedOrders()	throws AccessException;
	public void writeCollection(boolean checkLimits, int pagination, OrderCollection collection) throws SQLException, UnknownDatabase, OrdersExist;
}
