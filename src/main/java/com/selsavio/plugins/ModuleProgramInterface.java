package com.selsavio.plugins;

import com.selsavio.base.StartupMonitor;
import com.selsavio.cordage.orders.AccessException;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.plugins.CoreModuleProgramInterface;
import com.selsavio.data.OrderBuffer;
import com.selsavio.db.UnknownDatabase;
import com.selsavio.importing.ImportExportProgramInterface;
import com.selsavio.orders.OrderCollection;
import com.selsavio.orders.OrdersExist;
import com.selsavio.ui.orders.OrderSelectionState;
import com.selsavio.ui.orders.OrdersController;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * ModuleProgramInterface provides an interface between a plugin and the host program,
 * ReadyShipper.
 */
public class ModuleProgramInterface extends CoreModuleProgramInterface implements ImportExportProgramInterface {

	/**
	 * Lazily created shared instance; see getInstance.
	 */
	@Nullable
	private static ModuleProgramInterface globalInterface = null;
	
    protected ModuleProgramInterface() {
    	
    }

    /**
     * The PKs for the orders selected in ReadyShipper.
     *
     * @return the PKs for the orders currently selected or highlighted.
     */
    @Override
    @NotNull
    public long[] getSelectedOrders() throws AccessException {
    	// PKs of the orders currently selected in the order list.
    	return OrderSelectionState.getInstance().getSelectedOrderPKs();
	}
    @Override
    @NotNull
    public long[] getAllOrders() throws AccessException {
    	// All order ids known to the order buffer.
    	return OrderBuffer.getInstance().getOrderIds(OrderBuffer.SEARCH_SET_ALL_ORDERS);
    }
    @Override
    @NotNull
    public long[] getAllShippedOrders() throws AccessException {
    	return OrderBuffer.getInstance().getOrderIds(OrderBuffer.SEARCH_SET_SHIPPED);
    }
    public void addStartupEvent(final @NotNull Runnable event) {
    	StartupMonitor.addStartupEvent(event);
    }
    public void removeStartupEvent(Runnable event) {
    	StartupMonitor.removeStartupEvent(event);
    }
    
    /**Writes a collection of orders to the resource (usually the database).
     * @param overwrite Passed on when saving each order; whether existing
     * orders may be overwritten.
     * @param reason The reason for changing orders. Only
     * CHANGE_ORDERS_IMPORTED is supported.
     * @see com.selsavio.plugins.PluginConstants
     */
    @Override
    public void writeCollection(boolean overwrite, int reason, final @NotNull OrderCollection out) throws SQLException, UnknownDatabase, OrdersExist {
    	// Any other reason is refused before anything is saved.
    	if (reason != PluginConstants.CHANGE_ORDERS_IMPORTED)
    		throw new IllegalArgumentException("Only CHANGE_ORDERS_IMPORTED supported.");

    	// Saves one order at a time; if a save throws, the orders already saved stay written.
    	for(Order o : out)
    		OrderBuffer.getInstance().saveOrder(o, overwrite);
    }
    
	/**
	 * Synchronized so concurrent first calls create only one instance; once created, the result is
	 * never null.
	 */
	@Nullable
	public static synchronized ModuleProgramInterface getInstance() {
		if (globalInterface == null) {
			globalInterface = new ModuleProgramInterface();
		}
		return globalInterface;
	}
	
	/**Selects a collection of orders in ReadyShipper's graphical interface
	 * identified by PK.
	 */
	public void selectOrders(final @NotNull long[] selections) {
		// Passes false as the second argument to the controller's selection call.
		OrdersController.getInstance().setSelectedOrders(selections, false);
	}

	/**
	 * Indicates that orders are changing because of an import.
	 */
	public static final int CHANGE_ORDERS_IMPORTED = 3;

}
