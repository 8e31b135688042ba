/*
 * Defines the SWT window behind the message console. A browser fills most of it, with a separator
 * and a Clear button row underneath. The console attaches its own listeners through the protected
 * getters. main opens the window alone with its own event loop.
 */
package com.selsavio.ui.messageconsole;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class MessageConsoleShell extends Shell {

	private Button clearButton;
	private Browser browser;
	
	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		try {
			Display display = Display.getDefault();
			// The parent is whatever shell is active, so it may be null and the window then has no
			// parent.
			final MessageConsoleShell shell = new MessageConsoleShell(display.getActiveShell()); //can be null
			shell.open();
			shell.layout();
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
	public MessageConsoleShell(Shell parent) {
		// Contents are built before the background is set; Display.getCurrent means this must run
		// on the SWT thread.
		super(parent, SWT.SHELL_TRIM);
		createContents();
		setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
	}

	/**
	 * Create contents of the shell.
	 */
	protected void createContents() {
		setText("ReadyShipper Messages");
		setSize(500, 375);
		final GridLayout gridLayout = new GridLayout();
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		setLayout(gridLayout);

		browser = new Browser(this, SWT.NONE);
		// Only the browser grabs extra space, so resizing gives it all the extra height and the
		// button row keeps its natural height.
		final GridData gd_browser = new GridData(SWT.FILL, SWT.FILL, true, true);
		browser.setLayoutData(gd_browser);

		Label label = new Label(this, SWT.HORIZONTAL | SWT.SEPARATOR);
		label.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		final GridData gd_label = new GridData(SWT.FILL, SWT.TOP, false, false);
		label.setLayoutData(gd_label);

		final Composite composite = new Composite(this, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		final GridLayout gridLayout_1 = new GridLayout();
		// Two columns, but only the button is added, so it sits right-aligned in the first column
		// that takes the extra width.
		gridLayout_1.numColumns = 2;
		composite.setLayout(gridLayout_1);

		clearButton = new Button(composite, SWT.NONE);
		final GridData gd_clearButton = new GridData(SWT.RIGHT, SWT.CENTER, true, false);
		gd_clearButton.widthHint = 90;
		clearButton.setLayoutData(gd_clearButton);
		clearButton.setText("Clear");
	}

	/**
	 * SWT normally refuses subclasses of Shell; an empty override allows this class.
	 */
	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	protected Browser getBrowser() { return browser; }

	protected Button getClearButton() { return clearButton; }
}
