package com.selsavio.mapwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.plugins.ordermaps.OrderMap;
import com.selsavio.cordage.plugins.ordermaps.OrderMapManager;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Manage Imports > New Map: the mapping wizard reads a CSV file's columns, links them and saves
 * the map, which the map manager then reads back from its file.
 */
public class MapNewWizardTest {

	@BeforeClass
	public static void start() throws Exception {
		BehindLicenceCheck.start();
	}

	@Test
	public void wizardSavesTheLinksOfANewMap() throws Exception {
		final File csv = File.createTempFile("web", ".csv");
		Files.write(csv.toPath(), "Order #,Name,Town,SKU\n77,Ann Lee,Paris,BALL\n".getBytes(StandardCharsets.UTF_8));
		final MapNewWizard wizard = new MapNewWizard("Order Map Wizard", false, null, new OrderMap("unnamed"));
		SwtThread.syncExec(new Runnable() {
			public void run() {
				wizard.setVisible(true);
				wizard.goToNextPage();
				PickSourceController pick = (PickSourceController) wizard.getCurrentPage();
				pick.view.selectedFileLabel.setText(csv.getPath());
				pick.parseCSV();
			}
		});
		final AtomicBoolean parsed = new AtomicBoolean();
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

			/** Picks the column of a destination's row, as the row's combo does. */
			private void link(String destination, String header) {
				for (Shell shell : SwtThread.getDisplay().getShells())
					if (shell.getText().startsWith("Order Map Wizard"))
						for (TableItem item : find(shell).getItems())
							if (item.getData().toString().equals(destination))
								((LinkPageController.Link) item.getData()).setSourceHeader(header);
			}

			private Table find(Composite parent) {
				for (Control child : parent.getChildren()) {
					if (child instanceof Table && child.isVisible())
						return (Table) child;
					Table table = child instanceof Composite ? find((Composite) child) : null;
					if (table != null)
						return table;
				}
				return null;
			}
		});

		OrderMap map = OrderMapManager.getInstance().mapForName("Web Orders");
		assertEquals("Order #", map.getLink(OrderMap.ORDER_NUMBER));
		assertEquals("Town", map.getLink(OrderMap.shipToFields[6]));
		assertEquals("SKU", map.getRepeatLink(OrderMap.ITEM_PART_NUMBER, 0));
		assertEquals(4, map.getColumns().length);
	}
}
