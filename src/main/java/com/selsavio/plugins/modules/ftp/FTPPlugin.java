/*
 * Plugin entry point for the FTP exporter: initialize installs an FTPPluginUI and publishes this
 * object as the shared instance. The plugin also persists the name of the last chosen export type
 * so the dialog can reselect it.
 */
package com.selsavio.plugins.modules.ftp;

import com.selsavio.cordage.plugins.Plugin;
import com.selsavio.cordage.plugins.SettingPropertyAccessor;
import com.selsavio.cordage.util.PropertyAccessor;
import com.selsavio.plugins.PluginUI;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Menu;
import org.jetbrains.annotations.Nullable;

public class FTPPlugin extends Plugin {

    /**
     * Null until initialize runs; FTPSettings reads it once when that class loads, so the settings
     * must not be touched earlier.
     */
    private static FTPPlugin instance;
    
    private PropertyAccessor<String> selectedExportType =
        new SettingPropertyAccessor<String>("selectedExportType");

    public String getName() {
        return "FTP Exporter";
    }

    public String getDescription() {
        return "Exports CSV shipping data to an FTP location.";
    }

    public static synchronized FTPPlugin getInstance() {
        return instance;
    }

    protected Menu buildMenu(Menu parent, ArrayList<PluginUI.MenuDescriptor> adMenus) {
        return new FTPMenu(parent, this).getMenu();
    }

    public String getDebugName() {
        return "FTP Module";
    }

    public boolean initialize() {
        pluginUI = new FTPPluginUI(this);
        instance = this;
        return true;
    }

    @Nullable
    public String getSelectedExportType() {
        // Marked nullable; the controller handles a missing or unknown name by falling back to the
        // first type.
        return selectedExportType.getValue(this);
    }

    public void setSelectedExportType(String selectedExportType) {
        this.selectedExportType.setValue(this, selectedExportType);
    }
}
