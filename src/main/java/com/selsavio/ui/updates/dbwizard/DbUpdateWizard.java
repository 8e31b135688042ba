/*
 * Builds the page sequence for a wizard that updates the database. The sequence is an introduction
 * page, then a backup-location page and a backup-progress page sharing the startup backuper (added
 * only while that backup is not done), and finally the update-progress page. The pages reach the
 * update tasks through the dbUpdateTask field.
 */
package com.selsavio.ui.updates.dbwizard;

import com.selsavio.base.Application;
import com.selsavio.db.DatabaseUpdateTasks;
import com.selsavio.db.backup.BackupLocationWizardPage;
import com.selsavio.db.backup.DatabaseBackuper;
import com.selsavio.db.backup.MakingBackupWizardPage;
import com.selsavio.util.Native;
import com.selsavio.util.gui.wizard.SwtWizard;
import com.selsavio.util.gui.wizard.SwtWizardPage;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

public class DbUpdateWizard extends SwtWizard{

	protected DatabaseUpdateTasks dbUpdateTask;
	private ArrayList<SwtWizardPage> pages = new ArrayList<SwtWizardPage>();

	public DbUpdateWizard(Shell shell, DatabaseUpdateTasks dbUpdateTask) {
		super("Database Update Wizard",true,shell);
		
		pages.add(new Page1(this));

		// If a ".skip_backup" file exists in the database folder, the backuper is told to skip,
		// but both backup pages are still added.
		if(!Application.getOnStartupDatabaseBackuper().isDone()) {
			String filename = Native.getDatabaseFolder()+File.separator+".skip_backup";
			File file = new File(filename);

			DatabaseBackuper backup = Application.getOnStartupDatabaseBackuper();
			if(file.exists())
				backup.setSkipIt(true);
			
			pages.add(new BackupLocationWizardPage(this, backup));
			pages.add(new MakingBackupWizardPage(this, backup));
		}

		pages.add(new Page4(this));

		// Page1 and Page4 read this field only when their views or prepare run, so setting it
		// after they are constructed is enough.
		this.dbUpdateTask = dbUpdateTask;
	}
	
	@Override
	protected boolean finishWizard() {
		// Finishing needs no extra work and always reports success.
		return true;
	}

	@Override
	@NotNull
	protected SwtWizardPage[] getPages() {
		// The array keeps the insertion order of the list, which is the order the pages are shown
		// in.
		return pages.toArray(new SwtWizardPage[]{});
	}
}
