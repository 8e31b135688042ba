/*
 * Registers a Network Solutions XML import plugin. It supplies display names, reports that it can
 * import and has a combo entry, and returns a new NetworkSolutionsParser on each getParser call.
 * Manual dialogs get label and pattern arrays; automatic scans get a suffix filter.
 */
package com.selsavio.plugins.modules.networksolutionsxml;

import com.selsavio.importing.ImportExportModule;
import com.selsavio.orders.Parser;
import com.selsavio.plugins.PluginUI;

import java.io.File;
import java.io.FileFilter;

import org.jetbrains.annotations.NotNull;

public class NetworkSolutionsImportModule extends ImportExportModule {

    public NetworkSolutionsImportModule() {
        super();
        pluginUI = new PluginUI(this);
    }

    @NotNull
    @Override
    public String getName() {
        return "Network Solutions XML Importer";
    }

    @Override
    public String getDescription() {
        return "Allows the import of NetworkSolutions XML files.";
    }

    @Override
    public String getDebugName() {
        return "Network Solutions XML Importer Module V" + getVersion();
    }

    public boolean hasImporterFunctionality() {
        return true;
    }

    public boolean hasImporterComboLine() {
        return true;
    }

    public String getParserComboLine() {
        return "Network Solutions XML";
    }

    @Override
    public String toString() {
        // Returns the combo label, so anything that shows this module through toString displays
        // the same text.
        return getParserComboLine();
    }

    public Parser getParser() {
        return new NetworkSolutionsParser();
    }

    public String getImportProgressTitleBarString() {
        return "Network Solutions XML";
    }

    public String[][] getManualFileFilter() {
        // Row 0 holds labels and row 1 their patterns, paired by column.
        return new String[][]{
                {"Network Solutions Files (*.xml)", "All Files (*.*)"},
                {"*.xml", "*.*"}};
    }

    public FileFilter getAutoFileFilter() {
        return new FileFilter() {
            public boolean accept(File file) {
                String filename = file.getName();
                // The length check keeps substring's start index at zero or above. For "a.XML"
                // (length 5), substring(1) is ".XML", which matches ignoring case.
                return filename.length() > 3 &&
                        filename.substring(filename.length() - 4).equalsIgnoreCase(".xml");
            }
        };
    }

}
