package com.selsavio.importing;

import com.selsavio.cordage.base.Task;
import com.selsavio.cordage.util.CoreUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Redownload given orders and save them as shadow orders.
 * This class is an example of poly task - similar to batch file - which calls other tasks sequentially
 */
public class FullOrdersDownloadTask extends Task<Object> {
    private SaveAsShadowOrdersTask process;

    @Nullable
    private DownloadGivenOrdersTask redownload = null;

    /**
     * Any failure to create the redownload task comes out as a RuntimeException.
     */
    public FullOrdersDownloadTask(@NotNull Importer importer, long[] sourceIds) {
        try {
            redownload = importer.createDownloadGivenOrdersTask();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        redownload.ids = sourceIds;

        process = new SaveAsShadowOrdersTask(importer);
        process.downloadOrdersTask = redownload;
    }

    @Override
    public Object call() throws Exception {
        // Runs the redownload and then the save step, stopping between them if cancelled.
        call(redownload);

        if (isCancelling()) {
            acknowledgeCancel();
            return null;
        }

        call(process);

        return null;
    }

    @NotNull
    public long[] getIds() {
        // Valid only after call has run the save step.
        return CoreUtil.toLong(process.ids);
    }

    public boolean isCancelAllowed() {
        return true;
    }
}
