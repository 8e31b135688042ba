/*
 * Background worker that ships queued orders one at a time. addOrder puts order ids into a static
 * queue shared by every instance. run takes each id, looks the order up in OrderBuffer and locks
 * it. It then ships or voids the order with ApcShipper and ShipHandler, unlocks it and reports
 * completion. shutdown sets the stop flag and interrupts the blocking take so the loop can end.
 */
package com.selsavio.plugins.modules.apc;

import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.util.MemoryEfficientLinkedBlockingQueue;
import com.selsavio.data.OrderBuffer;
import com.selsavio.shipping.ShipHandler;
import com.selsavio.ui.messageconsole.MessageConsole;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ApcUpdateThread extends Thread {

  private static Logger log = Logger.getLogger(ApcUpdateThread.class);
  private static Logger trace = Logger.getLogger("trace");

  private final ApcShipModule module;
  @NotNull
  private final OrderBuffer buffer;

  private boolean stop = false;

  private static MemoryEfficientLinkedBlockingQueue<Long> apcQueue = new MemoryEfficientLinkedBlockingQueue<Long>();

  public ApcUpdateThread(ApcShipModule module) {
    this.module = module;
    buffer = OrderBuffer.getInstance();
  }

  @Override
  public void run() {
    Thread.currentThread().setName(this.getClass().getSimpleName());

    trace.info("APC Update Thread started...");
    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

    long id;
    Order o;

    while (!stop) {
      // -1 marks that no id was taken, so an interrupt that is not a shutdown just loops back to
      // take.
      id = -1L;
      try {
        id = apcQueue.take();
      } catch (InterruptedException ignored) {
        if (stop) {
          return;
        }
      }
      if (id == -1L) {
        continue;
      }

      o = buffer.getOrderByPK(id);
      if (o == null) {
        log.warn("Order " + id + " is no longer in the buffer");
        continue;
      }

      // Report this activity: transaction has started.
      module.getShippingModuleUIProvider().reportShippingActivity(o);

      buffer.getAndLockOrder(o);

      try {

        // A continue inside the try still runs the finally block, so skipped orders are also
        // unlocked and reported done.
        if (o.hasShipped() || !o.hasToShip()) {
          continue;
        }

        ApcShipper shipper = new ApcShipper();

        if (shipper.ship(module, o)) {
          ShipHandler.processShippedOrder(o, module.isTestMode());
        } else {
          ShipHandler.voidOrder(o);
        }
      } catch (Exception e) {
        log.error(e, e);
        MessageConsole.addLineToHeader("Shipping Warnings", "APC Postal Logistics Process Error", o + " could not be shipped (" + e.getMessage() + ")");
        ShipHandler.voidOrder(o);
      } finally {
        buffer.releaseOrderLock(o);
        // Report back that this activity has finished
        module.getShippingModuleUIProvider().reportShippingDone(o.getTrueIdLong());


      }
    }
  }

  public static void clear() {
    apcQueue.clear();
  }

  public static void addOrder(long id) {
    apcQueue.add(id);
  }

  public void shutdown() {
    stop = true;
    interrupt();
  }
}
