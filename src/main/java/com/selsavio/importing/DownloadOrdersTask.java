package com.selsavio.importing;

import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;

/**
 * This class downloads new orders.
 * @see GetNewOrdersTask
 */
public abstract class DownloadOrdersTask extends BaseDownloadOrdersTask {
    /**
     * Download orders since this time.
     */
    @Nullable
    public DateTime since;

    /**
     * When set, the download has saved its orders itself, and GetNewOrdersTask takes the saver's
     * results instead of running its own save step.
     */
    @Nullable
    protected DownloadOrderSaver orderSaver;

    @Nullable
    public DownloadOrderSaver getOrderSaver() {
        return orderSaver;
    }
}
