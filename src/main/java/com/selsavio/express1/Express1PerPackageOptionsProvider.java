/*
 * Supplies extra per-package rows for the order inspector. When a box's effective insurance type
 * matches the type name reported by the Express 1 module's insurance, it returns rows for the
 * insurance status and insurance transaction id fields. Otherwise it returns an empty list.
 */
package com.selsavio.express1;

import com.selsavio.cordage.data.PerPackageOptionsProvider;
import com.selsavio.cordage.express1.Express1ShipModule;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.shipsurance.ShipsuranceOrderBox;
import com.selsavio.cordage.util.inspector.OrderInspectorBoxRow;
import com.selsavio.orders.CoreOrderBoxService;

import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class Express1PerPackageOptionsProvider implements PerPackageOptionsProvider {

  private Express1ShipModule express1ShipModule;

  public Express1PerPackageOptionsProvider(@NotNull Express1ShipModule express1ShipModule) {
    this.express1ShipModule = express1ShipModule;
  }

  @Override
  public List<OrderInspectorBoxRow> getPerPackageOptionsFor(OrderBox box) {
    final LinkedList<OrderInspectorBoxRow> inspectors = new LinkedList<>();
    final String insuranceTypeName = express1ShipModule.getExpress1Insurance().getInsuranceType();
    // The match is by string, so the effective type's toString must equal the insurance type name
    // exactly, and getInsuranceType must not return null because it is the receiver of equals.
    if (insuranceTypeName.equals(CoreOrderBoxService.getEffectiveInsuranceType(box).toString())) {
      inspectors.add(OrderInspectorBoxRow.boxRow(ShipsuranceOrderBox.insuranceStatusFieldDescription));
      inspectors.add(OrderInspectorBoxRow.boxRow(ShipsuranceOrderBox.insuranceTransactionIdFieldDescription));
      return inspectors;
    }
    else {
      // Boxes that do not match get a new empty list, never null.
      return inspectors;
    }
  }
}
