/*
 * Wraps a file-based Parser as an order importer that parses on one thread while orders are taken
 * on another. startImport launches a low-priority background thread that feeds each selected file
 * name to the parser. Meanwhile _nextOrder pops orders off the same parser, polling until one
 * appears or the thread sets parserDone. That volatile flag is the only signal the two threads
 * share. A failed file is logged, shown in the message console and marks hasErrors, but the
 * remaining files are still parsed.
 */
package com.selsavio.data;

import com.selsavio.cordage.data.OrderFileImporter;
import com.selsavio.cordage.data.OrderImporterSource;
import com.selsavio.cordage.orders.Order;
import com.selsavio.importing.ImportExportModule;
import com.selsavio.orders.Parser;
import com.selsavio.ui.messageconsole.MessageConsole;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LegacyParserOrderImporter extends OrderFileImporter {
  private static Logger log = Logger.getLogger(LegacyParserOrderImporter.class);

  private Parser parser;
  
  private ImportExportModule iem;
  
  protected int parserIndex = 0;
  
  private volatile boolean parserDone; 

  private static final int POLL_DELAY = 400;
  
  public LegacyParserOrderImporter(ImportExportModule iem, @NotNull Parser parser) {
    super();
    this.parser = parser;
    this.iem = iem;
    // The check runs after the fields are assigned, so a non-file parser makes construction fail
    // with IllegalStateException.
    if (!parser.isFileParser()) {
      throw new IllegalStateException("Only file importers can be wrapped.");
    }
  }

  @Override
  public boolean startImport(@Nullable OrderImporterSource orderImporterSource, boolean automatic) {
    if (!super.startImport(orderImporterSource, automatic)) {
      return false;
    }
    parserIndex = 0;
    // A parser whose earlier run finished is cleared before reuse; if parserDone is still false,
    // nothing is cleared.
    if (parserDone) {
      parser.clear();
    }
    parserDone = false;
    
    new Thread() {
      @Override
      public void run() {
        setPriority(Thread.MIN_PRIORITY);

        for (String fName : getFileNames()) {
          try {
            parser.parseFile(fName);
          } catch (Exception e) {
            log.error(e, e);
            MessageConsole.addLineToHeader("Import Error", iem.getName() + " Error, filename: " + fName, e.getMessage());
            hasErrors = true;
          }
        }

        parserDone = true;
      }
    }.start();
    return true;
  }

  @Nullable
  protected Order _nextOrder() {
    // Counts every call, including the last one that returns null.
    parserIndex++;
    Order o = parser.pop();
    // Poll the parser until it yields an order or has finished all files
    while (o == null && !parserDone) {
      if (parserDone) {
        break;
      }
      try {
        // Waits 400 ms between polls; an interrupt is printed and polling goes on.
        Thread.sleep(POLL_DELAY);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      o = parser.pop();
    }
    // When the loop ends because parserDone became true, this last pop catches an order queued
    // between the previous pop and the flag being set.
    if (o == null) {
      o = parser.pop();
    }
    
    return o;
  }

  @Override
  public boolean resetImport() {
    // Only the counter is reset; the parser and any running parse thread are left as they are.
    parserIndex = 0;
    return true;
  }

  @Override
  public String[][] getManualFileFilter() {
    return iem.getManualFileFilter();
  }

  @Override
  public String getName() {
    return iem.getImportProgressTitleBarString();
  }

  @Override
  public int getTotalWork() {
    // Read straight from the parser's totalToParse field, so it reflects whatever the parser has
    // set so far.
    return parser.totalToParse;
  }

  @Override @NotNull
  public String toString() {
    return "LegacyParserOrderImporter:"+getName();
  }
}
