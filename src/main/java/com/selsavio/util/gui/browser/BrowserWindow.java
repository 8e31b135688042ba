/*
 * Builds a resizable top-level window holding a navigation row above an embedded browser. The
 * constructor sets up a one-column grid with no margins or spacing, then createComponents adds the
 * row and the browser in that order, so the row sits on top. The row has back and forward arrow
 * buttons and a read-only URL field. The getters expose these widgets so a controller can wire
 * their behaviour and keep them in step with the browser.
 */
package com.selsavio.util.gui.browser;

import com.swtdesigner.SWTResourceManager;
import com.selsavio.util.gui.styledtext.SwtStyledText;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class BrowserWindow extends org.eclipse.swt.widgets.Shell {

    private Browser browser;
    private StyledText url;
    private Button back;
    private Button forward;

    public BrowserWindow(org.eclipse.swt.widgets.Shell parent, int style) {
        // Title, close and resize are always added to whatever style the caller passes.
        super(parent, SWT.TITLE | SWT.CLOSE | SWT.RESIZE | style);
        GridLayout l = new GridLayout();
        l.marginHeight = 0;
        l.marginWidth = 0;
        l.verticalSpacing = 0;
        l.horizontalSpacing = 0;
        l.numColumns = 1;
        setLayout(l);
        createComponents();
    }

    private void createComponents() {
        createNavigationPanel();
        createBrowser();
        getBrowser().setFocus();
    }

    /**
     * This method initializes panel
     */
    private void createNavigationPanel() {
        Composite line = new Composite(this, SWT.NONE);
        {
            GridLayout l = new GridLayout();
            // Three columns place back, forward and the URL field side by side in one row.
            l.numColumns = 3;
            l.marginHeight = 0;
            l.marginWidth = 0;
            l.horizontalSpacing = 0;
            line.setLayout(l);
            // Grabs extra width but not height, so the row keeps its natural height while the
            // browser takes the rest.
            line.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        }

        back = new Button(line, SWT.PUSH);
        back.setText("\u2190");
        back.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

        forward = new Button(line, SWT.PUSH);
        forward.setText("\u2192");
        forward.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

        url = new SwtStyledText(line, SWT.BORDER);
        url.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        // Read-only because the field only reflects the page location, which
        // BrowserWindowController writes into it.
        url.setEditable(false);
    }

    /**
     * This method initializes browser
     */
    private void createBrowser() {
        browser = new Browser(this, SWT.NONE);
        browser.setBackground(SWTResourceManager.getColor(255, 255, 255));
        browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // Placeholder text shown until a URL is loaded.
        browser.setText("Loading...");
    }

    public Browser getBrowser() {
        return browser;
    }

    public StyledText getUrl() {
        return url;
    }

    public Button getBack() {
        return back;
    }

    public Button getForward() {
        return forward;
    }

    /**
     * @see org.eclipse.swt.widgets.Widget#checkSubclass()
     */
    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }
}
