/*
 * Tests Auto Import from a folder, set up by filling in the plugin's configuration pane.
 * foldersWithOrder writes a one-order CSV into a new source folder and sets the import type,
 * source and destination in the pane. The tests then run the import task directly and through the
 * Automation page's switch. In both cases they check that the order was imported and that the file
 * moved from the source to the destination folder. A third test checks that the configurations
 * view opens a visible "Auto Import" window.
 */
package com.selsavio.plugins.modules.autoimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selsavio.autoimport.Period;
import com.selsavio.base.Application;
import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.plugins.automation.AutomationManager;
import com.selsavio.cordage.plugins.automation.AutomationPlugin;
import com.selsavio.cordage.plugins.ordermaps.OrderMapManager;
import com.selsavio.data.OrderBuffer;
import com.selsavio.ui.automation.AutomationController;
import com.selsavio.util.gui.SSliderSwitch;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Auto Import from a folder, set up in its configuration pane: the task the schedule makes imports
 * the CSV files of the source folder with the chosen map and moves them to the destination folder.
 * The Automation page's switch for Auto Import turns the schedule on and off.
 */
public class AutoImportPluginTest {

	/**
	 * Stays null if no AutoImportPlugin is among the automation plugins.
	 */
	private static AutoImportPlugin plugin;

	@BeforeClass
	public static void start() throws Exception {
		BehindLicenceCheck.start();
		// The sample map is installed first so the import type chosen in the pane is available.
		assertTrue(OrderMapManager.getInstance().installMap(
				Application.getSharedApplication().getPath() + "/maps/SampleMap.rsmap"));
		for (AutomationPlugin each : AutomationManager.getAutomationPlugins())
			if (each instanceof AutoImportPlugin)
				plugin = (AutoImportPlugin) each;
	}

	/**
	 * A source folder holding an order file of the given order row, and a destination folder, both
	 * set in the configuration pane with the sample map.
	 * @return the source and the destination folder
	 */
	private static File[] foldersWithOrder(String order) throws Exception {
		final File source = Files.createTempDirectory("in").toFile();
		final File destination = Files.createTempDirectory("done").toFile();
		// A header row matching the sample map's columns, then the given order row.
		Files.write(new File(source, "orders.csv").toPath(), ("Order Number,Order Date,Ship Name,Ship Company,"
				+ "Ship Address 1,Ship Address 2,Ship City,Ship State,Ship Zip,Ship Country,Ship Phone,Ship Email,"
				+ "Ship Via,Part Number,Description,Quantity,Price,Weight\n" + order + "\n")
				.getBytes(StandardCharsets.UTF_8));
		// The configuration is shared by the plugin, so the task made later uses the values set
		// here.
		final Configuration configuration = (Configuration) plugin.getAutoImportConfiguration();
		SwtThread.syncExec(new Runnable() {
			public void run() {
				Shell shell = new Shell(MainFrame.getShell());
				Composite pane = configuration.buildSpecificPropetiesUI(shell);
				CustomConfigurationView view = (CustomConfigurationView) pane.getChildren()[0];
				view.getImportTypeCombo().select(view.getImportTypeCombo().indexOf("Sample Map CSV"));
				// select from code sends no event, so Selection is sent by hand for the view to
				// take the new type.
				view.getImportTypeCombo().notifyListeners(SWT.Selection, new Event());
				view.getSourceFolderField().setText(source.getPath());
				view.getDestinationFolderField().setText(destination.getPath());
				// The shell is thrown away once the fields are set; the test relies on the values
				// having reached the configuration.
				shell.dispose();
			}
		});
		return new File[] { source, destination };
	}

	@Test
	public void filesOfTheSourceFolderAreImportedAndMoved() throws Exception {
		File[] folders = foldersWithOrder("8001,3/14/2024,Ann Lee,,1 Main St,,Paris,TX,75460,US,,,USPS,BALL,Ball,1,4.50,1");

		SingleImportTask task = (SingleImportTask) plugin.getAutoImportConfiguration().createAutoImportTask();
		task.call();

		assertEquals(1, task.getImportedOrdersCount());
		assertEquals("Paris", OrderBuffer.getInstance().getOrderByPK(task.getImportedIds()[0]).getShippingAddress()
				.getCity().toString());
		// The file was moved: it is in the destination and the source folder is empty.
		assertTrue(new File(folders[1], "orders.csv").isFile());
		assertEquals(0, folders[0].list().length);
	}

	@Test
	public void theAutomationPageSwitchRunsTheScheduledImport() throws Exception {
		File[] folders = foldersWithOrder("8002,3/14/2024,Bo Ray,,2 Oak St,,Tyler,TX,75701,US,,,USPS,BALL,Ball,1,4.50,1");
		// A 500 ms period lets the schedule fire within the 20-second wait below.
		plugin.getAutoImportConfiguration().setPeriod(new Period("half a second", 500L));
		plugin.displayConfigWindow();

		// The first click turns the schedule on, and the second click below turns it off again.
		assertTrue(clickTheAutomaticSwitch());
		assertTrue(Preferences.getInstance().isAutoImportEnabled());
		long deadline = System.currentTimeMillis() + 20000;
		// Waits for the file in the destination folder as the sign that the scheduled import ran.
		while (!new File(folders[1], "orders.csv").isFile()) {
			assertTrue("the file was not imported", System.currentTimeMillis() < deadline);
			Thread.sleep(200);
		}
		assertEquals(0, folders[0].list().length);

		assertFalse(clickTheAutomaticSwitch());
		assertFalse(Preferences.getInstance().isAutoImportEnabled());
	}

	@Test
	public void theConfigurationsViewOfAShellOpensInItsOwnWindow() throws Exception {
		final String[] seen = new String[1];
		SwtThread.syncExec(new Runnable() {
			public void run() {
				// Building the controller is expected to open the window, which is then found by
				// its title "Auto Import".
				new AutoImportConfigurationsViewController(Application.getAutoImportConfigurations(), MainFrame.getShell());
				for (Shell shell : MainFrame.getShell().getShells())
					if ("Auto Import".equals(shell.getText())) {
						// Stays null if no such window exists, which makes the check below fail.
						seen[0] = "" + shell.isVisible();
						shell.dispose();
					}
			}
		});
		assertEquals("true", seen[0]);
	}

	/**
	 * Clicks the middle of the Automation page's "Automatic" switch.
	 * @return whether the switch shows on afterwards
	 */
	private static boolean clickTheAutomaticSwitch() {
		// Carries the switch's state out of the UI thread's runnable.
		final boolean[] on = new boolean[1];
		SwtThread.syncExec(new Runnable() {
			public void run() {
				SSliderSwitch automatic = find(AutomationController.getInstance().getView(null));
				automatic.redraw();
				// Forces a paint of the switch before the click is sent.
				automatic.update();
				Event click = new Event();
				// The click lands in the middle of the switch's current size.
				click.x = automatic.getSize().x / 2;
				click.y = automatic.getSize().y / 2;
				automatic.notifyListeners(SWT.MouseUp, click);
				on[0] = automatic.isOn();
			}
		});
		return on[0];
	}

	/**
	 * Depth-first search that returns the first SSliderSwitch found; the page's Automatic switch
	 * is taken to be the first one.
	 */
	private static SSliderSwitch find(Control control) {
		if (control instanceof SSliderSwitch)
			return (SSliderSwitch) control;
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren()) {
				SSliderSwitch found = find(child);
				if (found != null)
					return found;
			}
		return null;
	}
}
