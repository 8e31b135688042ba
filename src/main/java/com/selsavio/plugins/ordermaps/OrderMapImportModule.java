/*
 * Wraps one order map as an import module, labelling it by the map's source type and handing out a
 * parser for it. A CSV map gets the CSV labels and a CSVMapParser; every other source type gets
 * the ODBC labels and an OdbcMapParser. Only the name and description fall back to generic text
 * when the map is null; the combo line, toString and importer read the map directly.
 */
package com.selsavio.plugins.ordermaps;

import com.selsavio.cordage.data.OrderImporter;
import com.selsavio.cordage.mapwizard.RSMap;
import com.selsavio.cordage.plugins.ordermaps.CSVMapParser;
import com.selsavio.cordage.plugins.ordermaps.OdbcMapParser;
import com.selsavio.cordage.plugins.ordermaps.OrderMap;
import com.selsavio.importing.ImportExportModule;

import java.io.File;
import java.io.FileFilter;

import javax.swing.JMenu;

import org.jetbrains.annotations.Nullable;

public class OrderMapImportModule extends ImportExportModule {
    /**
     * Fixed at construction and may be null, which only getName and getDescription handle.
     */
    private final OrderMap map;

    public String getName() {
        if (map != null) {
            if (map.getSourceType() == RSMap.MapType.CSV)
                return map.getName() + " CSV Importer";
            else
                return map.getName() + " ODBC Importer";
        } else
            return "Map Importer";
    }

    public String getDescription() {
        if (map != null) {
            if (map.getSourceType() == RSMap.MapType.CSV)
                return "Imports CSV files.";
            else
                return "Imports ODBC files.";
        } else
            return "Imports CSV or ODBC files.";
    }

    public boolean isBuiltIn() {
        return true;
    }

    public OrderMapImportModule(OrderMap map) {
        this.map = map;
    }

    public String getDebugName() {
        return "OrderMap Importer Module V" + this.getVersion();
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

    /**
     * Also serves as toString, so a CSV map named Orders shows as "Orders CSV".
     */
    public String getParserComboLine() {
        if (map.getSourceType() == RSMap.MapType.CSV)
            return map.getName() + " CSV";
        else
            return map.getName() + " ODBC";
    }

    public String toString() {
        return getParserComboLine();
    }

    /**
     * Each call builds a new parser bound to this map.
     */
    public OrderImporter getOrderImporter() {
        if (map.getSourceType() == RSMap.MapType.CSV)
            return new CSVMapParser(map);
        else
            return new OdbcMapParser(map);
    }

    /**
     * The filter accepts names ending in ".csv" in any letter case, whatever the map's source
     * type.
     */
    public FileFilter getAutoFileFilter() {
        FileFilter fileFilter = new FileFilter() {
            public boolean accept(File file) {
                String filename = file.getName();
                // Names of three characters or fewer cannot hold the four-character suffix and are
                // rejected; "a.csv" (length 5) passes because substring(1) is ".csv".
                if (filename.length() > 3)
                    return (filename.substring(filename.length() - 4).equalsIgnoreCase(".csv"));
                return false;

            }
        };
        return fileFilter;
    }
}
