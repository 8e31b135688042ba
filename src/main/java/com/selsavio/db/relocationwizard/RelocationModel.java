/*
 * Holds the relocation state and moves the local MySQL data directory. The constructor records
 * whether relocation is needed and the current and target data paths. runWizardIfRelocationNeeded
 * opens the wizard synchronously on the SWT thread only in that case. doRelocation copies the
 * directory, then tries a plain delete and, on Windows only, a helper executable. It records the
 * copied and removed flags and a user-facing results message that the wizard pages read.
 */
package com.selsavio.db.relocationwizard;

import com.selsavio.base.Application;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.db.DatabaseMySqlLocal;
import com.selsavio.db.backup.DatabaseBackuper;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class RelocationModel {

    private static final Logger trace = Logger.getLogger( "trace" );

    private static final Logger log = Logger.getLogger( RelocationModel.class );

    private final boolean isRelocationNeeded;

    private final String currentDatabaseDataDir;

    private final String newDatabaseDataDir;

    private boolean copied = false;

    private boolean removed = false;

    private String results = "";

    public RelocationModel() {
        // Relocation is needed only when the database is not already at the unified location.
        isRelocationNeeded = !DatabaseMySqlLocal.hasUnifiedLocation();
        currentDatabaseDataDir = DatabaseMySqlLocal.determineInstanceLocation().getDataDir().getAbsolutePath();
        newDatabaseDataDir = DatabaseMySqlLocal.getUnifiedLocation().getDataDir().getAbsolutePath();
    }

    public void runWizardIfRelocationNeeded() {
        if( isRelocationNeeded() ) {
            SwtThread.syncExec( new Runnable() {

                @Override
                public void run() {
                    // prepare and run relocation wizard
                    DbRelocationWizard wizard = new DbRelocationWizard( RelocationModel.this );
                    wizard.open();
                }
            } );
        }
    }

    private boolean isRelocationNeeded() {
        return isRelocationNeeded;
    }

    public String getCurrentDatabaseDataDir() {
        return currentDatabaseDataDir;
    }

    public String getNewDatabaseDataDir() {
        return newDatabaseDataDir;
    }

    public void doRelocation() {
        // Removal is tried only after a successful copy, so a failed copy leaves the old data in
        // place and removed false.
        copied = copy( getCurrentDatabaseDataDir(), getNewDatabaseDataDir() );
        if( !copied ) {
            return;
        }
        // The helper runs only when the plain delete fails; results keeps remove's message unless
        // the helper itself throws or succeeds.
        removed = removeOldDir() || removeOldDirWithAdminPriveleges();
        if( removed ) {
            results = "Database data directory was successfully relocated";
        }
    }

    public String getResults() {
        return results;
    }

    public boolean removeOldDir() {
        return remove( getCurrentDatabaseDataDir() );
    }

    private boolean removeOldDirWithAdminPriveleges() {
        if( CoreUtil.isWindows() ) {
            // On other platforms a failed plain delete is final and results keeps remove's
            // message.
            return runRemoveProgramWithAdminPrivileges();
        } else {
            return false;
        }
    }

    private boolean runRemoveProgramWithAdminPrivileges() {
        // The executable name is appended directly to the application path, and cmd.exe receives
        // the result in quotes.
        String commandLine = "cmd.exe /c \"" + Application.getSharedApplication().getPath()
                + "ReadyShipper_Remove_Old_DatabaseData.exe\"";
        trace.info( "Running " + commandLine );

        try {
            Process p = Runtime.getRuntime().exec( commandLine );
            // This blocks the calling thread until the helper exits, and only exit code 0 counts
            // as removed.
            int errorcode = p.waitFor();
            return errorcode == 0;
        } catch( Exception e ) {
            log.info( e, e );
            results = "Remove database dir program execution failed: " + e.getMessage();
            return false;
        }
    }

    private boolean remove( String dir ) {
        trace.info( String.format( "Removing %s", dir ) );
        try {
            FileUtils.deleteDirectory( new File( getCurrentDatabaseDataDir() ) );
            return true;
        } catch( IOException e ) {
            log.info( e, e );
            // The message names the old directory so that the user can delete it by hand.
            results = String
                    .format(
                            "Unable to remove old database directory (%s). Please remove old database data directory located "
                                    + "at %s "
                                    + "and restart ReadyShipper.", e.getMessage(), getCurrentDatabaseDataDir() );
        }
        return false;
    }

    private boolean copy( String sourceDir, String destinationDir ) {
        trace.info( String.format( "Copying %s to %s", sourceDir, destinationDir ) );
        try {
            // On failure this method does not clean up the destination, so files already copied
            // stay there.
            FileUtils.copyDirectory( new File( getCurrentDatabaseDataDir() ), new File( getNewDatabaseDataDir() ) );
            return true;
        } catch( IOException e ) {
            log.info( e, e );
            // notify that the library will not be relocated
            results = "Unable to copy database dir: " + e.getMessage();
        }
        return false;
    }

    public boolean isCopied() {
        return copied;
    }

    public boolean isRemoved() {
        return removed;
    }

    public DatabaseBackuper getBackuper() {
        // Fetched from the application on each call; the wizard reads its isDone state to decide
        // whether to show the backup pages.
        return Application.getOnStartupDatabaseBackuper();
    }
}
