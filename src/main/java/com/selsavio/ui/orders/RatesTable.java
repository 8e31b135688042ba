/*
 * Shows shipping rates in a six-column SWT table, one row per rate. Each row keeps its Rate as
 * item data, so getSelectedRate reads it back from the selection. showRates rebuilds all rows each
 * time and selects the row whose ship type equals the one given.
 */
package com.selsavio.ui.orders;

import com.selsavio.cordage.orders.Rate;
import com.selsavio.cordage.orders.RatesInfo;
import com.selsavio.cordage.orders.ShipType;
import com.selsavio.util.gui.SwtTable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.jetbrains.annotations.Nullable;

public class RatesTable extends SwtTable {

	public RatesTable(Composite parent, int style) {
		// Whole-row selection is always added to the style the caller passes.
		super(parent, SWT.FULL_SELECTION | style);
		this.setLinesVisible(true);
		this.setHeaderVisible(true);
		// Column order here must match the order of the text array built in addRateTableItem.
		TableColumn newColumnTableColumn = new TableColumn(this, SWT.NONE);
		newColumnTableColumn.setWidth(110);
		newColumnTableColumn.setText("Ship Type");

		TableColumn shipTimeColumn = new TableColumn(this, SWT.NONE);
		shipTimeColumn.setWidth(110);
		shipTimeColumn.setText("Delivery");

		TableColumn newColumnTableColumn_1 = new TableColumn(this, SWT.NONE);
		newColumnTableColumn_1.setWidth(70);
		newColumnTableColumn_1.setText("Base Price");

		TableColumn newColumnTableColumn_2 = new TableColumn(this, SWT.NONE);
		newColumnTableColumn_2.setWidth(70);
		newColumnTableColumn_2.setText("Services");

		TableColumn newColumnTableColumn_3 = new TableColumn(this, SWT.NONE);
		newColumnTableColumn_3.setWidth(70);
		newColumnTableColumn_3.setText("Total");
		
		TableColumn newColumnTableColumn_4 = new TableColumn(this, SWT.NONE);
		newColumnTableColumn_4.setWidth(220);
		newColumnTableColumn_4.setText("Comments");
		
	}

	public void addRateTableItem(Rate rate, @Nullable ShipType selected) {
		TableItem item = new TableItem(this, SWT.NONE);
		// Six strings in column order; the comments column falls back to an empty string through
		// toString("").
		item.setText(new String[] { rate.getShipType().getDisplayName()
				.toString(), rate.getShipTime().toString(),
				rate.getBasePrice().toString(),
				rate.getAddedServices().toString(),
				rate.getTotalWithDiscount().toString(),
				rate.getComments().toString("") });
		item.setData(rate);
		
		// setSelection replaces the current selection, so if several rates share the given type,
		// the last one added stays selected.
		if (selected != null && rate.getShipType().equals(selected)) {
			setSelection(item);
		}
	}

	public void showRates(RatesInfo rates, ShipType selected) {
		// Always emptied first; when rates are not available the table stays empty.
		removeAll();
		
		if (rates.isRatesAvailable()) {
			for (Rate rate : rates.getRates()) {
				addRateTableItem(rate, selected);
			}
		}
	}
	
	public Rate getSelectedRate() {
		TableItem[] selection = this.getSelection();
		// Null when nothing is selected; with several selected rows, the first one's Rate is
		// returned.
		if (selection.length == 0) return null;
		
		return (Rate) selection[0].getData();
	}

}
