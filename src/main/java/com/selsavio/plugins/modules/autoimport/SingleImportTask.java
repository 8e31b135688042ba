/*
 * Runs a single automatic order import on a BatchImportThread and keeps the ids of the orders it
 * imported. doImport starts the thread and blocks until it ends, then adds the thread's imported
 * ids to importedOrders. Subclasses replace doImport but reuse the same fields. cancel first
 * cancels the base task and then stops the batch thread held in currentBatchImportTask if it is
 * still running.
 */
package com.selsavio.plugins.modules.autoimport;

import com.selsavio.autoimport.AutoImportTask;
import com.selsavio.cordage.data.OrderImporter;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.data.BatchImportThread;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SingleImportTask extends AutoImportTask {
  private Logger log = Logger.getLogger(SingleImportTask.class);

  @Nullable
  public OrderImporter orderImporter;
  protected AutoImportPlugin autoImport;

  public boolean overwriteExistingOrders;
  /**
   * Kept in a field so that cancel, called from another thread, can reach the thread that doImport
   * is waiting on.
   */
  protected BatchImportThread currentBatchImportTask;

  @NotNull
  protected ArrayList<Long> importedOrders = new ArrayList<Long>();

  public SingleImportTask(AutoImportPlugin autoImport) {
    this.autoImport = autoImport;
    setName(String.format("Auto-import of %s orders", getOrdersName()));
  }

  @NotNull
  protected String getImporterName() {
    return "FTP/Directory/ODBC";
  }

  @NotNull
  protected long[] getImportedIds() {
    return CoreUtil.toLong(importedOrders);
  }

  @NotNull
  protected String getOrdersName() {
    return "FTP/Directory/ODBC";
  }

  public int getImportedOrdersCount() {
    return importedOrders.size();
  }

  protected void doImport() throws Exception {
    // The Runnable passed in disposes the importer, so orderImporter must be set before doImport
    // runs.
    currentBatchImportTask = new BatchImportThread(orderImporter, overwriteExistingOrders, new Runnable() {
      public void run() {
        orderImporter.dispose();
      }
    }, true, true);
    currentBatchImportTask.start();
    try {
      currentBatchImportTask.join();
    }
    catch (InterruptedException e) {
      // An interrupted wait is only logged; whatever ids the thread reports are still added below.
      log.error(e, e);
    }
    importedOrders.addAll(currentBatchImportTask.getImportedTids());
  }

  @NotNull
  public String getWorkTask() {
    return "Single Auto Import Task";
  }

  public void cancel() {
    super.cancel();
    stopCurrentBatchImportTaskIfItsRunning();
  }

  protected void stopCurrentBatchImportTaskIfItsRunning() {
    // The isAlive check avoids cancelling a thread that has not been started or has already
    // finished.
    if (currentBatchImportTask != null && currentBatchImportTask.isAlive()) {
      currentBatchImportTask.cancel();
    }
  }
}
