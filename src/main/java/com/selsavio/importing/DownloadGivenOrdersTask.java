package com.selsavio.importing;

/**
 * Redownload given orders.
 * @see FullOrdersDownloadTask
 */
public abstract class DownloadGivenOrdersTask extends BaseDownloadOrdersTask {
    /**
     * IDs of orders to redownload
     */
    public long[] ids;
}
