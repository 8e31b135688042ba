/*
 * Composite holding an SWT Browser that fills it, with an optional URL text line above and an
 * optional status line below. The constructor adds those parts in grid order and wires listeners:
 * a location listener copies the upcoming address into the URL field, and a progress listener
 * shows loading or ready feedback. The static openInShell helpers wrap one of these in a new
 * 400x460 shell.
 */
package com.selsavio.util.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

public class CompositeWithBrowser extends Composite {

    @NotNull
    private final Browser browser;
    private Text url;
    private FeedbackLabel statusText;

    public CompositeWithBrowser(Composite parent) {
        this(parent, false, false);
    }

    /**
     * The order of creation sets the vertical order in the single-column grid: URL line first,
     * browser next, status bar last.
     */
    public CompositeWithBrowser(Composite parent, boolean displayUrl, boolean displayStatusBar) {
        super(parent, SWT.NULL);
        GridLayout gridLayout = new GridLayout();
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        setLayout(gridLayout);
        if (displayUrl) {
            createUrlLine();
        }
        browser = new Browser(this, SWT.NULL);
        browser.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
        // Only the browser grabs extra space in both directions, so the URL and status lines keep
        // their natural height.
        browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        browser.setText("Loading...");
        if (displayStatusBar) {
            createStatusBar();
        }
        if (displayUrl) {
            // The listener is added only when the URL line exists, because url stays null
            // otherwise.
            browser.addLocationListener(new LocationListener() {

                @Override
                public void changing(@NotNull LocationEvent event) {
                    // changing fires before navigation, so the field shows the address being
                    // requested even if loading then fails.
                    url.setText(event.location);
                }

                @Override
                public void changed(LocationEvent event) {
                }
            });
        }
        if (displayStatusBar) {
            browser.addProgressListener(new ProgressListener() {
                @Override
                public void changed(@NotNull ProgressEvent event) {
                    // Loading is shown only while current is below total; completed then sets the
                    // label back to Ready.
                    if (event.current < event.total) {
                        statusText.setFeedback(FeedbackLabel.FeedbackStatus.IN_PROGRESS, "Loading...");
                    }
                }

                @Override
                public void completed(ProgressEvent event) {
                    statusText.setFeedback(FeedbackLabel.FeedbackStatus.NONE, "Ready.");
                }
            });
        }
    }

    private void createStatusBar() {
        Composite line = new Composite(this, SWT.NONE);
        line.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        GridLayout layout = new GridLayout(1, false);
        layout.marginHeight = 0;
        layout.marginBottom = 5;
        line.setLayout(layout);
        statusText = new FeedbackLabel(line, SWT.NONE);
        statusText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    }

    private void createUrlLine() {
        Composite line = new Composite(this, SWT.NONE);
        line.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        GridLayout gl = new GridLayout();
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        gl.numColumns = 1;
        line.setLayout(gl);
        url = new Text(line, SWT.BORDER);
        url.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
    }

    /**
     * When the composite was built without a status bar, this call does nothing.
     */
    public void setStatusText(@NotNull FeedbackLabel.FeedbackStatus status, String text) {
        if (statusText != null) {
            statusText.setFeedback(status, text);
        }
    }

    @NotNull
    public Browser getBrowser() {
        return browser;
    }

    @NotNull
    public static CompositeWithBrowser openInShell(Shell parent) {
        return openInShell(parent, SWT.CLOSE | SWT.RESIZE, false);
    }

    @NotNull
    public static CompositeWithBrowser openInShell(Shell parent, int style, boolean displayUrl) {
        return openInShell(parent, style, displayUrl, false);
    }

    @NotNull
    public static CompositeWithBrowser openInShell(Shell parent, int style, boolean displayUrl, boolean displayStatusBar) {
        // The shell is created but not opened here; the caller opens it, for example through
        // getShell().open() on the returned composite.
        Shell shell = new Shell(parent, style);
        shell.setText("Browser");
        shell.setSize(400, 460);
        shell.setLayout(new FillLayout());
        return new CompositeWithBrowser(shell, displayUrl, displayStatusBar);
    }
}
