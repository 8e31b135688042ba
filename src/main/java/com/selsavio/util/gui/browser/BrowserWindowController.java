/*
 * Creates a browser window and keeps its controls in step with the embedded browser. The
 * constructor builds the window, wraps its Browser in a BrowserController, then attaches
 * listeners. Page title changes become the shell title, and each location change refreshes the URL
 * field and the back/forward buttons. Requests for a new window are served by a fresh controller
 * of this class. Code in a subclass constructor runs after all of this, when the window is already
 * visible and wired.
 */
package com.selsavio.util.gui.browser;

import com.selsavio.util.gui.SGuiUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.OpenWindowListener;
import org.eclipse.swt.browser.TitleEvent;
import org.eclipse.swt.browser.TitleListener;
import org.eclipse.swt.browser.WindowEvent;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BrowserWindowController {
    @Nullable
    protected BrowserWindow browserWindow;
    protected BrowserController browserController;

    /**
     * Listener fields are initialized before the constructor body runs, so they already exist when
     * the enable methods register them.
     */
    @NotNull
    TitleListener titleListener = new TitleListener() {
        public void changed(@NotNull TitleEvent event) {
            getBrowserWindow().setText(event.title);
        }
    };
    @NotNull
    LocationListener locationListener = new LocationListener() {
        // Refreshing on both the changing and changed notifications keeps the field and buttons
        // updated at both points of a navigation.
        public void changing(LocationEvent event) {
            updateUrl();
        }

        public void changed(LocationEvent event) {
            updateUrl();
        }
    };
    @NotNull
    OpenWindowListener openWindowListener = new OpenWindowListener() {
        public void open(@NotNull WindowEvent event) {
            // Each popup gets its own window and controller; handing its Browser back through
            // event.browser makes the page load into that new window.
            BrowserWindowController newWindowController = new BrowserWindowController();
            event.browser = newWindowController.getBrowserWindow().getBrowser();
        }
    };

    public BrowserWindowController() {
        createBrowserWindow();
        createBrowserController();

        enableTrackUrlUpdates();
        enableTrackTitleUpdates();
        enableTrackOpenInNewWindow();

        getBrowserWindow().getBack().addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                getBrowserWindow().getBrowser().back();
            }
        });
        getBrowserWindow().getForward().addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                getBrowserWindow().getBrowser().forward();
            }
        });
        //TODO dispose on window close
    }

    /**
     * Overridable, but createBrowserController reads browserWindow right after this, so an
     * override must assign it.
     */
    protected  void createBrowserWindow() {
        browserWindow = new BrowserWindow(null, SWT.APPLICATION_MODAL);
        // Centered before being made visible, so it appears in its final position.
        SGuiUtil.centerShellRelative(browserWindow, null);
        browserWindow.setVisible(true);
    }

    /**
     * Detaches the three listeners the constructor attached.
     */
    private void disposing() {
        disableTrackTitleUpdates();
        disableTrackUrlUpdates();
        disableTrackOpenInNewWindow();
    }

    private void enableTrackOpenInNewWindow() {
        getBrowserWindow().getBrowser().addOpenWindowListener(openWindowListener);
    }

    private void disableTrackOpenInNewWindow() {
        getBrowserWindow().getBrowser().removeOpenWindowListener(openWindowListener);
    }

    private void enableTrackTitleUpdates() {
        getBrowserWindow().getBrowser().addTitleListener(titleListener);
    }

    private void enableTrackUrlUpdates() {
        getBrowserWindow().getBrowser().addLocationListener(locationListener);
    }

    private void disableTrackTitleUpdates() {
        getBrowserWindow().getBrowser().removeTitleListener(titleListener);
    }

    private void disableTrackUrlUpdates() {
        getBrowserWindow().getBrowser().removeLocationListener(locationListener);
    }

    private void updateUrl() {
        getBrowserWindow().getUrl().setText(getBrowserWindow().getBrowser().getUrl());
        // Collapsing the selection to offset 0 leaves the caret at the start of the address.
        getBrowserWindow().getUrl().setSelection(0, 0);
        updateBackForwardButtons();
    }

    private void updateBackForwardButtons() {
        getBrowserWindow().getBack().setEnabled(getBrowserWindow().getBrowser().isBackEnabled());
        getBrowserWindow().getForward().setEnabled(getBrowserWindow().getBrowser().isForwardEnabled());
    }

    private void createBrowserController() {
        browserController = new BrowserController(browserWindow.getBrowser());
    }

    public BrowserController getBrowserController() {
        return browserController;
    }

    @Nullable
    public BrowserWindow getBrowserWindow() {
        return browserWindow;
    }
}
