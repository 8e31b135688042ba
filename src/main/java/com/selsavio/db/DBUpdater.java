/*
 * Decides at startup whether the database needs updating and drives the update, but only when
 * running as a server. A DatabaseUpdateTasks instance searches for an update path. A missing path
 * stops the database and exits, and an empty path means there is nothing to do. With existing data
 * the update runs through a wizard on the UI thread; otherwise the main task runs directly.
 */
package com.selsavio.db;

import com.selsavio.base.Application;
import com.selsavio.base.SwtThread;
import com.selsavio.ui.updates.dbwizard.DbUpdateWizard;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Searches for, verifies, and applies database updates.
 */
public class DBUpdater {
  private static Logger log = Logger.getLogger(DBUpdater.class);
  private static Logger trace = Logger.getLogger("trace");

  @Nullable
  private static DBUpdater global = null;

  private DBUpdater() {}

  @Nullable
  public static synchronized DBUpdater getInstance() {
    // Created lazily on first call; synchronized so concurrent callers share one instance.
    if (global == null) {
      global = new DBUpdater();
    }
    return global;
  }

  public synchronized void update() {
    if (!Application.isServer()) {
      trace.info("Skipping Database Update since we are not running a Server.");
      return;
    }
    DatabaseUpdateTasks dbUpdateTask = new DatabaseUpdateTasks();
    dbUpdateTask.pathFinderTask.callWithoutFail();

    // Exit if we couldn't find a path to the current database.
    if (dbUpdateTask.pathFinderTask.path == null) {
      Application.getSharedApplication().displayErrorDialog("ReadyShipper was unable to update your database to the most current version. You might be running an old version of ReadyShipper.", true);
      Database.shutdown();
      Application.exit(1);
    }

    // No changes, continue.
    if (dbUpdateTask.pathFinderTask.path.size() == 0) {
      return;
    }

    if (dbUpdateTask.pathFinderTask.hasExistingData) {
      // syncExec blocks this thread until the wizard's run returns, so mainTask is checked only
      // after the user finishes or cancels.
      SwtThread.syncExec(new Runnable() {
        public void run() {
          DbUpdateWizard wizard = new DbUpdateWizard(SwtThread.getDisplay().getActiveShell(), dbUpdateTask);
          wizard.open();
        } });

      // Exit if the user cancelled the upgrade.
      if (!dbUpdateTask.mainTask.isDone()) {
        Database.shutdown();
        Application.exit(1);
      }
    } else {
      trace.info("Database prepare mode.");
      // With no existing data to protect, the update runs without the wizard and blocks until
      // finish returns.
      dbUpdateTask.mainTask.start().finish();
    }
  }

}
