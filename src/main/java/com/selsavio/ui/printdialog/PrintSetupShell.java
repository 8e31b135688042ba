/*
 * Builds the Printer Setup window, which holds a read-only printer combo, a check box for
 * sequential printing, a group of two radio buttons for thermal DPI, and Cancel and Save buttons.
 * Everything sits in a two-column grid, and empty labels fill the first-column cells so the check
 * box, the DPI group and the button row line up under the combo. The class attaches no listeners.
 * A controller reads and writes the widgets through the getters and the two DPI methods, which
 * turn the radio state into the integer 203 or 300 and back.
 */
package com.selsavio.ui.printdialog;

import com.selsavio.util.gui.SGuiUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

public class PrintSetupShell extends Shell {
	private Button onlyPrintOneButton;
	private Button saveButton;
	private Button cancelButton;
	private Combo printerCombo;
	private Button thermalPrint203DPI;
	private Button thermalPrint300DPI;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		try {
			final Display display = Display.getDefault();
			final Shell shell = new Shell(display);
			shell.open();
			shell.layout();
			// The dialog is built in an asyncExec runnable, so it is created once the event loop
			// below starts dispatching. The loop ends when the blank parent shell is disposed.
			display.asyncExec(new Runnable() {
				@Override
				public void run() {
					PrintSetupShell dialog = new PrintSetupShell(shell, SWT.CLOSE | SWT.TITLE);
					dialog.setVisible(true);
				}
			});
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
	public PrintSetupShell(Shell parent, int style) {
		super(parent, style);

		createContents();
		// pack resizes the shell to its preferred size, which replaces the size set in
		// createContents, but the minimum size keeps it from going below 300 by 132.
		setMinimumSize(new Point(300, 132));
		pack();
	}

	/**
	 * Create contents of the shell.
	 */
	protected void createContents() {
		setText("Printer Setup");
		setImage(SGuiUtil.getIconForShell());
		setSize(316, 132);
		final GridLayout gridLayout = new GridLayout();
		gridLayout.marginWidth = 10;
		gridLayout.marginHeight = 10;
		gridLayout.numColumns = 2;
		setLayout(gridLayout);

		final Label printerLabel = new Label(this, SWT.NONE);
		printerLabel.setText("Printer:");

		// Because the combo is READ_ONLY, the user can only pick a listed item, so the selection
		// index is always a valid item or -1.
		printerCombo = new Combo(this, SWT.READ_ONLY);
		printerCombo.setVisibleItemCount(10);
		GridData gd_printerCombo = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gd_printerCombo.widthHint = 250;
		printerCombo.setLayoutData(gd_printerCombo);
		// Spacer that fills the first column under the "Printer:" label, so the check box lands in
		// the second column.
		new Label(this, SWT.NONE);

		onlyPrintOneButton = new Button(this, SWT.CHECK);
		onlyPrintOneButton.setText("Print orders in sequence");
		onlyPrintOneButton.setToolTipText("(Not recommended for multi-core computers)\nOrders will be sent to printer one by one instead of doing it in parallel.\nSetting this option may slow down printing of multiple orders.");
		new Label(this, SWT.NONE);

		final Group thermalPrintersOptions = new Group(this, SWT.NONE);
		thermalPrintersOptions.setText("Thermal print DPI");

		final GridLayout thermalPrintersOptions_gl = new GridLayout();
		thermalPrintersOptions.setLayout(thermalPrintersOptions_gl);
		thermalPrintersOptions_gl.marginHeight = 10;
		thermalPrintersOptions_gl.marginWidth = 5;
		thermalPrintersOptions_gl.numColumns = 1;
		thermalPrintersOptions.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

		// SWT makes radio buttons in the same Group exclusive when the user clicks them. Neither
		// button starts selected, so getThermalPrintDpi throws until a value has been set.
		thermalPrint203DPI = new Button(thermalPrintersOptions, SWT.RADIO);
		thermalPrint203DPI.setText("203 DPI");
		thermalPrint203DPI.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		thermalPrint300DPI = new Button(thermalPrintersOptions, SWT.RADIO);
		thermalPrint300DPI.setText("300 DPI");
		thermalPrint300DPI.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		new Label(this, SWT.NONE);

		final Composite composite = new Composite(this, SWT.NONE);
		GridData gd_composite = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		gd_composite.verticalIndent = 10;
		composite.setLayoutData(gd_composite);
		final GridLayout gl_composite = new GridLayout();
		gl_composite.marginHeight = 0;
		gl_composite.marginWidth = 0;
		gl_composite.numColumns = 2;
		composite.setLayout(gl_composite);

		cancelButton = new Button(composite, SWT.NONE);
		// Both buttons get an 80-pixel width hint, so they come out the same width whatever their
		// labels.
		final GridData gd_cancelButton = new GridData(80, SWT.DEFAULT);
		cancelButton.setLayoutData(gd_cancelButton);
		cancelButton.setText("Cancel");

		saveButton = new Button(composite, SWT.NONE);
		final GridData gd_saveButton = new GridData(80, SWT.DEFAULT);
		saveButton.setLayoutData(gd_saveButton);
		saveButton.setText("Save");
		// Pressing Enter in the window triggers Save.
		setDefaultButton(saveButton);
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	protected Button getCancelButton() {
		return cancelButton;
	}

	protected Button getSaveButton() {
		return saveButton;
	}

	protected Button getOnlyPrintOneButton() {
		return onlyPrintOneButton;
	}

	protected Combo getPrinterCombo() {
		return printerCombo;
	}

	@NotNull
	public Integer getThermalPrintDpi() {
		// The 203 button is checked first, so if both were selected, 203 would be returned.
		if(thermalPrint203DPI.getSelection()) return 203;
		if(thermalPrint300DPI.getSelection()) return 300;
		throw new RuntimeException("Should never happen"); // at least one must be selected
	}

	public void setThermalPrintDpi(Integer thermalPrintDpi) {
		// Comparing an Integer with an int literal unboxes it, so null throws a
		// NullPointerException. Calling setSelection on one radio button does not clear the other,
		// so this relies on neither being selected yet, as in a freshly built shell.
		if(thermalPrintDpi == 203)
			thermalPrint203DPI.setSelection(true);
		else if(thermalPrintDpi == 300)
			thermalPrint300DPI.setSelection(true);
		else
			throw new RuntimeException("Should never happen"); // only 203 and 300 DPI are supported
	}
}
