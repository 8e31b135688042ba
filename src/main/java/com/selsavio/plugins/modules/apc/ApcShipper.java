/*
 * Ships an order by giving each of its boxes a new tracking number built from the module's account
 * number and the order's APC service code.
 */
package com.selsavio.plugins.modules.apc;

import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.plugins.IncompleteDataException;
import com.selsavio.cordage.transactions.NoTrackingNumberException;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.dbtypes.DBString;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ApcShipper {

  private static Logger log = Logger.getLogger(ApcShipper.class);

  public boolean ship(@NotNull ApcShipModule module, @NotNull Order o) throws IncompleteDataException, NoTrackingNumberException {
    String accountNumber = CoreUtil.alphaNumeritate(module.getAccountNumber());
    for (int i=0; i<o.getBoxes().length; i++) {
      OrderBox box = o.getBox(i);

      // Each box gets its own number from the shared manager instance. If that call throws, the
      // loop stops, and the earlier boxes keep their numbers.
      String  trackingNumber = ApcTrackingManager.getInstance().getUniqueInternationalTrackingNumber(accountNumber, new ApcOrder(o).getShipType().getCode());
      // todo: get tracking number from module!
      box.setTrackingNumber(DBString.of(trackingNumber));
    }

    // Returns true whenever no exception was thrown, so ApcUpdateThread takes the shipped path.
    return true;
  }
}
