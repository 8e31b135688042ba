/*
 * Adapts one ExportOrderMap to the ExportType contract: the map's name gives the display name
 * (tagged "[CSV] ") and the file-name prefix, files end in ".csv", and writing is handed to a
 * CustomMapOrderExporter built over the same map.
 */
package com.selsavio.plugins.modules.ftp;

import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.tablestorage.CustomMapOrderExporter;
import com.selsavio.cordage.tablestorage.ExportOrderMap;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public class CsvExportType extends ExportType {

    private final ExportOrderMap csvMap;

    public CsvExportType(ExportOrderMap csvMap) {
        this.csvMap = csvMap;
    }

    @Override
    @NotNull
    public String getName() {
        return "[CSV] " + csvMap.getName();
    }

    @Override
    public String getFileNamePrefix() {
        return csvMap.getName();
    }

    @Override
    public String getFileNameSuffix() {
        return ".csv";
    }

    @Override
    public BackgroundTask createFileExportThread(File targetFile, long[] ordersToExport) {
        return new CustomMapOrderExporter(targetFile, ordersToExport, csvMap);
    }

}
