/*
 * Loads a built-in import order map and a tracking export map from resources in the plugin's jar
 * when the plugin starts, and removes them when it stops. initialize creates both maps, marks them
 * as built-in and registers each with its manager's shared instance. deinitialize passes the
 * instances held in the fields to those managers for deletion.
 */
package com.selsavio.plugins.modules.thub;

import com.selsavio.cordage.plugins.Plugin;
import com.selsavio.cordage.plugins.ordermaps.OrderMap;
import com.selsavio.cordage.plugins.ordermaps.OrderMapManager;
import com.selsavio.cordage.tablestorage.ExportOrderMap;
import com.selsavio.cordage.tablestorage.ExportOrderMapsManager;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.plugins.PluginUI;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class THubImportModule extends Plugin {

	Logger log = Logger.getLogger(THubImportModule.class);

	/**
	 * Assigned only in initialize.
	 */
	OrderMap importMap;
	ExportOrderMap exportMap;

	public String getName() {
		return "T-Hub Importer & Exporter";
	}

	public String getDescription() {
		return "Allows the import and export of T-Hub data through ODBC.";
	}

	public String getDebugName() {
		return "T-Hub Module V" + getVersion();
	}

	@Override
	public boolean initialize() {
		// The first failing step is logged and the steps after it are skipped, so a bad import
		// resource leaves neither map registered; super.initialize still runs.
		try {
			pluginUI = new PluginUI(this);

			importMap = OrderMap.create("THub", CoreUtil.readFileFromJar(THubImportModule.class, "/THub.rsmap"));
			importMap.isBuiltin = true;

			exportMap = ExportOrderMap.create("T-Hub", CoreUtil.readFileFromJar(THubImportModule.class, "/THubTracking.rsmap"));
			exportMap.isBuiltin = true;

			// Registration comes after both maps load successfully.
			OrderMapManager.getInstance().addMap(importMap);
			ExportOrderMapsManager.getInstance().addMap(exportMap);

		} catch (Exception ex) {
			log.error("Unable to load T-Hub import and export maps", ex);
		}

		return super.initialize();
	}

	@Override
	public void deinitialize() {
		OrderMapManager.getInstance().deleteMap(importMap);
		ExportOrderMapsManager.getInstance().deleteMap(exportMap);
		super.deinitialize();
	}

	public boolean hasImporterFunctionality() {
		return true;
	}

	public boolean hasMenu() {
		return false;
	}

	public boolean hasImporterComboLine() {
		return false;
	}

	@Nullable
	public String getParserComboLine() {
		return null;
	}

}
