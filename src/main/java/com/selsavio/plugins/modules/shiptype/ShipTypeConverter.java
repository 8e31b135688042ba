package com.selsavio.plugins.modules.shiptype;

import com.selsavio.cordage.model.Container;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.plugins.automation.AutomationTrigger;
import com.selsavio.cordage.plugins.automation.OrderAction;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.data.OrderBuffer;
import com.selsavio.model.ContainerBuffer;
import com.selsavio.orders.ISearchSet;
import com.selsavio.ui.messageconsole.MessageConsole;
import com.selsavio.util.gui.task.TaskProgressDialog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This module converts ship types based on the value's of a specified field
 * and the value of the strings described by the user.
 * <p/>
 * It does not understand anything about the actual ship types, they have to already
 * be loaded in.
 *
 */
public class ShipTypeConverter extends OrderAction {

  /**
   * The matcher decides the target ship type; this action only applies it to orders.
   */
  private final ShipTypeMatcher shipTypeMatcher;

  public ShipTypeConverter(ShipTypeMatcher matcher) {
    shipTypeMatcher = matcher;
  }

  long[] orders;

  public String getName() {
    return "Ship Type Converter";
  }

  @NotNull
  public String getWorkTask() {
    return "Converting Shipping Types";
  }

  /**
   * Convert the ship type of the order.
   * Orders that are set to ship or have already shipped can't be converted.
   *
   * @return true if conversion succeeded.
   */
  private boolean shipTypeConvert(@NotNull Order order) {
    // Orders already set to ship or already shipped are left unchanged and reported to the message
    // console.
    if (order.hasToShip()) {
      MessageConsole.addLineToHeader("Other Messages", "ShipType Converter", "Cannot change ship type of " + order + " because the order is already set to ship.");
      return false;
    }

    if (order.hasShipped()) {
      MessageConsole.addLineToHeader("Other Messages", "ShipType Converter", "Cannot change ship type of " + order + " because the order has already shipped.");
      return false;
    }

    // A null match leaves the order unchanged but still counts as success.
    ShipType match = shipTypeMatcher.getMatchForOrder(order);
    if (match != null) {
      order.setShipVia(DBString.of(match.getShipVia()));
      order.setShipType(DBString.of(match.getShipType()));
      for (OrderBox orderBox : order.getBoxes()) {
        String packageType = match.getPackageType();
        // "<Select>" is the unset marker: it clears the package type instead of storing that
        // literal text.
        if (packageType!= null && packageType.equalsIgnoreCase("<Select>")) {
          orderBox.setPackageType(DBString.UNSET);
        } else {
          orderBox.setPackageType(DBString.of(packageType));
        }
        String packaging = match.getPackaging();
        // Packaging "<Select>" or a name with no matching container leaves the box's container
        // unchanged.
        if (!packaging.equalsIgnoreCase("<Select>")) {
          Container container = ContainerBuffer.getInstance().getContainerByName(packaging);
          if (container != null) {
            orderBox.setContainerID(container.getPk());
          }
        }
      }
    }
    return true;
  }

  /**
   * Perform conversion on all orders we need to run on.
   */
  @Override
  public boolean perform() {
    // Resets progress so repeated runs report from zero; totalWork is set in setOrders.
    workDone = 0;
    final OrderBuffer ob = OrderBuffer.getInstance();
    for (long orderPK : orders) {
      // A PK with no order gives null, which performNow accepts as done.
      Order order = ob.getOrderByPK(orderPK);
      performNow(order);
      workDone++;
    }
    return true;
  }

  /**
   * Convert this one order immediately.  The passed order should not be locked.
   *
   * @param order - the order to convert

   * @return true if we did the work or if the order was null.
   */
  public boolean performNow(@Nullable Order order) {
    final OrderBuffer ob = OrderBuffer.getInstance();
    if (order == null) {
      return true;
    }

    // Converts the locked copy returned by the buffer, and always releases the lock, even if
    // conversion throws.
    order = ob.getAndLockOrder(order);

    try {
      return shipTypeConvert(order);
    } finally {
      ob.releaseOrderLock(order);
    }
  }

  public void perform(@NotNull long[] ids) {
    setOrders(ids);
    TaskProgressDialog.execute(asBackgroundTask(), false);
  }

  public long[] getOrders() {
    return orders;
  }

  /**
   * orders must be set before perform(); a null array fails on length here.
   */
  public void setOrders(@NotNull long[] value) {
    totalWork = value.length;
    orders = value;
  }

  @Override
  public boolean canPerform() {
    return true;
  }

  @NotNull
  @Override
  public ISearchSet getCanPerformSearchSet() {
     return OrderBuffer.SEARCH_SET_NOT_SHIPPED;
  }

  @Override
  public void trigger(AutomationTrigger triggerPoint, @NotNull long[] osPKs) {
    // Only order import triggers conversion; other trigger points are ignored.
    if (triggerPoint == AutomationTrigger.ON_ORDER_IMPORT) {
      setOrders(osPKs);
      perform();
    }
  }


  public long getActionPriority() {
    return 1024L;
  }
}
