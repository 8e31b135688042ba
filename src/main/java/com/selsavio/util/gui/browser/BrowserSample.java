/*
 * Runs a stand-alone demo: the runnable given to SwtThread builds a SampleBrowserController, opens
 * its shell, and exits the JVM once that shell is disposed.
 */
package com.selsavio.util.gui.browser;

import com.selsavio.base.SwtThread;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class BrowserSample {
    public BrowserSample() {
    }

    public static void main(String[] args) {
        new BrowserSample().go();
    }

    private void go() {
        SwtThread.launchInDebugEnvironment(new Runnable() {
            public void run() {
                SampleBrowserController c = new SampleBrowserController();
                Shell shell = c.getBrowserWindow().getShell();
                shell.open();
                // Closing the window disposes the shell; this listener then ends the whole
                // process, including any windows opened from the page.
                shell.addListener(SWT.Dispose, new Listener() {
                    public void handleEvent(Event e) {
                        System.exit(0);
                    }
                });
            }
        });
    }

}
