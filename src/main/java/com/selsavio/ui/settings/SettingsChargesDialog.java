/*
 * Builds a modal SWT dialog for choosing how subtotal, S&H, tax and total charges appear at the
 * bottom of a packing list, and runs its own event loop until the shell is disposed. The
 * constructor builds every widget through createContents, so the protected getters return live
 * widgets as soon as the dialog exists. open then sizes, positions and shows the shell, and blocks
 * the caller. Each of the four charges is a read-only combo that defaults to its first entry, and
 * the handling markup and tax table controls start disabled.
 */
package com.selsavio.ui.settings;

import com.selsavio.base.MainFrame;
import com.selsavio.ui.Images;
import com.selsavio.util.gui.SGuiUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SettingsChargesDialog extends Dialog {
	private Button okButton;
	private Button cancelButton;
	private Button handlingMarkupCheck;
	private Button taxTableButton;
	private Text handlingMarkupValue;
	private Combo totalCombo;
	private Combo taxCombo;
	private Combo subtotalCombo;
	private Combo snhCombo;

	/**
	 * Create the dialog.
	 */
	public SettingsChargesDialog(Shell parent, int style) {
		super(parent, style);
		// Widgets are built here rather than in open, so callers can read or wire the combos and
		// buttons between construction and open.
		createContents();
	}

	/**
	 * Create the dialog.
	 */
	public SettingsChargesDialog(Shell parent) {
		// SWT.NONE is only the Dialog's style; the shell gets its own style bits in
		// createContents.
		this(parent, SWT.NONE);
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open() {
		// pack resizes the shell to its layout's preferred size, replacing the 395 by 378 set in
		// createContents. It runs before the centring call so that placement uses the final size.
		shell.pack();
		SGuiUtil.centerShellRelative(shell, MainFrame.getShell());

		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// This modal loop dispatches pending events and sleeps when the queue is empty, so open
		// does not return until something disposes the shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		// Returns the result field as it stands after the shell closes; this class never assigns
		// it, so it is null unless a subclass sets it.
		return result;
	}

	/**
	 * Create contents of the dialog.
	 */
	protected void createContents() {
		// APPLICATION_MODAL blocks input to the application's other windows while the dialog is
		// open; DIALOG_TRIM gives it a title bar, border and close box.
		shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setSize(395, 378);
		shell.setText("Charges and Totals Settings");
		GridLayout shellLayout = new GridLayout();
		shellLayout.marginWidth = 15;
		shellLayout.marginHeight = 15;
		shell.setLayout(shellLayout);

		Composite topComposite = new Composite(shell, SWT.NONE);
		topComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		GridLayout topLayout = new GridLayout();
		topLayout.marginWidth = 0;
		topLayout.marginHeight = 0;
		topLayout.horizontalSpacing = 10;
		topLayout.numColumns = 2;
		topComposite.setLayout(topLayout);

		Label iconLabel = new Label(topComposite, SWT.NONE);
		iconLabel.setImage(Images.imageWithName("/com/selsavio/images/icons/Calculator.png"));

		Label useTheDropdownsLabel = new Label(topComposite, SWT.WRAP);
		GridData gd_useTheDropdownsLabel = new GridData(SWT.LEFT, SWT.TOP, false, false);
		// Without a width hint, a wrapping label asks for the full width of its text on one line;
		// 300 pixels makes the sentence wrap beside the icon.
		gd_useTheDropdownsLabel.widthHint = 300;
		useTheDropdownsLabel.setLayoutData(gd_useTheDropdownsLabel);
		useTheDropdownsLabel.setText("Use the dropdowns below to configure what values show up as charges at the bottom of the packing list.");

		Composite optionsComposite = new Composite(shell, SWT.NONE);
		optionsComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		GridLayout optionsLayout = new GridLayout();
		optionsLayout.numColumns = 2;
		// The grid has two columns, with a label on the left and its control on the right.
		// Separators span both columns, and blank labels fill the left cell wherever a control
		// sits under the combo above it.
		optionsComposite.setLayout(optionsLayout);

		Label subtotalLabel = new Label(optionsComposite, SWT.NONE);
		subtotalLabel.setLayoutData(new GridData());
		subtotalLabel.setText("Subtotal");

		subtotalCombo = new Combo(optionsComposite, SWT.READ_ONLY);
		// Item order matters to anything reading the selection index: 0 uses imported data, 1
		// calculates, 2 hides. select(0) makes imported data the default.
		subtotalCombo.setItems(new String[] {"Use Imported Data", "Calculate as Sum of Item Prices", "Do Not Show"});
		subtotalCombo.select(0);
		GridData gd_subtotalCombo = new GridData(SWT.LEFT, SWT.CENTER, true, false);
		gd_subtotalCombo.widthHint = 280;
		// minimumWidth takes effect only because this cell grabs horizontal space; it keeps the
		// combo column from shrinking below 200 pixels.
		gd_subtotalCombo.minimumWidth = 200;
		subtotalCombo.setLayoutData(gd_subtotalCombo);
		
		Label subtotalSeparator = new Label(optionsComposite, SWT.SEPARATOR | SWT.HORIZONTAL);
		subtotalSeparator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		subtotalSeparator.setText("Label");

		Label snhLabel = new Label(optionsComposite, SWT.NONE);
		snhLabel.setLayoutData(new GridData());
		// A single & marks a mnemonic in SWT label text, so && is needed to display S&H literally.
		snhLabel.setText("S&&H");

		snhCombo = new Combo(optionsComposite, SWT.READ_ONLY);
		snhCombo.setItems(new String[] {"Use Imported Data", "Actual Ship Cost", "Do Not Show"});
		snhCombo.select(0);
		GridData gd_snhCombo = new GridData(SWT.LEFT, SWT.CENTER, true, false);
		gd_snhCombo.widthHint = 280;
		snhCombo.setLayoutData(gd_snhCombo);
		// This empty filler label takes the left column so the handling controls line up under the
		// S&H combo.
		new Label(optionsComposite, SWT.NONE);

		Composite handlingComposite = new Composite(optionsComposite, SWT.NONE);
		handlingComposite.setLayoutData(new GridData());
		GridLayout handlingLayout = new GridLayout();
		handlingLayout.marginWidth = 0;
		handlingLayout.marginHeight = 0;
		handlingLayout.numColumns = 2;
		handlingComposite.setLayout(handlingLayout);

		// The checkbox and its value field share a nested two-column composite, so they sit side
		// by side in one cell of the options grid; both start disabled.
		handlingMarkupCheck = new Button(handlingComposite, SWT.CHECK);
		handlingMarkupCheck.setEnabled(false);
		GridData gd_handlingMarkupCheck = new GridData();
		handlingMarkupCheck.setLayoutData(gd_handlingMarkupCheck);
		handlingMarkupCheck.setText("Handling Markup (USD)");

		handlingMarkupValue = new Text(handlingComposite, SWT.BORDER);
		// GridData(50, SWT.DEFAULT) sets a 50-pixel width hint and leaves the height at the text's
		// default.
		GridData gd_handlingMarkupValue = new GridData(50, SWT.DEFAULT);
		gd_handlingMarkupValue.minimumWidth = 50;
		handlingMarkupValue.setLayoutData(gd_handlingMarkupValue);
		handlingMarkupValue.setEnabled(false);
		
		Label taxSeparator = new Label(optionsComposite, SWT.SEPARATOR | SWT.HORIZONTAL);
		taxSeparator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		taxSeparator.setText("Label");

		Label taxLabel = new Label(optionsComposite, SWT.NONE);
		taxLabel.setLayoutData(new GridData());
		taxLabel.setText("Tax");

		taxCombo = new Combo(optionsComposite, SWT.READ_ONLY);
		taxCombo.setItems(new String[] {"Use Imported Data", "Calculate using Tax Table", "Do Not Show"});
		taxCombo.select(0);
		GridData gd_taxCombo = new GridData(SWT.LEFT, SWT.CENTER, true, false);
		gd_taxCombo.widthHint = 280;
		taxCombo.setLayoutData(gd_taxCombo);
		// This filler puts the tax table button under the tax combo; like the handling controls,
		// the button starts disabled.
		new Label(optionsComposite, SWT.NONE);

		taxTableButton = new Button(optionsComposite, SWT.NONE);
		taxTableButton.setEnabled(false);
		taxTableButton.setLayoutData(new GridData());
		taxTableButton.setText("Setup Tax Table");
		
		Label totalSeparator = new Label(optionsComposite, SWT.SEPARATOR | SWT.HORIZONTAL);
		totalSeparator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		totalSeparator.setText("Label");

		Label totalLabel = new Label(optionsComposite, SWT.NONE);
		totalLabel.setLayoutData(new GridData());
		totalLabel.setText("Total");

		totalCombo = new Combo(optionsComposite, SWT.READ_ONLY);
		totalCombo.setItems(new String[] {"Use Imported Data", "Calculate as Sum of All Above", "Do Not Show"});
		totalCombo.select(0);
		GridData gd_totalCombo = new GridData(SWT.LEFT, SWT.CENTER, true, false);
		gd_totalCombo.widthHint = 280;
		totalCombo.setLayoutData(gd_totalCombo);

		Composite buttonComposite = new Composite(shell, SWT.NONE);
		// The button composite is right-aligned in the shell, so the button pair sits at the lower
		// right.
		buttonComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		GridLayout buttonLayout = new GridLayout();
		buttonLayout.numColumns = 2;
		buttonComposite.setLayout(buttonLayout);

		// Cancel is created before OK, so it sits to the left in the two-column row;
		// verticalIndent 10 adds space above both buttons.
		cancelButton = new Button(buttonComposite, SWT.NONE);
		GridData gd_cancelButton = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		gd_cancelButton.widthHint = 90;
		gd_cancelButton.verticalIndent = 10;
		cancelButton.setLayoutData(gd_cancelButton);
		cancelButton.setText("Cancel");

		okButton = new Button(buttonComposite, SWT.NONE);
		GridData gd_okButton = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		gd_okButton.widthHint = 90;
		gd_okButton.verticalIndent = 10;
		okButton.setLayoutData(gd_okButton);
		okButton.setText("OK");

	}

	protected Shell shell;
	protected Object result;
	/**
	 * These protected accessors give subclasses and classes in this package the live widgets, for
	 * reading selections or attaching listeners; none is null once the constructor has run.
	 */
	protected Combo getSubtotalCombo() {
		return subtotalCombo;
	}
	protected Combo getSnhCombo() {
		return snhCombo;
	}
	protected Combo getTaxCombo() {
		return taxCombo;
	}
	protected Combo getTotalCombo() {
		return totalCombo;
	}
	protected Button getTaxTableButton() {
		return taxTableButton;
	}
	protected Button getHandlingMarkupCheck() {
		return handlingMarkupCheck;
	}
	protected Text getHandlingMarkupValue() {
		return handlingMarkupValue;
	}
	protected Button getCancelButton() {
		return cancelButton;
	}
	protected Button getOkButton() {
		return okButton;
	}
}
