/*
 * Exports the product list to a CSV file the user picks. export rejects an empty list,
 * selectFileAndExport asks for a save path, and a new exporter is handed to
 * ActivityDisplayTaskProgress.execute on the SWT thread. call writes the list using the item
 * table's active columns and sets finished on both success and failure, leaving any error in
 * writeException.
 */
package com.selsavio.tablestorage;

import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.orders.Collection2FileExporter;
import com.selsavio.data.ItemDataList;
import com.selsavio.data.ItemDataTable;
import com.selsavio.ui.activity.ActivityDisplayTaskProgress;
import com.selsavio.util.gui.SFileDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;

public class ProductCSVExporter extends Collection2FileExporter
{
  private static Logger log = Logger.getLogger(ProductCSVExporter.class);
  
  private final ItemDataList itemDataList;
  /**
   * Set during call from the shared ItemDataTable instance.
   */
  private ItemDataTable table;
  
  public ProductCSVExporter(File selectedFile, ItemDataList itemDataList)
  {
    super(selectedFile);
    this.itemDataList = itemDataList;
  }
  
  public static void export() throws Exception
  {
    ItemDataList itemDataList = ItemDataList.getInstance();
    
    if (itemDataList.isEmpty())
    {
      // Thrown before any dialog opens, so the caller must handle an empty list.
      throw new Exception("No products to export.");
    }
    
    selectFileAndExport("Export All Products", itemDataList);
  }
  
  public static void selectFileAndExport(String title, final ItemDataList itemDataList)
  {
    File file = null;
    
    SFileDialog dlg = new SFileDialog(MainFrame.getShell(), SWT.SAVE);
    
    dlg.setText(title);
    dlg.setFilterNames(new String[] { "Comma Separated Value Files (*.csv)" } );
    dlg.setFilterExtensions(new String[] { "*.csv" } );

    String filename = dlg.open();
    
    // A null filename ends the method without exporting anything.
    if (filename == null) return;
    
    try
    {
      // Adds the extension when the name lacks it, e.g. orders becomes orders.csv.
      if (!filename.endsWith(".csv"))
      {
        filename += ".csv";
      }
      
      file = new File(filename);
      
      final File selectedFile = file;
      
      // The exporter is created and started later on the SWT thread, not inside this call.
      SwtThread.asyncExec(new Runnable()
      {
        @Override
        public void run()
        {
          ProductCSVExporter exporter = new ProductCSVExporter(selectedFile, itemDataList);
          
          ActivityDisplayTaskProgress.execute(exporter);
        } 
      });
    } 
    catch (Exception e)
    {
      log.error(e,e);
    } 
  }
  
  public boolean isDone()
  {
    // True once call has ended, whether the write succeeded or failed.
    return finished;
  }
  
  public Object call()
  {
    FileWriter fw = null;
    
    try
    {
      // Opening the writer creates or truncates the target file.
      fw = new FileWriter(target);
      
      table = ItemDataTable.getInstance();
      
      // Only the table's active columns are exported, converted to product table columns.
      fw.write(itemDataList.toCSVString(ItemDataTable.asProductTableColumns(table.getActiveColumns())));
      
      finished = true;
    } 
    catch (Exception e)
    {
      // The error is stored rather than thrown, so callers check writeException after isDone
      // reports true.
      writeException = e;
      finished = true;
      log.error(e,e);
    } 
    finally
    {
      try
      {
        // Closed in finally so the file handle is released on success and failure; a close error
        // is only logged.
        if (fw != null) fw.close();
      } 
      catch (IOException ioEx)
      {
        log.error(ioEx,ioEx);
      }
    }
    
    return null;
  }
}
