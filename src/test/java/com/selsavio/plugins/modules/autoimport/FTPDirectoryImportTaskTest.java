package com.selsavio.plugins.modules.autoimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selsavio.base.Application;
import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.cordage.plugins.automation.AutomationManager;
import com.selsavio.cordage.plugins.automation.AutomationPlugin;
import com.selsavio.cordage.plugins.ordermaps.OrderMapManager;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.plugins.modules.ftp.LocalFtpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.ftpserver.FtpServer;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Auto Import from an FTP folder: the files are fetched, imported, kept in the destination folder
 * and deleted on the server. The auto-import FTP client connects to the standard FTP port.
 */
public class FTPDirectoryImportTaskTest {

	@BeforeClass
	public static void start() throws Exception {
		BehindLicenceCheck.start();
	}

	@Test
	public void filesOfTheFtpFolderAreImported() throws Exception {
		assertTrue(OrderMapManager.getInstance().installMap(
				Application.getSharedApplication().getPath() + "/maps/SampleMap.rsmap"));
		File home = Files.createTempDirectory("ftphome").toFile();
		File in = new File(home, "in");
		in.mkdir();
		Files.write(new File(in, "orders.csv").toPath(), ("Order Number,Order Date,Ship Name,Ship Company,"
				+ "Ship Address 1,Ship Address 2,Ship City,Ship State,Ship Zip,Ship Country,Ship Phone,Ship Email,"
				+ "Ship Via,Part Number,Description,Quantity,Price,Weight\n"
				+ "9101,3/14/2024,Ann Lee,,1 Main St,,Paris,TX,75460,US,,,USPS,BALL,Ball,1,4.50,1\n")
				.getBytes(StandardCharsets.UTF_8));
		File destination = Files.createTempDirectory("done").toFile();
		FtpServer server = LocalFtpServer.start(21, "shipper", "secret", home);
		try {
			AutoImportPlugin plugin = null;
			for (AutomationPlugin each : AutomationManager.getAutomationPlugins())
				if (each instanceof AutoImportPlugin)
					plugin = (AutoImportPlugin) each;
			plugin.setImportType("Sample Map CSV");
			plugin.setSourceFolder("ftp://127.0.0.1/in");
			plugin.setDestinationFolder(destination.getPath());
			plugin.setFtpUsername(DBString.of("shipper"));
			plugin.setFtpPassword(DBString.of("secret"));

			SingleImportTask task = (SingleImportTask) plugin.getAutoImportConfiguration().createAutoImportTask();
			task.call();

			assertEquals(1, task.getImportedOrdersCount());
			assertTrue(new File(destination, "orders.csv").isFile());
			assertEquals(0, in.list().length);
		} finally {
			server.stop();
		}
	}
}
