/*
 * An auto-import configuration backed by an Importer. Every period and time setter writes through
 * to the importer before updating and notifying the base class, and the getters read back from the
 * importer. The stored period is loaded on construction, and tasks import new orders since the
 * last imported order's time.
 */
package com.selsavio.autoimport;

import com.selsavio.cordage.base.Task;
import com.selsavio.importing.Importer;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

public class ImporterAutoImportConfiguration extends AutoImportConfiguration {
	protected Importer importer;
	
	public ImporterAutoImportConfiguration(Importer importer) {
		this.importer = importer;
		// The importer must be assigned before load, because the overridden setPeriod writes to
		// it.
		load();
	}

	private void load() {
		Period loadedPeriod = importer.getAutoImportPeriod();
		// An importer with no stored period starts as OFF.
		if (loadedPeriod == null) loadedPeriod = Period.OFF;
		
		setPeriod(loadedPeriod);
	}

	@NotNull public Task createAutoImportTask() throws Exception {
		// The last imported order's time becomes the starting point for this run. It is null
		// before any order has been recorded.
		return new ImporterAutoImportTask(importer, getLastImportedOrderTime());
	}
		
	/**
	 * Also persists periods set by handleException, such as the 15-minute retry or OFF.
	 */
	public void setPeriod(Period period) {
		importer.setAutoImportPeriod(period);
		super.setPeriod(period);
	}
	
	@Override
	public Period[] getAutoImportPeriods() {
		return importer.getAutoImportPeriods();
	}
	
	@Override
	public DateTime getLastAutoImportTime() {
		return importer.getLastAutoImportTime();
	}
	
	@Override
	public void setLastAutoImportTime(DateTime lastAutoImportTime) {
		importer.setLastAutoImportTime(lastAutoImportTime);
		super.setLastAutoImportTime(lastAutoImportTime);
	}
	
	@Override
	public DateTime getLastImportedOrderTime() {
		return importer.getLastImportedOrderTime();
	}
	
	@Override
	public void setLastImportedOrderTime(DateTime lastImportedOrderTime) {
		importer.setLastImportedOrderTime(lastImportedOrderTime);
		super.setLastImportedOrderTime(lastImportedOrderTime);
	}
	
	public String getDescription() {
		return String.format("Auto-import of %s orders", importer.getOrdersName());
	}
	
	public String getName() {
		return importer.getOrdersName();
	}
	
}
