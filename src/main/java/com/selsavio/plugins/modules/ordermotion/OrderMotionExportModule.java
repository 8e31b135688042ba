/*
 * Plugin module that exposes OrderMotion import, update and settings actions through a menu UI.
 * initialize() creates the plugin UI and records this object as the shared instance, so
 * getInstance() returns null until initialize() has run. The package-private actions are called
 * from the menu: one opens the settings dialog, and two start an update task in the all-shipped or
 * selected mode.
 */
package com.selsavio.plugins.modules.ordermotion;

import com.selsavio.base.MainFrame;
import com.selsavio.importing.ImportExportModule;
import com.selsavio.importing.UpdateOrdersTask;

import org.jetbrains.annotations.NotNull;

public class OrderMotionExportModule extends ImportExportModule {

	public static final String ORDERMOTION = "OrderMotion";
	public static final String ORDERMOTION_LAST_UPDATE = "ORDERMOTION_LAST_UPDATE";

	/**
	 * Set only by initialize(); the last initialized module wins.
	 */
	private static OrderMotionExportModule instance;

	@Override
	@NotNull
	public String getName() {
		return "OrderMotion Exporter";
	}

	@Override
	public String getDescription() {
		return "Exports shipping data to an OrderMotion account.";
	}

	@Override
	public String getDebugName() {
		return "OrderMotion Export Module V" + getVersion();
	}

	public static synchronized OrderMotionExportModule getInstance() {
		return instance;
	}

	@Override
	public boolean initialize() {
		pluginUI = new OrderMotionExportModulePluginUI(this);
		// Assigned after the UI is built, so the menu can exist before getInstance() sees this
		// module.
		instance = this;
		return true;
	}

	void openSettings() {
		new OrderMotionSettingsDialog(MainFrame.getShell()).open();
	}

	void doUpdateAllShipped() {
		// Runs under a progress dialog, with ALLSHIPPED_OUTDATED as the input set of orders.
		OrderMotionUpdateOrdersTask update = new OrderMotionUpdateOrdersTask(UpdateOrdersTask.Input.ALLSHIPPED_OUTDATED);
		update.startWithProgressDialog();
	}

	void doUpdateSelected() {
		// Same as the all-shipped update, but limited to the orders currently selected.
		OrderMotionUpdateOrdersTask update = new OrderMotionUpdateOrdersTask(UpdateOrdersTask.Input.SELECTED);
		update.startWithProgressDialog();
	}

}
