package com.selsavio.cordage.shipping;

import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.data.CoreOrderBuffer;
import com.selsavio.cordage.data.OrderBufferProvider;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.plugins.CorePluginManager;
import com.selsavio.cordage.plugins.ShippingModule;
import com.selsavio.cordage.plugins.ShippingModuleGeneralImpossibilityException;
import com.selsavio.cordage.printing.JasperForm;
import com.selsavio.cordage.printing.PrintSpool;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.orders.CoreOrderService;

import java.util.LinkedHashSet;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Ships orders: finds the shipping module of an order, marks orders to ship and hands them to the
 * program's ship queue, and records orders as shipped or voided. The program's instance, which keeps
 * the ship queue, is held by ShipHandlerProvider.
 */
public abstract class CoreShipHandler {
	private static final Logger trace = Logger.getLogger("trace");

	/**
	 * Adds an order to the ship queue, from which it is handed to its shipping module.
	 * @param orderid the true id of the order
	 */
	public abstract void enqueue(long orderid);

	/**
	 * @param orderid the true id of an order
	 * @return true if the order is in the ship queue
	 */
	public abstract boolean isInQueue(long orderid);

	/**
	 * @return the ship vias of every loaded shipping module, each once, in module order
	 */
	@NotNull
	public static String[] getAvailableShipSystems() {
		// A LinkedHashSet keeps the first-seen order and drops repeats by exact match, so vias
		// that differ only in case are both listed.
		LinkedHashSet<String> shipVias = new LinkedHashSet<String>();
		for (ShippingModule sm : CorePluginManager.getShippingModules()) {
			for (String shipVia : sm.getShipVias()) {
				shipVias.add(shipVia);
			}
		}
		return shipVias.toArray(new String[shipVias.size()]);
	}

	/**
	 * @param shipVia a ship via
	 * @return the first loaded shipping module that handles the ship via (compared without regard to
	 *      case), or the unknown shipping module if none does
	 */
	@NotNull
	public static ShippingModule getPrimaryShippingModuleFor(@NotNull DBString shipVia) {
		// An unset ship via is compared as an empty string.
		String name = shipVia.toString("");
		// Modules are searched in load order, so when two modules claim the same via, the earlier
		// one wins.
		for (ShippingModule sm : CorePluginManager.getShippingModules()) {
			for (String handled : sm.getShipVias()) {
				if (handled.equalsIgnoreCase(name)) {
					return sm;
				}
			}
		}
		return UnknownShippingModule.getInstance();
	}

	/**
	 * @param o an order
	 * @return the shipping module of the order's effective ship via, or the unknown shipping module
	 */
	@NotNull
	public static ShippingModule getShippingModuleForOrder(@NotNull Order o) {
		return getPrimaryShippingModuleFor(CoreOrderService.getEffectiveShipVia(o));
	}

	/**
	 * Marks an order to ship and puts it in the ship queue.
	 * @param trueid the true id of the order
	 * @param block true to wait for the order's lock, false to give up if another thread holds it
	 * @return false if block is false and the order is locked by another thread
	 */
	public static boolean setToShip(long trueid, boolean block) {
		CoreOrderBuffer buffer = OrderBufferProvider.getInstance().getOrderBuffer();
		Order o;
		if (block) {
			// This may wait on the lock; the non-blocking path below only tries once.
			o = buffer.getAndLockOrderByPk(trueid);
		} else {
			o = buffer.getOrderByPK(trueid);
			if (o != null && !buffer.tryGetOrderLock(o)) {
				return false;
			}
		}
		// An order that no longer exists counts as done.
		if (o == null) {
			return true;
		}
		// The lock is released even if setToShip throws, and before enqueue, so the queue never
		// runs while this thread still holds the order.
		try {
			CoreOrderService.setToShip(o, true, false);
		} finally {
			buffer.releaseOrderLock(o);
		}
		trace.info("Set " + o + " to ship.");
		// Enqueue uses the true id, not the Order object, so whatever takes it from the queue
		// looks the order up again.
		ShipHandlerProvider.getInstance().getShipHandler().enqueue(trueid);
		return true;
	}

	/**
	 * Checks that an order can be printed on a form.
	 * @param o the order
	 * @param form the form it is printed on
	 * @throws ShippingModuleGeneralImpossibilityException if the order's ship via belongs to no
	 *      loaded shipping module, so no label can be made for it
	 */
	public static void prepareToPrint(@NotNull Order o, @Nullable JasperForm form) throws ShippingModuleGeneralImpossibilityException {
		ShippingModule sm = getShippingModuleForOrder(o);
		// Only UnknownShippingModule answers true here, and it is returned only when no loaded
		// module handles the via.
		if (sm.isUnknown()) {
			trace.info(o + " has an unknown ship via and can't be printed.");
			throw new ShippingModuleGeneralImpossibilityException();
		}
	}

	/**
	 * Records a locked order as shipped now: it is marked shipped with the current ship time and is no
	 * longer to ship. Observers of OrderDidShipNotification are told with the order's true id, and
	 * the order is queued for printing unless printing automatically is turned off.
	 * @param o the locked order
	 * @param testMode true if the shipment was made in the carrier's test mode
	 */
	public static void processShippedOrder(@NotNull Order o, boolean testMode) {
		o.setTestMode(testMode);
		o.setShipped(true);
		// Ship time is in whole seconds; integer division drops the remainder, e.g. 1,234,567 ms
		// gives 1,234.
		o.setShipTime(DBLong.of(System.currentTimeMillis() / 1000));
		CoreOrderService.setToShip(o, false, false);
		trace.info(o + " shipped" + (testMode ? " in test mode." : "."));
		// Observers are told before the order is put in the print spool.
		NotificationCenter.defaultCenter().postNotification("OrderDidShipNotification", o.getTrueIdLong());
		if (!Preferences.getInstance().noAutoPrint()) {
			PrintSpool.addOrder(o.getTrueIdLong());
		}
	}

	/**
	 * Records a locked order as not shipped: the tracking numbers of a shipped order are marked
	 * voided, and the shipped mark, the ship time and the to ship mark are cleared.
	 * @param o the locked order
	 */
	public static void voidOrder(@NotNull Order o) {
		// This is checked before the shipped mark is cleared below; the other way round, tracking
		// numbers would never be voided.
		if (o.hasShipped()) {
			CoreOrderService.markTrackingNumbersAsVoided(o, false);
		}
		o.setShipped(false);
		// An empty DBLong clears the ship time rather than setting it to zero.
		o.setShipTime(DBLong.of());
		CoreOrderService.setToShip(o, false, false);
		trace.info(o + " voided.");
	}
}
