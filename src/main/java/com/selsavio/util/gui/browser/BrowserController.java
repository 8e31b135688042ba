/*
 * Wraps an SWT Browser, turning JavaScript on when constructed and passing URL changes straight
 * through to the widget.
 */
package com.selsavio.util.gui.browser;

import org.eclipse.swt.browser.Browser;
import org.jetbrains.annotations.NotNull;

public class BrowserController {

    private Browser browser;

    public BrowserController(@NotNull Browser browser) {
        this.browser = browser;
        browser.setJavascriptEnabled(true);
    }

    public void setUrl(String url) {
        browser.setUrl(url);
    }
}
