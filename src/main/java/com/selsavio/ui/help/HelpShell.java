/*
 * Builds a resizable help window, stacked top to bottom: a browser filling most of the area, a
 * separator, and a right-aligned Close button that is also the default button. HelpController
 * loads content through the browser getter and attaches the close action through the button
 * getter. A main method opens the shell on its own and runs an event loop until the shell is
 * disposed.
 */
package com.selsavio.ui.help;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class HelpShell extends Shell {

    private Button closeButton;
    private Browser browser;

    /**
     * Launch the application.
     */
    public static void main(String[] args) {
        try {
            Display display = Display.getDefault();
            HelpShell shell = new HelpShell(display.getActiveShell(),
                    SWT.MODELESS
                    | SWT.TITLE
                    | SWT.CLOSE
                    | SWT.RESIZE
                    | SWT.MIN
                    | SWT.MAX);
            shell.open();
            shell.layout();
            // Standard SWT loop: dispatch pending events and sleep when none are left, ending once
            // the shell is disposed.
            while (!shell.isDisposed()) {
                if (!display.readAndDispatch()) {
                    display.sleep();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Create the shell.
     */
    public HelpShell(Shell parent, int style) {
        super(parent, style);
        // Children are created before the layout is set. The shell's GridLayout keeps its default
        // single column, so the browser, separator and button row stack vertically with no outer
        // margin except 5 pixels at the bottom.
        createContents();

        GridLayout gridLayout = new GridLayout();
        gridLayout.marginBottom = 5;
        gridLayout.verticalSpacing = 0;
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        setLayout(gridLayout);
    }

    /**
     * Create contents of the shell.
     */
    protected void createContents() {
        setText("ReadyShipper Help");

        browser = new Browser(this, SWT.NONE);
        // Grabs spare space in both directions, so resizing the window grows only the browser.
        browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        browser.setText("<html>No help available.</html>");

        Label label = new Label(this, SWT.HORIZONTAL | SWT.SEPARATOR);
        label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

        Composite composite_1 = new Composite(this, SWT.NONE);
        composite_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        GridLayout gridLayout = new GridLayout();
        gridLayout.marginRight = 10;
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        composite_1.setLayout(gridLayout);

        closeButton = new Button(composite_1, SWT.NONE);
        // Makes Enter in the shell activate Close.
        setDefaultButton(getCloseButton());
        GridData gd_closeButton = new GridData(SWT.TRAIL, SWT.CENTER, true, false);
        gd_closeButton.verticalIndent = 5;
        gd_closeButton.widthHint = 90;
        closeButton.setLayoutData(gd_closeButton);
        closeButton.setText("Close");
    }

    /**
     * Empty override lets this class extend Shell, which SWT otherwise refuses at construction.
     */
    @Override
    protected void checkSubclass() {
    }

    protected Browser getBrowser() {
        return browser;
    }

    protected Button getCloseButton() {
        return closeButton;
    }

}
