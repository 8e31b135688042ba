/*
 * Drives the CSV and ODBC export map editors on the SWT thread. A CSV map built from three fields
 * must appear in the File > Export Order(s) > CSV menu, export two columns and a renamed one to a
 * file, and leave the menu when deleted. Maps reopened with Edit and saved unchanged must keep
 * their tab or comma delimiter. An ODBC map built after a table pick must insert one row per
 * order. Opening an ODBC map for editing must leave no extra connection to its database. Each test
 * creates orders through savedOrder and maps through the shared editor and manager singletons.
 */
package com.selsavio.ui.exportmap;

import static org.junit.Assert.assertEquals;

import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.tablestorage.CustomMapOrderExporter;
import com.selsavio.cordage.tablestorage.ExportOrderMap;
import com.selsavio.cordage.tablestorage.ExportOrderMapsManager;
import com.selsavio.cordage.tablestorage.OdbcCustomMapOrderExporter;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.model.OrderPeer;
import com.selsavio.odbc.OdbcTestSteps;
import com.selsavio.orders.OrderAddress;
import com.selsavio.ui.exportodbc.ExportODBCMapEditViewController;
import com.selsavio.ui.mapdialog.MapsView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TableItem;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * File > Export > CSV export maps: a map made in the export map editor is listed in the menu at
 * once, orders are exported to a CSV file through it, and a deleted map leaves the menu; a map
 * opened again from the map list is saved with its own delimiter; an ODBC export map made in the
 * ODBC export map editor exports orders to its table.
 */
public class ExportMapEditViewControllerTest {

	@BeforeClass
	public static void start() throws Exception {
		BehindLicenceCheck.start();
	}

	@Test
	public void ordersAreExportedThroughAMapMadeInTheEditor() throws Exception {
		SwtThread.syncExec(new Runnable() {
			public void run() {
				ExportMapEditViewController editor = ExportMapEditViewController.getInstance();
				editor.setVisible(true);
				// After the move, the right-hand table lists Order Number, Ship To City, Ship To;
				// the expected CSV header below shows that order.
				editor.view.getLeftList().setSelection(new String[] { "Order Number", "Ship To", "Ship To City" });
				editor.doMoveFromLeft();
				// Renames the heading of row 2, Ship To, to Name. The header becomes "Order
				// Number","Ship To City","Name", and the Ship To value joins the first and last
				// names.
				editor.view.getRightListTable().getItem(2).setText(1, "Name");
				editor.view.getTextMapName().setText("Tracking");
				editor.doSaveMap();
			}
		});
		ExportOrderMap map = ExportOrderMapsManager.getInstance().findMapByName("Tracking");
		// The menu lists the new map, an entry with empty text, and Settings.
		assertEquals("[Tracking, , Settings]", csvExportMenu());

		long id = savedOrder(7001L, "Ada", "Lovelace", "London");
		File csv = File.createTempFile("export", ".csv");
		// call runs the export on this thread, so the file is complete when it returns.
		new CustomMapOrderExporter(csv, new long[] { id }, map).call();

		assertEquals(Arrays.asList("\"Order Number\",\"Ship To City\",\"Name\"", "\"7001\",\"London\",\"Ada Lovelace\""),
				Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8));

