/*
 * A small window for entering a part number and a quantity; it stays open until disposed, either
 * by ESC or by whoever holds it. The constructor builds the widgets, closes the window on ESC and
 * attaches part-number suggestions to the text field. `open()` and `show()` run their own event
 * loop until the window is disposed, so the caller waits until it closes. The getters hand out the
 * text, spinner and button so another object can read the entered values and react to the Add Item
 * button.
 */
package com.selsavio.ui.createorder;

import org.apache.log4j.Logger;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

public class SelectPartNumberShell extends Shell implements SelectPartNumberDialog {

	private static Logger log = Logger.getLogger(SelectPartNumberShell.class);

	/**
	 * Limited in createContents to 1 through 10000000, so a quantity of zero or less cannot be
	 * entered.
	 */
	private Spinner quantitySpinner;

	private Text partNumberText;
	private Button addItemButton;

	/**
	 * Runs the window on its own, pumping the display until the window is disposed.
	 */
	public static void main(String[] args) {
		try {
			Display display = Display.getDefault();
			SelectPartNumberShell shell = new SelectPartNumberShell(display.getActiveShell(), SWT.SHELL_TRIM);
			shell.open();
			shell.layout();
			while (!shell.isDisposed()) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The order matters: the layout is set before the widgets are created, `pack()` sizes the
	 * window to their preferred size, and the suggestion adapter is attached last because it needs
	 * `partNumberText` to exist.
	 */
	public SelectPartNumberShell(Shell parent, int style) {
		super(parent, style);
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginWidth = 15;
		gridLayout.marginHeight = 15;
		setLayout(gridLayout);
		createContents();

		pack();

		// Key presses that reach the shell go to handleKeyDown, where only ESC has an effect.
		addListener(SWT.KeyDown, new Listener() {
			@Override
			public void handleEvent(Event e) {
				handleKeyDown(e);
			}
		});

		// With both the key stroke and the activation characters null, JFace opens the suggestion
		// popup as alphanumeric characters are typed; REPLACE makes a chosen suggestion overwrite
		// the whole field instead of being inserted at the caret.
		final ContentProposalAdapter proposalAdapter = new ContentProposalAdapter(partNumberText, new TextContentAdapter(),
				new ProductContentProposalProvider(), null, null);
		proposalAdapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_REPLACE);
	}

	private void handleKeyDown(@NotNull Event e) {
		if (e.character == SWT.ESC) {
			doCancel();
		}
	}

	private void doCancel() {
		// The disposed check means a second ESC, after the window is already gone, does nothing.
		if (!isDisposed()) {
			dispose();
		}
	}


	/**
	 * Blocks the caller in a nested event loop until the window is disposed; an SWTException from
	 * one event is logged and the loop keeps running rather than ending the dialog.
	 */
	@Override
	public void open() {
		super.open();
		super.setActive();
		// Puts the caret in the part number field so typing can start at once.
		partNumberText.forceFocus();

		while (!isDisposed()) {
			try {
				if (!getDisplay().readAndDispatch()) getDisplay().sleep();
			}
			catch (SWTException ex) {
				log.error(ex.getMessage(), ex);
			}
		}
	}

	/**
	 * Lays out a one-column grid: a hint label, a four-column row of part number label, text,
	 * quantity label and spinner, and a right-aligned Add Item button that is the default button,
	 * so Enter in the window triggers it.
	 */
	protected void createContents() {
		setText("Add Item");

		Label enterAPartLabel = new Label(this, SWT.WRAP);
		enterAPartLabel.setLayoutData(new GridData());
		enterAPartLabel.setText("Enter a part number and quantity to add.");

		Composite composite = new Composite(this, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 4;
		composite.setLayout(gridLayout);

		Label partNumberLabel = new Label(composite, SWT.NONE);
		partNumberLabel.setText("Part Number: ");

		partNumberText = new Text(composite, SWT.BORDER);
		GridData gd_partNumberText = new GridData(SWT.FILL, SWT.CENTER, true, false);
		partNumberText.setLayoutData(gd_partNumberText);

		Label quantityLabel = new Label(composite, SWT.NONE);
		quantityLabel.setLayoutData(new GridData());
		quantityLabel.setText("Quantity");

		quantitySpinner = new Spinner(composite, SWT.BORDER);
		GridData gd_quantitySpinner = new GridData();
		quantitySpinner.setLayoutData(gd_quantitySpinner);
		quantitySpinner.setMinimum(1);
		quantitySpinner.setMaximum(10000000);
		{
			addItemButton = new Button(this, SWT.NONE);
			setDefaultButton(addItemButton);
			GridData gd_addItemButton = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
			gd_addItemButton.widthHint = 90;
			addItemButton.setLayoutData(gd_addItemButton);
			addItemButton.setText("Add Item");
		}
		setDefaultButton(addItemButton);
	}

	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	@Override
	@NotNull
	public Text getPartNumberText() {
		return partNumberText;
	}

	@Override
	@NotNull
	public Spinner getQuantitySpinner() {
		return quantitySpinner;
	}

	/**
	 * Delegates to open(), so it also returns only after the window is disposed.
	 */
	@Override
	public void show() {
		this.open();
	}

	@Override
	@NotNull
	public Button getAddItemButton() {
		return addItemButton;
	}

	@Override
	public boolean isDisposed() {
		return super.isDisposed();
	}
}
