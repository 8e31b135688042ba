/*
 * Runs the chain of schema updaters chosen by the path finder, one after another, and reports
 * progress through workDone and totalWork. The path finder must have run first, because call reads
 * its path list. A failing updater ends the application, and finishing every step removes the
 * skip-backup marker.
 */
package com.selsavio.db;

import com.selsavio.base.Application;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.util.Native;
import com.selsavio.util.gui.SStandardDialog;

import java.io.File;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DatabaseUpdateMain extends BackgroundTask {

	private static Logger log = Logger.getLogger(DatabaseUpdateMain.class);
	private static Logger trace = Logger.getLogger("trace");

	private final DatabaseUpdateTasks dbTask;
	protected SMDBUpdater currentTask;

	public DatabaseUpdateMain(DatabaseUpdateTasks dbTask) {
		super("Database Backup Task");
		// Stays -1 until call knows how many steps there are.
		totalWork = -1;
		this.dbTask = dbTask;
	}

	@Override
	@Nullable
	public Object call() throws Exception {

		ArrayList<SMDBUpdater> path = dbTask.pathFinderTask.path;
		
		// With nothing to apply, this reports 1 of 1 done so progress shows as complete.
		if (path.size()==0) {
			totalWork = 1;
			workDone = 1;
			return null;
		}

		// The marker name is fixed inside the database folder. It is created on failure before
		// exit and deleted only after every step succeeds.
		String filename = Native.getDatabaseFolder() + File.separator + ".skip_backup";
		File file = new File(filename);
		
		totalWork = path.size();
		for (int i=0; i<path.size(); i++) {
			
			currentTask = path.get(i);

			trace.info("Executing " + path.get(i).getClass().toString());
			
			// Updaters report failure through their error field; an exception thrown here
			// propagates out of call instead.
			currentTask.call();
			
			if ( currentTask.error != null ) {
				log.error(currentTask.error, currentTask.error);
				
				SStandardDialog dialog = new SStandardDialog("SelsaVio Updater",
						"ReadyShipper needs to restart to finish updating your database.\n\nClick the \"OK\" button below and restart ReadyShipper.\n\nIf you require additional assistance, please contact SelsaVio support.",
						SStandardDialog.Icon.ERROR, SStandardDialog.Options.OK, true);
				dialog.open();
				// The marker is written before the database is shut down and the process exits
				// with status 1.
				file.createNewFile();
				Database.shutdown();
				Application.exit(1);
			} 
			
			workDone++;
		}

		file.delete();
		return null;
	}
	
	public SMDBUpdater getCurrentTask() {
		return currentTask;
	}

	@Override
	@NotNull
	public String getWorkTask() {
		return "Updating database...";
	}

}
