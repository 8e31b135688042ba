package com.selsavio.plugins.modules.autoimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selsavio.base.Application;
import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.plugins.automation.AutomationManager;
import com.selsavio.cordage.plugins.automation.AutomationPlugin;
import com.selsavio.cordage.plugins.ordermaps.OrderMapManager;
import com.selsavio.data.OrderBuffer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Auto Import from a folder, set up in its configuration pane: the task the schedule makes imports
 * the CSV files of the source folder with the chosen map and moves them to the destination folder.
 */
public class AutoImportPluginTest {

	@BeforeClass
	public static void start() throws Exception {
		BehindLicenceCheck.start();
	}

	@Test
	public void filesOfTheSourceFolderAreImportedAndMoved() throws Exception {
		assertTrue(OrderMapManager.getInstance().installMap(
				Application.getSharedApplication().getPath() + "/maps/SampleMap.rsmap"));
		final File source = Files.createTempDirectory("in").toFile();
		final File destination = Files.createTempDirectory("done").toFile();
		Files.write(new File(source, "orders.csv").toPath(), ("Order Number,Order Date,Ship Name,Ship Company,"
				+ "Ship Address 1,Ship Address 2,Ship City,Ship State,Ship Zip,Ship Country,Ship Phone,Ship Email,"
				+ "Ship Via,Part Number,Description,Quantity,Price,Weight\n"
				+ "8001,3/14/2024,Ann Lee,,1 Main St,,Paris,TX,75460,US,,,USPS,BALL,Ball,1,4.50,1\n")
				.getBytes(StandardCharsets.UTF_8));
		AutoImportPlugin plugin = null;
		for (AutomationPlugin each : AutomationManager.getAutomationPlugins())
			if (each instanceof AutoImportPlugin)
				plugin = (AutoImportPlugin) each;
		final Configuration configuration = (Configuration) plugin.getAutoImportConfiguration();
		SwtThread.syncExec(new Runnable() {
			public void run() {
				Shell shell = new Shell(MainFrame.getShell());
				Composite pane = configuration.buildSpecificPropetiesUI(shell);
				CustomConfigurationView view = (CustomConfigurationView) pane.getChildren()[0];
				view.getImportTypeCombo().select(view.getImportTypeCombo().indexOf("Sample Map CSV"));
				view.getImportTypeCombo().notifyListeners(SWT.Selection, new Event());
				view.getSourceFolderField().setText(source.getPath());
				view.getDestinationFolderField().setText(destination.getPath());
				shell.dispose();
			}
		});

		SingleImportTask task = (SingleImportTask) configuration.createAutoImportTask();
		task.call();

		assertEquals(1, task.getImportedOrdersCount());
		assertEquals("Paris", OrderBuffer.getInstance().getOrderByPK(task.getImportedIds()[0]).getShippingAddress()
				.getCity().toString());
		assertTrue(new File(destination, "orders.csv").isFile());
		assertEquals(0, source.list().length);
	}
}
