/*
 * Shows insurance rates per carrier in a table with five fixed columns: the carrier name, then
 * domestic and international rates, each with and without tracking. Callers pass a list of
 * CarrierRates to showItems, which clears the table and turns each entry into one row through
 * RateTableUtil.toTableItem.
 */
package com.selsavio.shipsurance.ui;

import com.selsavio.cordage.shipsurance.rates.CarrierRates;
import com.selsavio.util.gui.RateTableUtil;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.jetbrains.annotations.NotNull;

public class RatesTable extends Table{

	/**
	 * Every column gets this width, so the five columns span 5 × 78 = 390 pixels before borders.
	 */
	private static final int COLUMN_WIDTH = 78;

	public RatesTable(Composite parent, int style) {
        super(parent, style);
        getVerticalBar().setVisible(true);
        getHorizontalBar().setVisible(false);
        setLinesVisible(true);
        setHeaderVisible(true);
        
        TableColumn carrierName = new TableColumn (this, SWT.NONE);
        carrierName.setWidth(COLUMN_WIDTH);
        carrierName.setText ("Carrier");

        TableColumn domesticTracking = new TableColumn (this, SWT.NONE);
        domesticTracking.setWidth(COLUMN_WIDTH);
        domesticTracking.setText ("Domestic");

        TableColumn domesticNoTracking = new TableColumn (this, SWT.NONE);
        domesticNoTracking.setWidth(COLUMN_WIDTH);
        domesticNoTracking.setText ("Dom. no tracking");

        TableColumn internationalTracking = new TableColumn (this, SWT.NONE);
        internationalTracking.setWidth(COLUMN_WIDTH);
        internationalTracking.setText ("International");

        TableColumn internationalNoTracking = new TableColumn (this, SWT.NONE);
        internationalNoTracking.setWidth(COLUMN_WIDTH);
        internationalNoTracking.setText ("Intl. no tracking");

	}

    /**
     * The inherited check rejects subclasses made outside SWT, and this empty override lets
     * RatesTable extend Table.
     */
    protected void checkSubclass () {
    }

    public void addItem(@NotNull CarrierRates carrierRates) {
        RateTableUtil.toTableItem(this, carrierRates);
    }


    public synchronized void showItems(List<CarrierRates> items) {
        // Calling removeAll on a disposed table would fail, so a late call simply returns.
        if (isDisposed()) return;
        removeAll();
        for (CarrierRates carrierRates : items) {
            addItem(carrierRates);
        }
    }
}
