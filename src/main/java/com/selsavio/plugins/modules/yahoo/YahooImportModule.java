/*
 * Registers an importer plugin for Yahoo! store XML order files. It supplies the labels shown for
 * the importer, reports importer support but no menu, and returns a new YahooParser on each
 * getParser call. Two file filters are offered: a manual filter of labels paired with glob
 * patterns, and an automatic filter that accepts names ending in ".xml" regardless of case.
 */
package com.selsavio.plugins.modules.yahoo;

import com.selsavio.importing.ImportExportModule;
import com.selsavio.orders.Parser;
import com.selsavio.plugins.PluginUI;

import java.io.File;
import java.io.FileFilter;

import javax.swing.JMenu;

import org.jetbrains.annotations.Nullable;

public class YahooImportModule extends ImportExportModule {
    public YahooImportModule() {
        this.pluginUI = new PluginUI(this);
    }

    public String getName() {
        return "Yahoo! Importer";
    }

    public String getDescription() {
        return "Allows the import of Yahoo! Store XML files.";
    }

    public String getDebugName() {
        return "Yahoo! XML Importer Module V" + getVersion();
    }

    public boolean hasImporterFunctionality() {
        return true;
    }

    public boolean hasMenu() {
        return false;
    }

    @Nullable
    public JMenu getMenu() {
        return null;
    }

    public boolean hasImporterComboLine() {
        return true;
    }

    public String getParserComboLine() {
        return "Yahoo! XML";
    }

    @Override
    public String toString() {
        // Anything that displays this module through toString shows the same label as the parser
        // combo line.
        return getParserComboLine();
    }

    public Parser getParser() {
        return new YahooParser();
    }

    public String getImportProgressTitleBarString()  {
        return "Yahoo! XML";
    }

    public String[][] getManualFileFilter() {
        // Row 0 holds the labels and row 1 the patterns; entries at the same index belong
        // together.
        return new String[][] {{ "Yahoo! XML Files (*.xml)", "All Files (*.*)"},
                { "*.xml", "*.*"}};
    }

    public FileFilter getAutoFileFilter() {
        FileFilter fileFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                String filename = file.getName();
                // The length check keeps the substring start from going negative. For example,
                // "a.XML" yields ".XML" and is accepted, while a three-character name is rejected
                // outright.
                return filename.length() > 3 && filename.substring(filename.length()-4).equalsIgnoreCase(".xml");
            }
        };
        return fileFilter;
    }
}
