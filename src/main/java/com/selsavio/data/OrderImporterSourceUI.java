/*
 * Gathers import input from SWT dialogs: the files to import and the start of an order number
 * range. Both methods run their dialog through SwtThread.syncExec and wait for it. The results
 * come back through a list or a one-element array captured by the runnable.
 */
package com.selsavio.data;

import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.cordage.data.OrderFileImporter;
import com.selsavio.cordage.data.OrderImporterSource;
import com.selsavio.plugins.ordermaps.OrderNumberRangeDialog;
import com.selsavio.util.gui.SFileDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.jetbrains.annotations.NotNull;

public class OrderImporterSourceUI implements OrderImporterSource {

  @NotNull
  public List<String> getFileNames(@NotNull final OrderFileImporter orderFileImporter) {
    final List<String> sourceFileNames = new ArrayList<String>();
    // syncExec waits for the runnable, so the list is filled before it is returned.
    SwtThread.syncExec(new Runnable() {
      @Override
      public void run() {
        String[][]  filters = orderFileImporter.getManualFileFilter();
        SFileDialog fc;
        fc = new SFileDialog(MainFrame.getShell(), SWT.OPEN  | SWT.MULTI);
        fc.setText("Import " + orderFileImporter.getName());
        // The filter array holds display names at index 0 and extensions at index 1.
        fc.setFilterNames(filters[0]);
        fc.setFilterExtensions(filters[1]);

        String defaultSource = (String) Preferences.get(RegistryKey.ORDERS_PANEL_DEFAULT_IMPORT_DIR);
        if (defaultSource != null && !"".equals(defaultSource)) {
          // Preselects the last remembered path when one is stored.
          fc.setFileName(defaultSource);
        }

        String firstFilename = fc.open();
        List<String> fileNames = fc.getFileNames();
        // If the dialog's list is empty but open returned a non-empty name, that single name is
        // used.
        if(fileNames.isEmpty() && firstFilename != null && !firstFilename.isEmpty()) {
          fileNames = Collections.singletonList(firstFilename);
        }
        // If there was a valid filename entered
        if (!fileNames.isEmpty() && fileNames.get(0) != null && !fileNames.get(0).isEmpty()) {
          // use the first entry in the file names list for the preference
          // even if the multi select flag was not used
          Preferences.put(RegistryKey.ORDERS_PANEL_DEFAULT_IMPORT_DIR, fileNames.get(0));
        }
        
        // When neither source yields a name, an empty list is returned.
        sourceFileNames.addAll(fileNames);
      }
    });
    
    
    return sourceFileNames;
  }

  public int getRangeStart() {
    // A one-element array lets the lambda pass its result out, since it may only capture
    // effectively final locals.
    final int rangeStart[] = new int[1];
    SwtThread.syncExec(() -> {
      OrderNumberRangeDialog d = new OrderNumberRangeDialog(MainFrame.getShell());
      d.open();
      rangeStart[0] = d.getRangeStart();
    });
    return rangeStart[0];
  }
}
