/*
 * Moves preferences.dat and license.dat from the folder given by Native.getPreferencesFolder to
 * the one given by Application.getPreferencesFolder. Each file is moved only if it exists at the
 * old location, so either one can be missing. needUpdate is true while at least one is still
 * there. As an early-stage automatic task, the Updater considers it only during EARLY_STARTUP and
 * runs it without prompting.
 */
package com.selsavio.updater;

import com.selsavio.base.Application;
import com.selsavio.cordage.updater.CoreUpdater;
import com.selsavio.cordage.updater.UpdateCheckException;
import com.selsavio.cordage.updater.UpdateTask;
import com.selsavio.orders.UpdateException;
import com.selsavio.util.Native;
import com.selsavio.util.SUtility;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * Moves preferences.dat and license.dat from the old preferences folder to the application's preferences folder
 */
public class _PreferencesAndLicenceRelocation extends UpdateTask {

    @Override
    public void doUpdate(@NotNull CoreUpdater controller) throws UpdateException {
        ((Updater)controller).setOverallMessage("Moving preferences.dat and license.dat to the Library Folder...");

        // The paths come from the getter methods, so needUpdate and doUpdate resolve the same
        // locations.
        File oldPreferences = new File(getOldPreferencesFilePath());
        File oldLicense = new File(getOldLicenseFilePath());

        File newPreferences = new File(getNewPreferencesFilePath());
        File newLicense = new File(getNewLicenseFilePath());

        // The two moves are independent; a missing preferences file does not stop the license file
        // from moving.
        if (oldPreferences.exists()) {
            ((Updater)controller).setJobMessage("Moving preferences.dat...");
            SUtility.moveFile(oldPreferences, newPreferences);
        }
        if (oldLicense.exists()) {
            ((Updater)controller).setJobMessage("Moving license.dat...");
            SUtility.moveFile(oldLicense, newLicense);
        }
    }

    @Override
    public boolean needUpdate() throws UpdateCheckException {
        return new File(getOldPreferencesFilePath()).exists() || new File(getOldLicenseFilePath()).exists();
    }

    /**
     * The old and new paths differ only in which folder getter supplies the directory; the file
     * names are the same.
     */
    public String getOldPreferencesFilePath() {
        return Native.getPreferencesFolder() + File.separator + "preferences.dat";
    }

    public String getOldLicenseFilePath() {
        return Native.getPreferencesFolder() + File.separator + "license.dat";
    }

    public String getNewPreferencesFilePath() {
        return Application.getPreferencesFolder() + File.separator + "preferences.dat";
    }

    public String getNewLicenseFilePath() {
        return Application.getPreferencesFolder() + File.separator + "license.dat";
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
