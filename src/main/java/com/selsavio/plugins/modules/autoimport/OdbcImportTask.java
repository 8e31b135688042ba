/*
 * Runs one ODBC order import. It starts the parser, hands it to a BatchImportThread that disposes
 * the parser when done, waits for that thread, and adds its imported ids to the list inherited
 * from SingleImportTask.
 */
package com.selsavio.plugins.modules.autoimport;

import com.selsavio.cordage.plugins.ordermaps.OdbcMapParser;
import com.selsavio.data.BatchImportThread;

import org.apache.log4j.Logger;

public class OdbcImportTask extends SingleImportTask {
  private Logger log = Logger.getLogger(OdbcImportTask.class);
  private Logger trace = Logger.getLogger("trace");

  public OdbcMapParser orderODBCImporter;
  /**
   * Declares its own flag, which hides the inherited overwriteExistingOrders, so only a value set
   * through an OdbcImportTask reference reaches doImport.
   */
  public boolean overwriteExistingOrders;

  public OdbcImportTask(AutoImportPlugin autoImport) {
    super(autoImport);
  }

  @Override
  protected void doImport() throws Exception {
    trace.info("Auto import of " + orderODBCImporter.getName());
    orderODBCImporter.startImport(true);

    currentBatchImportTask = new BatchImportThread(orderODBCImporter, overwriteExistingOrders, new Runnable() {
      public void run() {
        orderODBCImporter.dispose();
      }
    }, true, true);
    currentBatchImportTask.start();
    try {
      currentBatchImportTask.join();
    }
    catch (InterruptedException e) {
      log.error(e, e);
    }
    importedOrders.addAll(currentBatchImportTask.getImportedTids());
  }
}
