/*
 * Exports unarchived, shipped or selected orders through an export map named by the caller. Each
 * entry point collects order primary keys and shows an error dialog when there are none; otherwise
 * doExportOrders looks the map up by name. ODBC maps build an ODBC exporter directly, while other
 * maps first ask the user for a CSV file and stop if the dialog is cancelled. Either exporter is
 * queued on the SWT thread and run with a progress display instead of being run in place.
 */
package com.selsavio.ui;

import com.selsavio.base.Application;
import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.tablestorage.CSVExporter;
import com.selsavio.cordage.tablestorage.CustomMapOrderExporter;
import com.selsavio.cordage.tablestorage.ExportOrderMap;
import com.selsavio.cordage.tablestorage.ExportOrderMapsManager;
import com.selsavio.cordage.tablestorage.OdbcCustomMapOrderExporter;
import com.selsavio.data.OrderBuffer;
import com.selsavio.ui.activity.ActivityDisplayTaskProgress;
import com.selsavio.ui.messageconsole.MessageConsole;
import com.selsavio.ui.orders.OrdersController;
import com.selsavio.util.gui.SFileDialog;

import java.io.File;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Controller for exporting orders
 *
 */
public class ExportOrdersController{
	private static Logger log = Logger.getLogger(ExportOrdersController.class);
	
	public static void exportUnarchived(@NotNull String mapName) {
		long[] unarchivedOrders = OrderBuffer.unarchivedOrders();
		// An empty list stops before any map lookup or file dialog.
		if (unarchivedOrders.length > 0) {
			doExportOrders(mapName, unarchivedOrders, "Export Unarchived Orders");
		} else {
			Application.getSharedApplication().displayErrorDialog("No orders to export.", true);
		}
	}
	
	public static void exportShipped(@NotNull String mapName) {
		long[] shippedOrders = OrderBuffer.shippedOrders();
		if (shippedOrders.length > 0) {
			doExportOrders(mapName, shippedOrders, "Export Shipped Orders");
		} else {
			Application.getSharedApplication().displayErrorDialog("No order(s) have been shipped.", true);
		}
	}
	
	public static void exportSelected(@NotNull String mapName) {
		try {
			long[] selected = selectedOrders();
			if (selected.length == 0) {
				Application.getSharedApplication().displayErrorDialog("No orders selected.", true);
				return;
			}
			doExportOrders(mapName, selected, "Export Selected Orders");
		} catch (Exception e) {
			Application.getSharedApplication().displayErrorDialog("No orders selected.", true);
		}
	}
	
	/**
	 * get currently selected orders from the orders list or in a fullscreen orders view
	 * @return
	 */
	@NotNull
	static long[] selectedOrders() {
		long[] selected = OrdersController.getInstance().getSelectedOrderPKs();
		// A non-empty selection is filtered against the all-orders search set; an empty one is
		// returned unchanged.
		return selected.length > 0 ? OrderBuffer.getInstance().filterOrders(selected, OrderBuffer.SEARCH_SET_ALL_ORDERS) : selected;
	}
	
	private static void doExportOrders(@NotNull String mapName, @NotNull long[] orders, @NotNull String title) {
		ExportOrderMap map = ExportOrderMapsManager.getInstance().findMapByName(mapName);
		// An unknown map name is logged and added to the message console instead of showing a
		// dialog.
		if (map == null) {
			log.error("Couldn't find export map: " + mapName);
			MessageConsole.addLineToHeader("Export Warnings", "Unable to Export", "Couldn't find export map: " + mapName);
			return;
		}
		if (map.isODBC()) {
			doExportOrdersAsOdbc(orders, map);
		} else {
			doExportOrdersAsCsv(orders, title, map);
		}
	}
	
	private static void doExportOrdersAsCsv(@NotNull long[] orders, @NotNull String title, @NotNull ExportOrderMap map) {
		File selectedFile = selectCSVFile(title);
		// A null file means the save dialog was cancelled, so no export starts.
		if (selectedFile != null) {
			runExport(new CustomMapOrderExporter(selectedFile, orders, map));
		}		
	}
	
	private static void doExportOrdersAsOdbc(@NotNull long[] orders, @NotNull ExportOrderMap map) {
		runExport(new OdbcCustomMapOrderExporter(orders, map));
	}
	
	private static void runExport(@NotNull CSVExporter exporter) {
		// Queues the export on the SWT thread, where the progress display runs it; the exporter
		// must also be a BackgroundTask, or the cast fails when the queued runnable runs.
		SwtThread.asyncExec(() -> ActivityDisplayTaskProgress.execute((BackgroundTask) exporter));
	}
	
	/**
	 * user chooses in SFileDialog what CSV file they want to export to
	 * @param title
	 * @return
	 */
	@Nullable
	private static File selectCSVFile(String title) {
			File f = null;
			SFileDialog dlg = new SFileDialog(MainFrame.getShell(), SWT.SAVE);
			
			dlg.setText(title);
			
			dlg.setFilterNames(new String[]{"Comma Separated Value Files (*." + "csv)"});
			dlg.setFilterExtensions(new String[]{"*." + "csv"});
			
			String filename = dlg.open();
			if (filename == null) return null;
			
			// Adds the extension when it is missing, so orders becomes orders.csv; the check is
			// case-sensitive.
			if (!filename.endsWith(".csv")) {
				filename += ".csv";
			}
			f = new File(filename);
			return f;
	}
	
}
