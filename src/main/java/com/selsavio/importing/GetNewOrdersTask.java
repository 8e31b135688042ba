/*
 * Downloads new orders through an importer and saves them as shadow orders. The constructor
 * creates the importer's download task and a save task that reads from it. call runs the download,
 * stops on cancellation, and then either runs the save task or adopts the save task of the
 * download's DownloadOrderSaver. getIds and hasNoNewOrdersFound read whichever save task ends up
 * in process.
 */
package com.selsavio.importing;

import com.selsavio.cordage.base.Task;
import com.selsavio.cordage.util.CoreUtil;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;

/**
 * Download new orders through an importer and save the downloaded orders as shadow ones in the local database.
 * @see DownloadOrdersTask
 */
public class GetNewOrdersTask extends Task {
    private final Logger log = Logger.getLogger(GetNewOrdersTask.class);

    private final DownloadOrdersTask download;

    @NotNull
    private SaveAsShadowOrdersIfNotAlreadyImportedTask process;

    public boolean completed = false;

    @NotNull
    private final Importer importer;

    public GetNewOrdersTask(@NotNull Importer importer, @Nullable DateTime since) throws Exception {
        this.importer = importer;
        setName(String.format("%s Order Import", importer.getOrdersName()));

        download = importer.createDownloadOrdersTask();
        download.since = since;

        process = new SaveAsShadowOrdersIfNotAlreadyImportedTask(importer);
        process.downloadOrdersTask = download;
    }

    public Object call() throws Exception {
        call(download);

        // Checks both this task's cancel state and the download's own, since the download can
        // report cancellation separately.
        if (isCancelling() || download.wasCancelled()) {
            acknowledgeCancel();
            return null;
        }

        @Nullable
        DownloadOrderSaver orderSaver = download.getOrderSaver();
        if (orderSaver == null) {
            call(process);
        } else {
            // When the download saved orders one by one through its saver, that saver's task
            // replaces process, and the save task built in the constructor is never run.
            process = orderSaver.getSaveTask();
        }

        // completed is set only when call finishes without cancellation.
        completed = true;
        return null;
    }

    public long[] getIds() {
        return CoreUtil.toLong(process.ids);
    }

    public boolean isCancelAllowed() {
        return true;
    }

    public boolean hasNoNewOrdersFound() {
        return process.hasZeroOrdersImported();
    }
}
