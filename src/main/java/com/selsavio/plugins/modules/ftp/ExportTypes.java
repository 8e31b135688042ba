/*
 * Lists the available export types in combo order, with one CSV type for each stored
 * ExportOrderMap and a TrueExportType last, and looks types up by exact display name.
 */
package com.selsavio.plugins.modules.ftp;

import com.selsavio.cordage.tablestorage.ExportOrderMap;
import com.selsavio.cordage.tablestorage.ExportOrderMapsManager;
import com.selsavio.cordage.util.CoreUtil;

import java.util.ArrayList;

import org.jetbrains.annotations.Nullable;

public class ExportTypes extends ArrayList<ExportType>{

    public static ExportTypes all() {
        ExportTypes all = new ExportTypes();
        for (ExportOrderMap map :  ExportOrderMapsManager.getInstance().getMaps()) {
            all.add(new CsvExportType(map));
        }
        all.add(new TrueExportType());
        return all;
    }

    public String[] getNames() {
        return CoreUtil.toString(this.toArray());
    }

    @Nullable
    public ExportType findByName(String exportTypeName) {
        // A linear scan returns the first match, so duplicate names resolve to the earlier entry;
        // no match or a null name gives null.
        for (ExportType each : this) {
            if (each.getName().equals(exportTypeName)){
                return each;
            }
        }
        return null;
    }

}
