/*
 * Runs an import by order ID with one OrderImporter. open starts the import source and shows a
 * KeyedImportController; its first Runnable runs doImport and its second disposes the importer.
 * Each doImport sets ID criteria from the dialog, resets the importer if it was already used, and
 * runs a BatchImportThread under a progress dialog. Completion is posted back through SwtThread to
 * notify the controller, which allows repeated imports from the same dialog.
 */
package com.selsavio.ui.importdialog;

import com.selsavio.base.Application;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.data.OrderImporter;
import com.selsavio.cordage.data.criteria.OrderIdCriterion;
import com.selsavio.cordage.data.criteria.OrderIdRangeCriteria;
import com.selsavio.cordage.util.SProgressDialogInterface;
import com.selsavio.data.BatchImportThread;
import com.selsavio.data.OrderImporterSourceUI;
import com.selsavio.ui.keyedimportdialog.KeyedImportController;
import com.selsavio.util.gui.SProgressDialog;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Shell;

public class KeyedOrderImportDriver {

    private OrderImporter importer;
    private boolean overwrite;
    private KeyedImportController keyedImportController;
    private boolean importerUsed = false;

    public KeyedOrderImportDriver(OrderImporter importer, boolean overwrite) {
        this.importer = importer;
        this.overwrite = overwrite;
    }

    public void open() {
        // If the source cannot be started, an error is shown and no controller is created.
        if (!importer.startImport(new OrderImporterSourceUI(), false)) {
            Application.getSharedApplication().displayErrorDialog(
                    "The import source could not be read. Verify your " +
                    "settings and try again.", false);
            return;
        }
        keyedImportController = new KeyedImportController(importer.getName(),
            new Runnable() {
                public void run() {
                    doImport();
                }
            },
            new Runnable() {
                public void run() {
                    importer.dispose();
                }
            }
        );
        keyedImportController.setVisible(true);
    }

    private void doImport() {
        Logger.getLogger("trace").debug("Keyed import through " + importer + " of " +
                keyedImportController.getOrderStartId());

        String startId = keyedImportController.getOrderStartId();
        String endId = keyedImportController.getOrderEndId();
        // When one field is empty, the other is used as a single ID; for example, start "" and end
        // "1050" gives OrderIdCriterion("1050"). When both are filled, a range is used.
        if (startId.equals("") || endId.equals("")) {
          importer.setCriteria(new OrderIdCriterion(startId.equals("") ? endId : startId));
        } else {
          importer.setCriteria(new OrderIdRangeCriteria(startId, endId));
        }

        // Later runs reset the importer first. If the reset fails, nothing is imported and the
        // flag stays true, so the next attempt tries the reset again.
        if (importerUsed) {
          if (!importer.resetImport()) {
            return;
          }
          importerUsed = false;
        }

        // Set before the thread starts, so any later doImport call resets first.
        importerUsed = true;
        SProgressDialogInterface progressDialog = new SProgressDialog(
                (Shell) keyedImportController.getView(),
                importer.getName() + " Import",
                new BatchImportThread(importer, overwrite,
                new Runnable() {
                    public void run() {
                        importDone();
                    }
                }),
                false);
        progressDialog.execute(100, null);
    }

    private void importDone() {
        // The controller update is queued through SwtThread.asyncExec rather than called directly
        // from the import thread's callback.
        SwtThread.asyncExec(new Runnable() {
            public void run() {
                keyedImportController.importDone();
            }
        });
    }
}
