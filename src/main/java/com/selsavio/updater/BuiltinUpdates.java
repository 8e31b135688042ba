/*
 * Holds the built-in update tasks in one static array, each instance created once when the class
 * loads. AccountModernizeTask appears twice, for the "UPS" and "FedEx" prefixes. Field
 * initializers in these tasks, such as library and data folder paths, are therefore resolved at
 * class load.
 */
package com.selsavio.updater;

import com.selsavio.cordage.updater.UpdateTask;

import org.jetbrains.annotations.NotNull;

public class BuiltinUpdates {
    @NotNull
    public static UpdateTask[] updates = {
            new _399FixBrokenImportMaps(),
            new _402InstallSampleMap2(),
            new _420InstallAddressBookMap(),
            new _PreferencesAndLicenceRelocation(),
            new _ImportMapsRelocation(),
            new _430StandardLandscapeRename(),
            new _510OrderStubsCleaner(),
            new _651RemoveOldStandardTrackingMap(),
            new MulticonfigurationSettingsUpdate(),
            new CorrectJsonSettingsUpdate(),
            new AddPackagingColumnToSettingsUpdate(),
            new AccountModernizeTask("UPS"),
            new AccountModernizeTask("FedEx"),
            new _730LinkedOrdersSectionEnable(),
            new RemoveObsoleteSettingsTempFilesUpdate(),
            new ReplaceOpenlinkOdbcPlaceholderJar(),
    };
}
