/*
 * Turns one carrier's rates into a new row of an SWT table: the carrier name followed by four rate
 * amounts as text.
 */
package com.selsavio.util.gui;

import com.selsavio.cordage.shipsurance.rates.CarrierRates;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.jetbrains.annotations.NotNull;

public class RateTableUtil {

  public static TableItem toTableItem(@NotNull Table table, @NotNull CarrierRates crates) {
    TableItem item = new TableItem(table, SWT.NONE);
    // Cell order must match the table's columns: name, domestic with tracking, domestic without,
    // international with tracking, international without.
    item.setText(new String[] {
        crates.getCarrierName(),
        crates.getDomesticTrackingRate().getAmountString(),
        crates.getDomesticNoTrackingRate().getAmountString(),
        crates.getInternationalTrackingRate().getAmountString(),
        crates.getInternationalNoTrackingRate().getAmountString()
    });
    return item;
  }
}
