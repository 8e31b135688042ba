/*
 * On Windows, copies the OpenLink ODBC driver jar named in the CLASSPATH environment variable into
 * the writeable data folder as opljdbc.jar, when that copy is missing or its bytes differ.
 * needUpdate finds the source path and stores it in srcJar; doUpdate relies on it. doUpdate casts
 * the controller to Updater to report progress, copies with Guava and shows a restart dialog. IO
 * failures become UpdateCheckException or UpdateException carrying the IO message.
 */
package com.selsavio.updater;

import com.google.common.io.Files;
import com.selsavio.cordage.updater.CoreUpdater;
import com.selsavio.cordage.updater.UpdateCheckException;
import com.selsavio.cordage.updater.UpdateTask;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.orders.UpdateException;
import com.selsavio.util.Native;
import com.selsavio.util.gui.SStandardDialog;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Copies the OpenLink ODBC driver jar found on CLASSPATH into the writeable data folder as opljdbc.jar.
 */
public class ReplaceOpenlinkOdbcPlaceholderJar extends UpdateTask {

    /**
     * Set by needUpdate; null until then.
     */
    String srcJar = null;
    /**
     * Resolved when the task is constructed.
     */
    String destJar = Native.getWriteableDataFolder() + File.separator + "opljdbc.jar";

    @Override
    public void doUpdate(@NotNull CoreUpdater controller) throws UpdateException {
        ((Updater) controller).setOverallMessage("Setting up ODBC driver...");

        File srcFile = new File(srcJar);
        File destFile = new File(destJar);

        ((Updater) controller).setJobMessage("Making a local copy of OpenLink ODBC driver...");
        try {
            // Guava's Files.copy overwrites an existing destination.
            Files.copy(srcFile, destFile);
        } catch (IOException e) {
            throw new UpdateException("Error while copying ODBC driver: " + e.getMessage());
        }
        SStandardDialog.displayMessageDialog("Configuration of OpenLink ODBC driver has finished.\n" +
                "In order to use it, you have to restart ReadyShipper.", true);
    }

    @Override
    public boolean needUpdate() throws UpdateCheckException {
        if (!CoreUtil.isWindows()) return false;


        // look for the OpenLink driver on CLASSPATH
        srcJar = findOpenLinkJarForJava8();

        // No matching CLASSPATH entry means no update.
        if(srcJar == null) return false;

        File srcFile = new File(srcJar);
        if (!srcFile.exists()) return false;

        File destFile = new File(destJar);
        if (!destFile.exists()) {
            // destination file is not yet created - it will be created by doUpdate() method
            return true;
        }

        try {
            // Compares bytes; identical files need no copy.
            if (FileUtils.contentEquals(srcFile, destFile)) {
                // destination file already exists and is up-to-date
                return false;
            }
        } catch (IOException e) {
            throw new UpdateCheckException("Error while comparing ODBC drivers: " + e.getMessage());
        }


        // contents differ, so the local copy has to be replaced
        return true;
    }

    @Nullable
    private String findOpenLinkJarForJava8() {
        // Environment variable names are matched case-insensitively; entries of the first
        // CLASSPATH variable found are split on ";" and the first whose upper-cased text contains
        // "OPLJDBC4" is returned, e.g. "C:\a;C:\drv\opljdbc4.jar" gives "C:\drv\opljdbc4.jar".
        // Other variables are not searched once one matches.
        Map<String,String> env = System.getenv();
        for(String envName : env.keySet()) {
            if(!"CLASSPATH".equalsIgnoreCase(envName)) continue;

            String[] paths = env.get(envName).split(";");
            for(String path : paths) {
                if(path.toUpperCase().contains("OPLJDBC4")) {
                    return path;
                }
            }
            return null;
        }
        return null;
    }

    @Override
    public boolean isAutomatic() {
        return true;
    }

    @Override
    public boolean isEarlyStage() {
        return true;
    }
}
