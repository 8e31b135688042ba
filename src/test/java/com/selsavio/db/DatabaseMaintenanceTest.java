/*
 * Exercises the database maintenance jobs against the running database. The first test checks that
 * no schema updates are left, makes a backup and opens its zip, stores a custom field through a
 * registered large object link, and runs the repair. The other tests check that a backup that
 * can't replace its old file still leaves the database running, and that the vacuum deletes old
 * field files when 101 rows share one timestamp.
 */
package com.selsavio.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selsavio.base.Application;
import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.cordage.lcos.LargeCustomObjectLink;
import com.selsavio.cordage.lcos.LcosProvider;
import com.selsavio.cordage.lcos.ObjectStorage;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderCustomField;
import com.selsavio.db.backup.DatabaseBackuper;
import com.selsavio.db.lcos.LcosVacuumTask;
import com.selsavio.model.OrderPeer;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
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
		// An empty update path after startup means the database is already at the newest schema.
		updates.pathFinderTask.callWithoutFail();
		assertEquals("updates left after startup", 0, updates.pathFinderTask.getPath().size());

		DatabaseBackuper backuper = new DatabaseBackuper();
		// The path has no extension; the backup file is expected at this path plus ".rsdb.zip", as
		// opened below.
		File backup = new File(Files.createTempDirectory("backup").toFile(), "db");
		backuper.setBackupPath(backup.getAbsolutePath());
		assertEquals(Boolean.TRUE, backuper.call());
		// The backup must leave the database running whether or not it succeeds.
		assertTrue("database not restarted", Database.isRunning());
		ZipFile zip = new ZipFile(backup.getAbsolutePath() + ".rsdb.zip");
		try {
			// Either of two file forms of the orders table counts as proof that the table's data
			// was archived.
			assertTrue(zip.getEntry("selsavio/orders.frm") != null || zip.getEntry("selsavio/orders.ibd") != null);
		} finally {
			zip.close();
		}

		ObjectStorage storage = LcosProvider.getInstance().getObjectStorage();
		// Registering a link for "label_image" is what makes a field of that name go to the large
		// object storage.
		storage.register(new LargeCustomObjectLink("label_image", "labels", "label", "png", true));
		OrderCustomField field = new OrderCustomField("label_image", "iVBORw0KGgo=");
		assertTrue(field.isStoredInLcos());
		OrderCustomField read = new OrderCustomField();
		// Reading through a fresh field given only the link shows the value round-trips through
		// the storage.
		read.setLcosLink(field.getLcosLink());
		assertEquals("iVBORw0KGgo=", read.getValueString());

		DatabaseRepairTask repair = new DatabaseRepairTask("repair");
		repair.call();
		// Work done equal to total work means the repair ran to its end.
		assertEquals(repair.getTotalWork(), repair.getWorkDone());
	}

	@Test
	public void aBackupOverAnOldBackupThatCannotBeDeletedFailsAndRestartsTheDatabase() throws Exception {
		// a folder with files in it where the old backup file was, which can't be deleted
		File old = new File(Files.createTempDirectory("backup").toFile(), "db.rsdb.zip");
		// A non-empty directory at the old backup's file name can't be removed the way a plain
		// file can, which is what makes the backup fail.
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

	@Test
	public void theVacuumReachesEveryOldFieldWhenMoreThanABatchWereSavedInOneSecond() throws Exception {
		File folder = new File(Application.getSharedApplication().getFilesDbFolder(), "vacuum");
		// mkdirs also fails if the folder already exists, so the test starts from an empty folder.
		assertTrue(folder.mkdirs());
		long order = OrderPeer.saveOrder(new Order());
		Connection c = Database.getInstance().getConnection();
		try {
			// All rows get the same updated_at of 1000, so 101 fields share one second.
			PreparedStatement s = c.prepareStatement("INSERT INTO custom_fields (trueid, name, lcos_link, updated_at) VALUES (?, ?, ?, 1000)");
			s.setLong(1, order);
			for (int i = 0; i < 101; i++) {
				// an older and the current version of each field's file
				assertTrue(new File(folder, "f" + i + ".txt").createNewFile());
				assertTrue(new File(folder, "f" + i + "-1.txt").createNewFile());
				s.setString(2, "note" + i);
				// Each row links to the "-1" file, leaving the plain file as the old version the
				// vacuum may delete.
				s.setString(3, "{\"filepath\": \"vacuum/f" + i + "-1.txt\"}");
				s.executeUpdate();
			}
			c.commit();
			LcosVacuumTask vacuum = new LcosVacuumTask();
			vacuum.setFastSpeed();
			vacuum.call();
			// 202 files were made; deleting the 101 old ones leaves the 101 current ones.
			assertEquals("files left", 101, folder.list().length);
		} finally {
			// The rows are removed even when an assertion fails; the files stay in the folder.
			c.createStatement().executeUpdate("DELETE FROM custom_fields WHERE trueid = " + order);
			c.commit();
			c.close();
		}
	}
}
