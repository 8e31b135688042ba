/*
 * SWT shell for the view options dialog. It holds a heading label, a four-column area where the
 * controller adds check boxes, and a right-aligned Cancel/OK row with OK as the default button.
 * main opens the shell on its own and runs the standard SWT event loop until the shell is
 * disposed.
 */
package com.selsavio.ui.viewoptions;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ViewOptionsShell extends Shell {
	private Composite checkBoxComposite;
	private Button cancelButton;
	private Button okButton;

	/**
	 * Launch the application.
	 * @param args Command-line arguments
	 */
	public static void main(String[] args) {
		try {
			Display display = Display.getDefault();
			// The parent is the active shell, or null when none is active, in which case SWT
			// creates a top-level shell.
			ViewOptionsShell shell = new ViewOptionsShell(display.getActiveShell(),SWT.SHELL_TRIM);
			shell.open();
			shell.layout();
			// Dispatches pending events and sleeps when none are waiting, until the shell is
			// disposed.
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
	public ViewOptionsShell(Shell shell, int style) {
		super(shell, style);

		// The children are created before the shell's grid layout is set, and the grid places them
		// when the shell is laid out.
		createContents();
		
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginWidth = 15;
		gridLayout.marginHeight = 15;
		setLayout(gridLayout);
	}

	/**
	 * Create contents of the window.
	 * @wbp.parser.entryPoint
	 */
	protected void createContents() {
		setText("View Options");
		
		Label showColumnsLabel = new Label(this, SWT.NONE);
		showColumnsLabel.setText("Show These Options");
				
		checkBoxComposite = new Composite(this, SWT.NONE);
		GridData gd_checkBoxComposite = new GridData(SWT.FILL, SWT.FILL, true, true);
		checkBoxComposite.setLayoutData(gd_checkBoxComposite);
		GridLayout gridLayout = new GridLayout();
		// The controller's check boxes flow into rows of four, so 6 options give one row of 4 and
		// one row of 2.
		gridLayout.numColumns = 4;
		checkBoxComposite.setLayout(gridLayout);
		
		Composite buttonRow = new Composite(this, SWT.NONE);
		GridData gd_buttonRow = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		// The indent puts 10 pixels between the check boxes and the button row.
		gd_buttonRow.verticalIndent = 10;
		buttonRow.setLayoutData(gd_buttonRow);
		GridLayout gridLayout_1 = new GridLayout();
		gridLayout_1.marginWidth = 0;
		gridLayout_1.marginHeight = 0;
		gridLayout_1.numColumns = 2;
		buttonRow.setLayout(gridLayout_1);
		
		cancelButton = new Button(buttonRow, SWT.NONE);
		// Both buttons use a width hint of 80 pixels and their default height.
		cancelButton.setLayoutData(new GridData(80, SWT.DEFAULT));
		cancelButton.setText("Cancel");
		
		okButton = new Button(buttonRow, SWT.NONE);
		okButton.setLayoutData(new GridData(80, SWT.DEFAULT));
		// Makes OK the default button, so pressing Enter activates it.
		setDefaultButton(getOkButton());
		okButton.setText("OK");
	}
	
	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
	protected Button getCancelButton() {
		return cancelButton;
	}
	protected Button getOkButton() {
		return okButton;
	}
	protected Composite getCheckBoxComposite() {
		return checkBoxComposite;
	}
}
