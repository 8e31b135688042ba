/*
 * Opens a wired browser window, then loads a fixed start address into it.
 */
package com.selsavio.util.gui.browser;

public class SampleBrowserController extends BrowserWindowController {
    public SampleBrowserController() {
        getBrowserWindow().getBrowser().setUrl("http://www.sample-site.example");
    }
}
