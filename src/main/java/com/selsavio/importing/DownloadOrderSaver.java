package com.selsavio.importing;

import com.selsavio.cordage.orders.Order;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * During downloading we save the orders one by one instead of
 * accumulating them in RAM.
 */
public class DownloadOrderSaver {
    @NotNull
    private static final Logger trace = Logger.getLogger("trace");

    @NotNull
    private SaveAsShadowOrdersIfNotAlreadyImportedTask saveTask;

    public DownloadOrderSaver(@NotNull Importer importer) {
        saveTask = new SaveAsShadowOrdersIfNotAlreadyImportedTask(importer);
        // Marked as started because it is fed one order at a time and never run through call.
        saveTask.setStarted(true);
    }

    public void processOne(@NotNull Order order) {
        saveTask.processOne(order);
    }

    public SaveAsShadowOrdersIfNotAlreadyImportedTask getSaveTask() {
        return saveTask;
    }
}
