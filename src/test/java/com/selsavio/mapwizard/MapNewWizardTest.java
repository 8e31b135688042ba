/*
 * Each test drives a MapNewWizard on the SWT thread page by page with goToNextPage. Between steps,
 * destination rows are linked to source headers through MapWizardSteps.link, which finds the
 * wizard by its title. The first test saves a map from a CSV file and reads it back from
 * OrderMapManager; the second imports an ODBC table's orders through FileImportSteps with the map
 * it made. The third checks that the step list's background images are disposed. Waiting loops
 * sleep outside syncExec so that the SWT thread can finish the wizard's work between checks.
 */
package com.selsavio.mapwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.plugins.ordermaps.OrderMap;
import com.selsavio.cordage.plugins.ordermaps.OrderMapManager;
import com.selsavio.data.OrderBuffer;
import com.selsavio.odbc.OdbcTestSteps;
import com.selsavio.ui.importdialog.FileImportSteps;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Manage Imports > New Map: the mapping wizard reads a CSV file's columns, links them and saves
 * the map, which the map manager then reads back from its file; a map of an ODBC table made in
 * the wizard imports the table's orders from File > Import.
 */
public class MapNewWizardTest {

	@BeforeClass
	public static void start() throws Exception {
		BehindLicenceCheck.start();
	}

	@Test
	public void wizardSavesTheLinksOfANewMap() throws Exception {
		final File csv = File.createTempFile("web", ".csv");
		// Four headers and one row; the four columns are checked once the map is saved.
		Files.write(csv.toPath(), "Order #,Name,Town,SKU\n77,Ann Lee,Paris,BALL\n".getBytes(StandardCharsets.UTF_8));
		// The title "Order Map Wizard" is the prefix that MapWizardSteps.link uses to find this
		// wizard's shell.
		final MapNewWizard wizard = new MapNewWizard("Order Map Wizard", false, null, new OrderMap("unnamed"));
		SwtThread.syncExec(new Runnable() {
			public void run() {
				wizard.setVisible(true);
				wizard.goToNextPage();
				PickSourceController pick = (PickSourceController) wizard.getCurrentPage();
				// The path is put in the label as the file chooser would, then parsed directly.
				pick.view.selectedFileLabel.setText(csv.getPath());
				pick.parseCSV();
			}
		});
		final AtomicBoolean parsed = new AtomicBoolean();
		// Polls every 100 ms for up to 20 seconds until the Pick Source page allows going on,
		// which happens once the columns are read.
		for (long end = System.currentTimeMillis() + 20000; !parsed.get() && System.currentTimeMillis() < end; Thread.sleep(100)) {
			SwtThread.syncExec(new Runnable() {
				public void run() {
					parsed.set(((PickSourceController) wizard.getCurrentPage()).isNextAllowed());
				}
			});
		}
		assertTrue("the CSV file's columns were read", parsed.get());

		SwtThread.syncExec(new Runnable() {
			public void run() {
				// The pages are passed in a fixed order: pages with no links are stepped over, and
				// the last step after the map name is set saves the map, which is read back right
				// after this block.
				wizard.goToNextPage();
				link("Order Number", "Order #");
				wizard.goToNextPage();
				link("Ship To Full Name", "Name");
				link("Ship To City", "Town");
				wizard.goToNextPage();
				wizard.goToNextPage();
				link("Item Part Number", "SKU");
				wizard.goToNextPage();
				wizard.goToNextPage();
				((OptionsController) wizard.getCurrentPage()).view.mapNameText.setText("Web Orders");
				wizard.goToNextPage();
			}

			private void link(String destination, String header) {
				MapWizardSteps.link("Order Map Wizard", destination, header);
			}
		});

		OrderMap map = OrderMapManager.getInstance().mapForName("Web Orders");
		assertEquals("Order #", map.getLink(OrderMap.ORDER_NUMBER));
		// Index 6 of shipToFields must hold "Town", the header linked to Ship To City.
		assertEquals("Town", map.getLink(OrderMap.shipToFields[6]));
		// Item part number is a repeating field; index 0 is its first link.
		assertEquals("SKU", map.getRepeatLink(OrderMap.ITEM_PART_NUMBER, 0));
		assertEquals(4, map.getColumns().length);
	}

