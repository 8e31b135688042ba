/*
 * Builds the widgets of the modal tax-rate window and hands them to the controller in the same
 * package through protected getters. A two-column GridLayout puts each label beside its control,
 * while the rate table and the button row each span both columns. The table's three columns are
 * state, abbreviation and rate, the order the controller's column indexes 0, 1 and 2 rely on. A
 * TableEditor is attached to the table so the controller can edit rates in place.
 */
package com.selsavio.ui.taxrate;

import com.selsavio.util.gui.SGuiUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

public class TaxRateDialog extends Shell {
	
	private Text defaultTaxRateText;
	private Button cancelButton;
	private Button okButton;
	private Table table;
	private Combo taxCalculationCombo;
	private Combo taxRateMethodCombo;
	private TableEditor editor;

	public TaxRateDialog(Shell parent) {
		// PRIMARY_MODAL blocks input to the parent shell while this one is open.
		super(parent, SWT.CLOSE | SWT.TITLE | SWT.BORDER | SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL);
		// Widgets are made first; the outer GridLayout set afterwards still governs them when the
		// shell is laid out.
		this.createContents();
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginWidth = 15;
		gridLayout.marginHeight = 15;
		// Two columns: a right-aligned label, then its control.
		gridLayout.numColumns = 2;
		this.setImage(SGuiUtil.getIconForShell());
		this.setLayout(gridLayout);
	}

	protected void createContents() {
		this.setText("Tax Rates");
		// Fixed starting size in pixels.
		this.setSize(409, 397);

		Label calculationMethodLabel = new Label(this, SWT.NONE);
		calculationMethodLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		calculationMethodLabel.setText("Calculation Method: ");

		this.taxCalculationCombo = new Combo(this, SWT.READ_ONLY);
		// Entry order matters: the controller treats index 1 as table mode and maps indexes to
		// calculation-method ordinals.
		this.taxCalculationCombo.setItems(new String[] {"Use Default Tax Value", "Use Tax Table"});
		GridData gd_taxCalculationCombo = new GridData(SWT.FILL, SWT.CENTER, true, false);
		this.taxCalculationCombo.setLayoutData(gd_taxCalculationCombo);

		Label taxRateMethodLabel = new Label(this, SWT.NONE);
		taxRateMethodLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		taxRateMethodLabel.setText("Tax Rate Method: ");
		
		this.taxRateMethodCombo = new Combo(this, SWT.READ_ONLY);
		// The controller maps these indexes to Preferences.TaxRateBasis ordinals, so their order
		// must match that enum.
		this.taxRateMethodCombo.setItems(new String[] {"Use \"Ship To\" State", "Use \"Bill To\" State"});
		GridData gd_taxRateMethodCombo = new GridData(SWT.FILL, SWT.CENTER, true, false);
		this.taxRateMethodCombo.setLayoutData(gd_taxRateMethodCombo);

		Label defaultTaxRateLabel = new Label(this, SWT.NONE);
		defaultTaxRateLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		defaultTaxRateLabel.setText("Default Tax Rate:");

		// A nested two-column composite keeps the % label right beside the rate field within one
		// cell of the outer grid.
		Composite composite_1 = new Composite(this, SWT.NONE);
		GridLayout gridLayout_1 = new GridLayout();
		gridLayout_1.marginWidth = 0;
		gridLayout_1.marginHeight = 0;
		gridLayout_1.numColumns = 2;
		composite_1.setLayout(gridLayout_1);

		this.defaultTaxRateText = new Text(composite_1, SWT.BORDER);
		GridData gd_defaultTaxRateText = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd_defaultTaxRateText.minimumWidth = 50;
		this.defaultTaxRateText.setLayoutData(gd_defaultTaxRateText);
		// At most 10 characters; the initial "12" is overwritten by open with the saved default
		// rate.
		this.defaultTaxRateText.setTextLimit(10);
		this.defaultTaxRateText.setText("12");

		Label label = new Label(composite_1, SWT.NONE);
		label.setText("%");

		// CHECK gives every row a check box, used as the state's enabled flag; FULL_SELECTION
		// highlights the whole row.
		this.table = new Table(this, SWT.CHECK | SWT.FULL_SELECTION | SWT.BORDER);
		this.table.setLinesVisible(true);
		this.table.setHeaderVisible(true);
		// Spans both columns and grabs spare space both ways, so the table absorbs any resizing.
		this.table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		this.editor = new TableEditor(this.table);
		// grabHorizontal stretches an editor to the full width of its cell.
		this.editor.horizontalAlignment = SWT.CENTER;
		this.editor.grabHorizontal = true;
		//Column 1 : State
		TableColumn newColumnTableColumn = new TableColumn(this.table, SWT.NONE);
		newColumnTableColumn.setWidth(140);
		newColumnTableColumn.setText("State");
		//Column 2 : Abbreviation
		TableColumn newColumnTableColumn_1 = new TableColumn(this.table, SWT.NONE);
		newColumnTableColumn_1.setWidth(90);
		newColumnTableColumn_1.setText("Abbreviation");
		//Column 3 : Tax Rate
		TableColumn newColumnTableColumn_2 = new TableColumn(this.table, SWT.NONE);
		newColumnTableColumn_2.setWidth(100);
		newColumnTableColumn_2.setText("Rate (%)");

		Composite composite = new Composite(this, SWT.NONE);
		// The button row spans both columns and sits at the right edge.
		composite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 2, 1));
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginTop = 5;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.numColumns = 2;
		composite.setLayout(gridLayout);

		this.cancelButton = new Button(composite, SWT.NONE);
		GridData gd_cancelButton = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		gd_cancelButton.widthHint = 90;
		gd_cancelButton.verticalIndent = 10;
		this.cancelButton.setLayoutData(gd_cancelButton);
		this.cancelButton.setText("Cancel");

		this.okButton = new Button(composite, SWT.NONE);
		GridData gd_okButton = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		gd_okButton.widthHint = 90;
		gd_okButton.verticalIndent = 10;
		this.okButton.setLayoutData(gd_okButton);
		this.okButton.setText("OK");

	}

	/**
	 * Overridden because Shell's own check raises an error for subclasses made outside SWT's
	 * package.
	 */
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	/**
	 * Protected, so only this package and subclasses reach the widgets.
	 */
	protected Button getOkButton() { return this.okButton; }
	protected Button getCancelButton() { return this.cancelButton; }
	protected Table getTable() { return this.table; }
	protected TableEditor getTableEditor() { return this.editor; }
	protected Combo getTaxCalculationCombo() { return this.taxCalculationCombo; }
	protected Combo getTaxRateMethodCombo() { return this.taxRateMethodCombo; }
	protected Text getDefaultTaxRateText() { return this.defaultTaxRateText; }
}
