/*
 * Asks whether an edit to a predefined from-address applies only to the current order or also to
 * the stored address definition. initButtons adds three push buttons with a spacer between them.
 * Each button stores its constant in result and hides the dialog, and callers read getResult
 * afterwards. Because result starts at CANCEL, closing the dialog without pressing a button reads
 * as a cancel.
 */
package com.selsavio.plugins.modules.addressvalidation;

import com.selsavio.base.SwtThread;
import com.selsavio.util.gui.SwtIconComponentButtonsDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Informs the user that the change is going to update the default
 * address definition. The user can choose to make the change only
 * for the current order or for the default address.
 */
public class UpdateGlobalShipFromDialog extends SwtIconComponentButtonsDialog {
	public static final int CANCEL = 0;
	public static final int ADDRESS_DEFINITION = 1;
	public static final int ONLY_THIS_ORDER = 2;

	private int result = CANCEL;

	public UpdateGlobalShipFromDialog() {
		super("From Address Update",
			  "/com/selsavio/images/icons/fugue/marker-24.png",
			  "You're changing a predefined address.",
			  "Do you want to change the address only for "+
			  	"this order, or this and the address definition in settings?",
			  SwtThread.getDisplay().getActiveShell(),
			  SWT.TOP);
	}

	@Override
	protected void initButtons(Composite buttonComp) {
		Button cancel = new Button(buttonComp, SWT.PUSH);
		cancel.setText("Cancel");

		// A blank label between Cancel and the two choice buttons, given a 20-pixel width hint.
		new Label(buttonComp, SWT.NONE).setData(new RowData(20, SWT.DEFAULT));

		Button onlyThisOrderButton = new Button(buttonComp, SWT.PUSH);
		onlyThisOrderButton.setText("Only This Order");

		Button addressDefinitionButton = new Button(buttonComp, SWT.PUSH);
		addressDefinitionButton.setText("Address Definition");
		// Address Definition is both focused and the shell's default button, so pressing Enter
		// selects ADDRESS_DEFINITION.
		addressDefinitionButton.setFocus();
		getShell().setDefaultButton(addressDefinitionButton);


		cancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setResultAndClose(CANCEL);
			}
		});

		addressDefinitionButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setResultAndClose(ADDRESS_DEFINITION);
			}
		});
		onlyThisOrderButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setResultAndClose(ONLY_THIS_ORDER);
			}
		});

	}

	private void setResultAndClose(int aResult) {
		this.result = aResult;
		// The dialog is hidden rather than disposed, and the stored result stays readable through
		// getResult.
		setVisible(false);

	}

	public int getResult() {
		return this.result;
	}

}