	@Test
	public void ordersOfAnOdbcTableAreImportedWithAMapMadeInTheWizard() throws Exception {
		// Two rows share order 6601 (BALL and BAT) and one is order 6602, so the import should
		// give two orders.
		OdbcTestSteps.dataSource("shop", "CREATE TABLE sales (OrderNo VARCHAR(20), ShipName VARCHAR(60), City VARCHAR(40), Sku VARCHAR(20))",
				"INSERT INTO sales VALUES ('6601', 'Ann Lee', 'Paris', 'BALL'), ('6601', 'Ann Lee', 'Paris', 'BAT'), ('6602', 'Bo Chan', 'Lyon', 'CAP')");
		final MapNewWizard wizard = new MapNewWizard("Order Map Wizard", false, null, new OrderMap("unnamed"));
		// Shows the wizard, picks the ODBC table on the Pick Source page and waits until its
		// columns are read.
		MapWizardSteps.pickOdbcTable(wizard, "shop", "sales");
		SwtThread.syncExec(new Runnable() {
			public void run() {
				wizard.goToNextPage();
				MapWizardSteps.link("Order Map Wizard", "Order Number", "OrderNo");
				wizard.goToNextPage();
				MapWizardSteps.link("Order Map Wizard", "Ship To Full Name", "ShipName");
				MapWizardSteps.link("Order Map Wizard", "Ship To City", "City");
				wizard.goToNextPage();
				wizard.goToNextPage();
				MapWizardSteps.link("Order Map Wizard", "Item Part Number", "Sku");
				wizard.goToNextPage();
				wizard.goToNextPage();
				((OptionsController) wizard.getCurrentPage()).view.mapNameText.setText("Shop");
				wizard.goToNextPage();
			}
		});

		// The importer is picked by the name of the map saved in the wizard, "Shop", shown with
		// its ODBC suffix.
		List<Long> ids = FileImportSteps.importOrders(FileImportSteps.chosenImporter("Shop ODBC"));
		assertEquals(2, ids.size());
		// The two rows of 6601 become one order with two items in its first box, e.g. "6601 Paris
		// 2".
		assertEquals("6601 Paris 2", summary(ids.get(0)));
		assertEquals("6602 Lyon 1", summary(ids.get(1)));
	}

	@Test
	public void stepListImagesAreReleasedAsPagesChangeAndOnClose() throws Exception {
		// A title of its own keeps stepList from finding another wizard's shell.
		final MapNewWizard wizard = new MapNewWizard("Step Wizard", false, null, new OrderMap("unnamed"));
		final StringBuilder disposed = new StringBuilder();
		SwtThread.syncExec(new Runnable() {
			public void run() {
				wizard.setVisible(true);
				// The first page's image must be disposed once the page changes, and the second
				// page's when the wizard closes, giving "true true".
				Image first = stepList().getBackgroundImage();
				wizard.goToNextPage();
				Image second = stepList().getBackgroundImage();
				disposed.append(first.isDisposed());
				wizard.close();
				disposed.append(" ").append(second.isDisposed());
			}

			private Composite stepList() {
				for (Shell shell : SwtThread.getDisplay().getShells())
					if (shell.getText().startsWith("Step Wizard"))
						return (Composite) shell.getChildren()[0];
				return null;
			}
		});
		assertEquals("true true", disposed.toString());
	}

	/**
	 * Joins the order's id, shipping city and the number of items in its first box.
	 */
	private static String summary(long id) {
		Order order = OrderBuffer.getInstance().getOrderByPK(id);
		return order.getId() + " " + order.getShippingAddress().getCity() + " " + order.getBoxes()[0].getItems().length;
	}
}
