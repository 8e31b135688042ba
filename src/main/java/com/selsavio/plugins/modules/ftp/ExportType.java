/*
 * Abstract export format supplying a display name, a file-name prefix and suffix, and a background
 * task that writes the given orders to a file; toString returns the display name.
 */
package com.selsavio.plugins.modules.ftp;

import com.selsavio.cordage.base.BackgroundTask;

import java.io.File;

public abstract class ExportType {

    public abstract String getName();
    
    public abstract String getFileNamePrefix();
    
    public abstract String getFileNameSuffix();

    public abstract BackgroundTask createFileExportThread(File targetFile, long[] ordersToExport);

    @Override
    public String toString() {
        return getName();
    }

}
