/*
 * Gives a small SWT window where the user types a shipment number and imports it through
 * OrderMotionImport. open() builds the widgets and then runs its own event loop until the shell is
 * disposed, so it blocks the caller until Close is pressed or the window is closed. The Import
 * button, or Enter through the default button, passes the typed text unchanged; empty text does
 * nothing. Import errors are logged only.
 */
package com.selsavio.plugins.modules.ordermotion;

import com.selsavio.base.MainFrame;
import com.selsavio.util.Native;
import com.selsavio.util.gui.SGuiUtil;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class OrderMotionKeyedInputDialog extends Dialog {

	/**
	 * Logs under the OrderMotionImport category, not this class's own name.
	 */
	private static Logger log = Logger.getLogger(OrderMotionImport.class);

	private Display display;
	private Shell shell;

	private Text text;
	private Button importButton;
	private Button closeButton;

	public OrderMotionKeyedInputDialog(Shell shell) {
		// SHELL_TRIM is read back through getStyle() when the shell is created in initWidgets().
		super(shell, SWT.SHELL_TRIM);
	}

	/**
	 * Disposing the shell ends the loop in open().
	 */
	private void doClose() { shell.dispose(); }

	private void doImport() {
		String order = text.getText();
		// Only a truly empty field is skipped; text made only of spaces is still sent.
		if (order.equals("")) {
			return;
		}

		try {

			new OrderMotionImport(order).makeOrderRequest();

			// The null and disposed checks guard against a window that was closed while the import
			// ran.
			if (display == null ||
					shell == null ||
					display.isDisposed() ||
					shell.isDisposed())
				return;
		} catch (Exception e) {
			log.error(e, e);
		}
	}

	private void initWidgets() {

		// Widgets must exist before open() uses the shell and display, so open() calls this first.
		display = getParent().getDisplay();
		shell = new Shell(getParent(), getStyle());
		shell.setText("OrderMotion Keyed Import");
		shell.setImage(SGuiUtil.getIconForShell());

		GridLayout gridLayout = new GridLayout();
		gridLayout.horizontalSpacing = 10;
		// Two columns. The label sits in the first column, while the text group and the button row
		// each span both columns.
		gridLayout.numColumns = 2;
		gridLayout.marginHeight = 15;
		gridLayout.marginWidth = 15;
		shell.setLayout(gridLayout);

		Label description = new Label(shell, SWT.WRAP);
		description.setText("Please enter a shipment number:");

		// A width hint of 100 lets the wrapping label break lines instead of widening the window.
		GridData gd_description = new GridData(SWT.FILL, SWT.TOP, true, false);
		gd_description.widthHint = 100;

		description.setLayoutData(gd_description);

		Group group = new Group(shell, SWT.NONE);
		GridLayout gridLayout_1 = new GridLayout();
		gridLayout_1.numColumns = 1;
		group.setLayout(gridLayout_1);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, false, true);
		gridData.horizontalSpan = 2;
		group.setLayoutData(gridData);

		text = new Text(group, SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		// Focus goes to the entry field so the user can type at once.
		text.setFocus();

		Composite composite = new Composite(shell, SWT.NONE);
		GridData gridData1 = new GridData(SWT.END, SWT.BOTTOM, false, false);
		gridData1.horizontalSpan = 2;
		composite.setLayoutData(gridData1);
		GridLayout gridLayout_2 = new GridLayout();
		gridLayout_2.marginWidth = 0;
		gridLayout_2.marginHeight = 0;
		gridLayout_2.numColumns = 2;
		composite.setLayout(gridLayout_2);

		importButton = new Button(composite, SWT.PUSH);
		importButton.setText("Import");

		GridData gd_importButton = new GridData(SWT.CENTER, SWT.BOTTOM, false, false);
		gd_importButton.widthHint = 80;

		Native.setSizeButton(importButton, Native.BUTTON_SML);

		importButton.setLayoutData(gd_importButton);
		importButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doImport();
			}
		});

		// Enter in the text field activates Import.
		shell.setDefaultButton(importButton);

		closeButton = new Button(composite, SWT.PUSH);
		closeButton.setText("Close");

		GridData gd_closeButton = new GridData(SWT.CENTER, SWT.BOTTOM, false, false);
		gd_closeButton.widthHint = 80;

		Native.setSizeButton(closeButton, Native.BUTTON_SML);

		closeButton.setLayoutData(gd_closeButton);

		closeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doClose();
			}
		});
		// Width fixed at 300, with the height computed from the contents.
		shell.setSize(shell.computeSize(300, SWT.DEFAULT));

		// Placed at the main window's location, offset by 10 right and 55 down.
		Point point = MainFrame.getShell().getLocation();
		point.x = point.x + 10;
		point.y = point.y + 55;
		shell.setLocation(point);
	}

	public void open() {
		initWidgets();
		shell.open();
		// This loop keeps processing events until the window is disposed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
		}
	}
}
