/*
 * Asks the user what to do after voiding a box's insurance failed, showing the box, its order and
 * the service's error text. The choice is kept as an int: 1 when the clear-anyway button is
 * pressed, and 0 for Skip or when neither button is pressed.
 */
package com.selsavio.shipsurance.ui;

import com.selsavio.base.SwtThread;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.util.Native;
import com.selsavio.util.gui.SwtIconComponentButtonsDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class VoidConfirmationDialog extends SwtIconComponentButtonsDialog {

	/**
	 * Starts at 0, so closing the dialog without pressing a button reports the same result as
	 * Skip.
	 */
	private int result = 0;
	
	public VoidConfirmationDialog(OrderBox ob, String serviceErrorMessage) {
		// The message embeds the toString of the box and of its order, followed by the error text.
		super("Void Insurance", "/com/selsavio/images/icons/log_out_32.png",
				String.format("Failed to void insurance for %s of %s. Insurance error message: %s",
						ob, ob.getOrder(), serviceErrorMessage),
						SwtThread.getDisplay().getActiveShell(), SWT.MIN);
	}

	@Override protected void initButtons(Composite buttonComp) {
		Button voidButton, cancelButton;
		
		// Creation order sets the button order in the row: when rightSideCancel is true, Skip is
		// created second and so appears on the right.
		if (Native.rightSideCancel) {
			voidButton = new Button(buttonComp, SWT.PUSH);
			cancelButton = new Button(buttonComp, SWT.PUSH);				
		} else {
			cancelButton = new Button(buttonComp, SWT.PUSH);
			voidButton = new Button(buttonComp, SWT.PUSH);
		}

		voidButton.setText("Click here to clear insurance anyhow");
		cancelButton.setText("Skip");
		RowData data = new RowData();
		// Only Skip gets the fixed small width; the void button is sized to its longer label.
		data.width = Native.BUTTON_SML;
		cancelButton.setLayoutData(data);
		voidButton.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent e) {
				doVoidPressed();
			}
		});
		cancelButton.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent e) {
				doCancelPressed();
			}
		});
	}
	
	private void doVoidPressed() {
		// The dialog is hidden, not disposed, and the result is then set to 1.
		setVisible(false);
		result = 1;
	}	
	
	private void doCancelPressed() {
		setVisible(false);
		result = 0;
	}

	public int getResult() {
		return result;
	}
}
