/*
 * A Swing table-model UPDATE event spanning every row and column, with a flag telling listeners
 * whether only the rows' appearance changed rather than their data.
 */
package com.selsavio.util.gui;

import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

public class OrdersTableModelEvent extends TableModelEvent {
  private final boolean onlyAppearanceChange;

  public OrdersTableModelEvent(TableModel source, boolean onlyAppearanceChange) {
    // Rows 0 to Integer.MAX_VALUE with ALL_COLUMNS marks the whole table as updated.
    super(source, 0, Integer.MAX_VALUE, ALL_COLUMNS, TableModelEvent.UPDATE);
    this.onlyAppearanceChange = onlyAppearanceChange;
  }

  public boolean isOnlyAppearanceChange() {
    return onlyAppearanceChange;
  }
  
  public static OrdersTableModelEvent newAllRowsOnlyAppearanceChange(TableModel source) {
    return new OrdersTableModelEvent(source, true);
  }

}