		ExportOrderMapsManager.getInstance().deleteMapByName("Tracking");
		assertEquals("[Settings]", csvExportMenu());
	}

	@Test
	public void aMapOpenedAgainFromTheMapListKeepsItsDelimiterWhenSaved() throws Exception {
		SwtThread.syncExec(new Runnable() {
			public void run() {
				ExportMapEditViewController editor = ExportMapEditViewController.getInstance();
				// The same editor is shown again for each map, and each map gets one field and its
				// own delimiter.
				for (String name : new String[] { "Tabbed", "Commas" }) {
					editor.setVisible(true);
					editor.view.getLeftList().setSelection(new String[] { "Order Number" });
					editor.doMoveFromLeft();
					Button delimiter = "Tabbed".equals(name) ? editor.view.getTabDelimitedRadioButton()
							: editor.view.getCommaDelimitedRadioButton();
					delimiter.setSelection(true);
					// SWT's setSelection sends no event, so the Selection event is fired by hand
					// for the editor to register the delimiter.
					delimiter.notifyListeners(SWT.Selection, new Event());
					editor.view.getTextMapName().setText(name);
					editor.doSaveMap();
				}
				// each map opened with Edit in the CSV export maps window and saved unchanged
				ExportMapsViewController maps = ExportMapsViewController.getInstance();
				// false opens the window on CSV maps rather than ODBC maps.
				maps.setIsODBCDialog(false);
				maps.setVisible(true);
				maps.update();
				MapsView list = (MapsView) maps.getView();
				for (String name : new String[] { "Tabbed", "Commas" }) {
					for (TableItem item : list.getTable().getItems())
						if (name.equals(item.getText(0)))
							list.getTable().setSelection(item);
					// Edit opens the selected map in the editor, which is then saved unchanged.
					list.getEditMapButton().notifyListeners(SWT.Selection, new Event());
					editor.view.getSaveButton().notifyListeners(SWT.Selection, new Event());
				}
				maps.setVisible(false);
			}
		});
		ExportOrderMapsManager manager = ExportOrderMapsManager.getInstance();
		// Both delimiters are read, and both maps deleted, before the assertion, so the maps are
		// removed whatever the outcome.
		String delimiters = manager.findMapByName("Tabbed").getDelimiter() + " " + manager.findMapByName("Commas").getDelimiter();
		manager.deleteMapByName("Tabbed");
		manager.deleteMapByName("Commas");
		assertEquals("TAB COMMA", delimiters);
	}

	/** The entries of File > Export Order(s) > CSV, as the menu shows them now. */
	private static String csvExportMenu() {
		final List<String> entries = new ArrayList<String>();
		SwtThread.syncExec(new Runnable() {
			public void run() {
				Menu menu = MainFrame.getShell().getMenuBar();
				// Follows each label down from the menu bar. A label not found leaves the menu at
				// its current level, so a missing level shows up as wrong entries.
				for (String step : new String[] { "&File", "Export Order(s)", "CSV" })
					for (MenuItem item : menu.getItems())
						if (step.equals(item.getText())) {
							menu = item.getMenu();
							break;
						}
				for (MenuItem item : menu.getItems())
					entries.add(item.getText());
			}
		});
		return entries.toString();
	}

	@Test
	public void ordersAreExportedToAnOdbcTableThroughAMapMadeInTheOdbcEditor() throws Exception {
		// Makes the data source "books" with an empty table named shipped.
		OdbcTestSteps.dataSource("books", "CREATE TABLE shipped (OrderNo INT, Name VARCHAR(60), City VARCHAR(40))");
		SwtThread.syncExec(new Runnable() {
			public void run() {
				ExportMapsViewController maps = ExportMapsViewController.getInstance();
				// true opens the window on ODBC maps; doNewMap starts with the table pick.
				maps.setIsODBCDialog(true);
				maps.setVisible(true);
				maps.doNewMap();
			}
		});
		OdbcTestSteps.pickTable("books", "shipped");
		// Next turns enabled only once the table pick has been taken in.
		OdbcTestSteps.waitFor("Next is enabled", new Callable<Boolean>() {
			public Boolean call() {
				return OdbcTestSteps.button("Next").isEnabled();
			}
		});
		SwtThread.syncExec(new Runnable() {
			public void run() {
				OdbcTestSteps.button("Next").notifyListeners(SWT.Selection, null);
				ExportMapEditViewController editor = ExportODBCMapEditViewController.getInstance();
				editor.view.getLeftList().setSelection(new String[] { "Order Number", "Ship To", "Ship To City" });
				editor.doMoveFromLeft();
				// Ties each row to a table column: Order Number to OrderNo, Ship To City to City,
				// and Ship To to Name.
				editor.view.getRightListTable().getItem(0).setText(1, "OrderNo");
				editor.view.getRightListTable().getItem(1).setText(1, "City");
				editor.view.getRightListTable().getItem(2).setText(1, "Name");
				editor.view.getTextMapName().setText("Books");
				editor.doSaveMap();
			}
		});
		ExportOrderMap map = ExportOrderMapsManager.getInstance().findMapByName("Books");

		OdbcCustomMapOrderExporter exporter = new OdbcCustomMapOrderExporter(new long[] {
				savedOrder(7101L, "Ada", "Lovelace", "London"), savedOrder(7102L, "Alan", "Turing", "Wilmslow") }, map);
		exporter.call();
		// Two orders give two units of work, one per order.
		assertEquals(2, exporter.getWorkDone());
		// CONCAT_WS joins each row's columns with spaces, and ORDER BY OrderNo fixes the row order
		// for the comparison.
		assertEquals(Arrays.asList("7101 Ada Lovelace London", "7102 Alan Turing Wilmslow"),
				OdbcTestSteps.rows("books", "SELECT CONCAT_WS(' ', OrderNo, Name, City) FROM shipped ORDER BY OrderNo"));
	}

	@Test
	public void editingAnOdbcMapLeavesNoConnectionToItsSourceOpen() throws Exception {
		OdbcTestSteps.dataSource("ledger", "CREATE TABLE sent (OrderNo INT)");
		// Builds the map by hand with the ODBC settings that Edit would load from a stored map.
		final ExportOrderMap map = new ExportOrderMap("Ledger");
		map.odbcSetting.put(ExportOrderMap.OdbcSettings.IS_ODBC, "true");
		map.odbcSetting.put(ExportOrderMap.OdbcSettings.DATABASE_NAME, "ledger");
		map.odbcSetting.put(ExportOrderMap.OdbcSettings.USERNAME, "root");
		map.odbcSetting.put(ExportOrderMap.OdbcSettings.TABLE_NAME, "sent");
		SwtThread.syncExec(new Runnable() {
			public void run() {
				// as Edit in the ODBC export maps window opens it
				ExportMapEditViewController editor = ExportODBCMapEditViewController.getInstance();
				editor.setVisible(true);
				editor.setMap(map);
				editor.setVisible(false);
			}
		});
		// The one process left on the ledger database is the one this query runs on, so any
		// connection the editor kept open would raise the count.
		assertEquals(Arrays.asList("1"), OdbcTestSteps.rows("ledger",
				"SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE DB = 'ledger'"));
	}

	/**
	 * Saves an order with id "T-" plus the number and a ship-to address of the names and city
	 * given, and returns the order's key.
	 */
	private static long savedOrder(long number, String first, String last, String city) throws Exception {
		Order order = new Order();
		order.addBox(new OrderBox());
		order.setId("T-" + number);
		order.setOrderNumber(DBLong.of(number));
		OrderAddress shipTo = new OrderAddress();
		shipTo.setNameFirst(DBString.of(first));
		shipTo.setNameLast(DBString.of(last));
		shipTo.setCity(DBString.of(city));
		order.setShippingAddress(shipTo);
		return OrderPeer.saveOrder(order);
	}
}
