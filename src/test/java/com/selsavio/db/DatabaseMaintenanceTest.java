package com.selsavio.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selsavio.base.Application;
import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.cordage.lcos.LargeCustomObjectLink;
import com.selsavio.cordage.lcos.LcosProvider;
import com.selsavio.cordage.lcos.ObjectStorage;
import com.selsavio.cordage.orders.OrderCustomField;
import com.selsavio.db.backup.DatabaseBackuper;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The database jobs of the diagnostics window and of startup: the backup, a custom field kept in
 * the large object storage, the repair, and the search for updates on a database at the newest
 * schema.
 */
public class DatabaseMaintenanceTest {

	@BeforeClass
	public static void start() throws Exception {
		BehindLicenceCheck.start();
	}

	@Test
	public void backupLargeObjectsAndRepair() throws Exception {
		DatabaseUpdateTasks updates = new DatabaseUpdateTasks();
		updates.pathFinderTask.callWithoutFail();
		assertEquals("updates left after startup", 0, updates.pathFinderTask.getPath().size());

		DatabaseBackuper backuper = new DatabaseBackuper();
		File backup = new File(Files.createTempDirectory("backup").toFile(), "db");
		backuper.setBackupPath(backup.getAbsolutePath());
		assertEquals(Boolean.TRUE, backuper.call());
		assertTrue("database not restarted", Database.isRunning());
		ZipFile zip = new ZipFile(backup.getAbsolutePath() + ".rsdb.zip");
		try {
			assertTrue(zip.getEntry("selsavio/orders.frm") != null || zip.getEntry("selsavio/orders.ibd") != null);
		} finally {
			zip.close();
		}

		ObjectStorage storage = LcosProvider.getInstance().getObjectStorage();
		storage.register(new LargeCustomObjectLink("label_image", "labels", "label", "png", true));
		OrderCustomField field = new OrderCustomField("label_image", "iVBORw0KGgo=");
		assertTrue(field.isStoredInLcos());
		OrderCustomField read = new OrderCustomField();
		read.setLcosLink(field.getLcosLink());
		assertEquals("iVBORw0KGgo=", read.getValueString());

		DatabaseRepairTask repair = new DatabaseRepairTask("repair");
		repair.call();
		assertEquals(repair.getTotalWork(), repair.getWorkDone());
	}

	@Test
	public void aBackupOverAnOldBackupThatCannotBeDeletedFailsAndRestartsTheDatabase() throws Exception {
		// a folder with files in it where the old backup file was, which can't be deleted
		File old = new File(Files.createTempDirectory("backup").toFile(), "db.rsdb.zip");
		assertTrue(new File(old, "kept").mkdirs());
		DatabaseBackuper backuper = new DatabaseBackuper();
		backuper.setBackupPath(old.getAbsolutePath());
		// the failure is told on the error output, so no error dialog stays open for later tests
		Application.setHeadless(true);
		try {
			assertEquals(Boolean.FALSE, backuper.call());
		} finally {
			Application.setHeadless(false);
		}
		assertTrue("database not restarted", Database.isRunning());
	}
}
