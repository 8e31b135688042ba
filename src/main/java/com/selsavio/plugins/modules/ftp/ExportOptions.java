/*
 * Holds what one export will send: the order ids, the chosen ExportType and the remote file name.
 * The name is regenerated from the type whenever the type changes, discarding any name typed
 * earlier; a CSV map named "Orders" gives "Orders-" plus the current timestamp plus ".csv".
 */
package com.selsavio.plugins.modules.ftp;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

public class ExportOptions {
    private long[] ordersToExport;
    private String fileName;
    private ExportType exportType;

    public ExportOptions(long[] ordersToExport) {
        this.ordersToExport = ordersToExport;
        // No type is set yet, so this first name has no prefix or suffix, only "-" and the
        // timestamp.
        setGeneratedFileName();
    }

    public void setGeneratedFileName() {
        setFileName(generateFileName());
    }

    @NotNull
    private String generateFileName() {
        return getPrefix()
                + "-"
                + getDateTime()
                + getSuffix();
    }

    private String getDateTime() {
        return new DateTime().toString("ddMMYY-HHmmssms");
    }

    private String getSuffix() {
        return getExportType() != null ? getExportType().getFileNameSuffix() : "";
    }

    private String getPrefix() {
        return getExportType() != null ? getExportType().getFileNamePrefix() : "";
    }

    public long[] getOrdersToExport() {
        return ordersToExport;
    }

    /**
     * Replacing the orders leaves the file name unchanged.
     */
    public void setOrdersToExport(long[] ordersToExport) {
        this.ordersToExport = ordersToExport;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public ExportType getExportType() {
        return exportType;
    }

    public void setExportType(ExportType exportType) {
        this.exportType = exportType;
        setGeneratedFileName();
    }

}
