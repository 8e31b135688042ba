/*
 * Uncaught-exception handler that logs each throwable as fatal and, outside headless mode, shows
 * at most one error dialog at a time on the SWT thread. uncaughtException stores the throwable in
 * finalE and queues displayError; errorVisible blocks further dialogs until the current one
 * closes. displayError names the failing module from the stack trace and offers Continue or Exit,
 * where Exit ends the process with status 1.
 */
package com.selsavio.base;

import com.selsavio.cordage.plugins.Plugin;
import com.selsavio.plugins.PluginManager;
import com.selsavio.util.gui.SMessageDialog;

import java.util.Iterator;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class ExceptionMonitor implements java.lang.Thread.UncaughtExceptionHandler {

  private static Logger log = Logger.getLogger(ExceptionMonitor.class);

  private Display display;
  private Throwable finalE;


  @Override public synchronized void uncaughtException(Thread t, Throwable e) {
    log.fatal(e, e);

    finalE = e;

    // if we're headless, we can't display errors
    if (Application.isHeadless()) {
      return;
    }
    // While a dialog is open, later exceptions are only logged and recorded in finalE.
    if(errorVisible){
      return;
    }
    errorVisible = true;
    try {
      // display the error on the UI thread
      display = MainFrame.getDisplay();
      display.asyncExec(new Runnable() {
        public void run() {
          displayError();
        }
      });
    }
    catch (Exception e2) {
      log.fatal(e2, e2);
      // Without a display no dialog can be shown, so the process exits with status 1.
      System.exit(1);
    }
  }

  private boolean errorVisible = false;


  private void displayError() {
    Display actualDisplay = display;
    // Prefers the active shell, then the main window's shell and display, and creates a new shell
    // when that one is missing or disposed.
    Shell shell = display.getActiveShell();
    if (shell == null) {
      shell = MainFrame.getShell();
      actualDisplay = MainFrame.getDisplay();
    }
    if (shell == null || shell.isDisposed()) {
      shell = new Shell(actualDisplay);
    }

    String component = "A program component";
    try {
      // Names the module whose package appears first in the stack, e.g. a frame in
      // com.selsavio.plugins.modules.x.Foo matches plugins whose class names start with
      // com.selsavio.plugins.modules.x.
      find_cause:
      for (StackTraceElement element : finalE.getStackTrace()) {
        if (element.getClassName().startsWith("com.selsavio.plugins.modules.")) {
          // pluginBase keeps the prefix plus the next package segment and its trailing dot.
          int nextDot = element.getClassName().indexOf(".", "com.selsavio.plugins.modules.".length());
          String pluginBase = element.getClassName().substring(0, nextDot + 1);
          for (Plugin plugin : PluginManager.getAllPlugins()) {
            if (plugin.getClass().getName().startsWith(pluginBase)) {
              component = "'" + plugin.getName() + "' module";
              break find_cause;
            }
          }
        }
      }
    }
    catch (Exception e) {
      log.fatal("Unable to find cause of exception!", e);
    }

    try {
      SMessageDialog dlg =
              new SMessageDialog(shell,
                                 "Application Exception",
                                 component + " experienced an unexpected failure. While you may be able to continue, restarting ReadyShipper is advisable.\n \n(" + finalE + ")",
                                 new String[]{"Continue", "Exit"}, null, 1);
      dlg.setVisible(true);

      // Pumps the SWT event loop here, so this call blocks until the dialog is dismissed.
      while (dlg.isVisible()) {
        if (!actualDisplay.readAndDispatch()) {
          actualDisplay.sleep();
        }
      }
      errorVisible = false;
      // Response 1 is Exit; Continue, or closing the dialog (-1), continues.
      if (dlg.getResponse() != 1) {
        return;
      }
      System.exit(1);
    }
    catch (Exception e) {
    }
  }


}
