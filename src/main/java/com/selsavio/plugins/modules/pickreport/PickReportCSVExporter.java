/*
 * Writes the pick rows of a PickDataSource to a CSV file instead of rendering the report. call()
 * writes the header line, then one line per PickItemStub in list order, counting workDone against
 * totalWork for progress. It sets finished whether it succeeds or fails, and records a failure in
 * writeException. The order IDs given to the base class are not written, as writeOrder does
 * nothing.
 */
package com.selsavio.plugins.modules.pickreport;

import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.tablestorage.CSVExporter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class PickReportCSVExporter
  extends CSVExporter
{
  private static Logger log = Logger.getLogger(PickReportCSVExporter.class);
  
  private final PickDataSource dataSource;
  
  public PickReportCSVExporter(File selectedFile,long[] collection,@NotNull PickDataSource dataSource)
  {
    super(selectedFile, collection);
    this.dataSource = dataSource;
    // One unit of work per item row, matched by the increment in call().
    totalWork = dataSource.getItems().size();
  }
  
  protected String getHeaders()
  {
    return implode(new String[] {
      "Item ID",
      "Vendor Code",
      "Location",
      "Description",
      "Quantity"
    }) + "\n";
  }
  
  public Object call()
  {
    try {
      FileWriter fw = new FileWriter(target);
      fw.write(getHeaders());
      
      ArrayList<PickItemStub> stubs = dataSource.getItems();
      
      for(PickItemStub stub: stubs) {
        writeStub(stub, fw);
        workDone++;
      }
      
      fw.close();
      finished = true;
    } catch(Exception e) {
      writeException = e;
      finished = true;
      log.error(e,e);
    }
    
    return null;
  }
  
  protected void writeOrder(Order order, Writer fw)
    throws IOException
  { /* nothing */ }
  
  private void writeStub(PickItemStub stub, FileWriter fw)
    throws Exception
  {
    String[] data = new String[] { // this list's order must be the same as the order of the headers()
        stub.getItemID(),
        stub.getPartNumber(),
        stub.getLocation(),
        stub.getDescription(),
        String.valueOf(stub.getQuantity())
      };
    
    fw.write(implode(data) + "\n");
    
    return;
  }
}
