package com.selsavio.cordage.plugins;

import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.shipping.CoreShipHandler;
import com.selsavio.cordage.util.MemoryEfficientLinkedBlockingQueue;
import com.selsavio.cordage.util.MessageConsoleProvider;
import com.selsavio.data.OrderBuffer;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The shipping queue of a carrier module: a thread takes the queued orders one at a time, checks
 * them, has the carrier ship their boxes and records them as shipped, or as not shipped when the
 * carrier fails.
 */
public class OrderShipQueue extends ShippingModuleQueueBuilder {
	private static final Logger log = Logger.getLogger(OrderShipQueue.class);
	private static final Logger trace = Logger.getLogger("trace");

	/**
	 * Ships the boxes of one locked order with the carrier.
	 */
	public interface OrderShipper {
		/**
		 * Marks the order with Order.setTestMode when the shipment was made in the carrier's test
		 * mode.
		 *
		 * @return true if the order shipped, false if the carrier held it back
		 */
		boolean ship(@NotNull Order order) throws Exception;
	}

	@NotNull
	private final ShippingModule module;
	@NotNull
	private final OrderShipper shipper;
	@NotNull
	private final MemoryEfficientLinkedBlockingQueue<Long> queue = new MemoryEfficientLinkedBlockingQueue<Long>();
	@Nullable
	private Thread worker;
	/**
	 * Volatile because the worker thread reads it while other threads set it.
	 */
	private volatile boolean stop;
	private int totalWork;
	private int workDone;

	public OrderShipQueue(@NotNull ShippingModule module, @NotNull OrderShipper shipper) {
		this.module = module;
		this.shipper = shipper;
	}

	@Override
	public synchronized void setQueue(long[] ids) {
		totalWork = ids.length;
		workDone = 0;
		// The new list replaces any orders still waiting.
		queue.clear();
		for (long id : ids) {
			queue.add(id);
			workDone++;
		}
		// One worker per queue; a live worker simply takes the new ids.
		if (worker == null || !worker.isAlive()) {
			stop = false;
			worker = new Thread(new Runnable() {
				public void run() {
					work();
				}
			}, module.getShipName() + " Ship Queue");
			// A daemon thread does not keep the program running at exit.
			worker.setDaemon(true);
			worker.setPriority(Thread.MIN_PRIORITY);
			worker.start();
		}
	}

	@Nullable
	@Override
	public Exception getException() {
		return null;
	}

	@Override
	public synchronized int getTotalWork() {
		return totalWork;
	}

	@Override
	public synchronized int getWorkDone() {
		return workDone;
	}

	@Override
	public String getWorkTask() {
		return "Queuing orders for " + module.getShipName() + "...";
	}

	/**
	 * Stops the thread after the order it is shipping.
	 */
	public synchronized void shutdown() {
		// The interrupt wakes a worker waiting in take; the loop then sees stop and ends.
		stop = true;
		if (worker != null)
			worker.interrupt();
		worker = null;
	}

	private void work() {
		trace.info(module.getShipName() + " ship queue started.");
		OrderBuffer buffer = OrderBuffer.getInstance();
		while (!stop) {
			Long id;
			try {
				id = queue.take();
			} catch (InterruptedException e) {
				// An interrupt while waiting only rechecks stop.
				continue;
			}
			Order o = buffer.getOrderByPK(id);
			// Orders no longer in the buffer are skipped.
			if (o == null)
				continue;
			module.getShippingModuleUIProvider().reportShippingActivity(o);
			try {
				ship(buffer, o);
			} catch (RuntimeException e) {
				log.error(e, e);
			} finally {
				// In finally so the UI hears that the order is done even when shipping failed.
				module.getShippingModuleUIProvider().reportShippingDone(o.getTrueIdLong());
			}
		}
	}

	/**
	 * Ships one order while it is locked.
	 */
	private void ship(@NotNull OrderBuffer buffer, @NotNull Order order) {
		Order o = buffer.getAndLockOrder(order);
		// An order that cannot be locked is skipped and not voided.
		if (o == null)
			return;
		try {
			// Checked again under the lock because the order may have shipped or changed while it
			// waited in the queue.
			if (o.hasShipped() || !o.hasToShip())
				return;
			if (!module.verifyAndMakeWarnings(o)) {
				CoreShipHandler.voidOrder(o);
				return;
			}
			// Cleared first so a test-mode mark from an earlier attempt does not carry over; the
			// shipper sets it again.
			o.setTestMode(false);
			if (shipper.ship(o))
				CoreShipHandler.processShippedOrder(o, o.isTestMode());
			else
				CoreShipHandler.voidOrder(o);
		} catch (Exception e) {
			log.error(e, e);
			MessageConsoleProvider.getInstance().getMessageConsole().addMessage("Shipping Warnings",
					module.getShipName() + " Process Error", o + " could not be shipped (" + e.getMessage() + ")");
			// Any failure voids the order and reports it on the message console.
			CoreShipHandler.voidOrder(o);
		} finally {
			// Released on every path once the lock was taken.
			buffer.releaseOrderLock(o);
		}
	}
}
