/*
 * Drives the tax-rate dialog. open checks that no orders are locked, builds a fresh controller and
 * TaxRateDialog, fills the combos and default rate from Preferences and adds one checkable row per
 * state from the shared TaxRateService. Combo changes, row checks and rate edits go into that
 * service at once. OK additionally writes the calculation method, rate basis and default rate to
 * Preferences and calls saveRates. Rate cells are edited in place: a double-click opens a Text
 * over column 2, and a mouse press or traversal closes it and resets the cell from the service.
 */
package com.selsavio.ui.taxrate;

import com.selsavio.base.Application;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.taxrate.StateData;
import com.selsavio.cordage.taxrate.TaxRateService;
import com.selsavio.data.OrderBuffer;
import com.selsavio.util.gui.SGuiUtil;
import com.selsavio.util.gui.SStandardDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

/**
 * Controller for the modal tax-rate dialog. A new instance is made per open. State is held in the
 * shared TaxRateService until OK saves it; Cancel or closing the window reloads what was saved.
 */
public class TaxRateController {
	
	private TaxRateDialog view;
	/**
	 * Shared by every dialog; pending edits live here until saveRates keeps them or reload
	 * discards them.
	 */
	static TaxRateService taxRateService = TaxRateService.getInstance();

	/**
	 * Only open creates controllers.
	 */
	private TaxRateController() { }
	
	private TaxRateDialog getView(Shell parent) {
		if (this.view == null) { this.initView(parent); }
		return this.view;
	}

	/**
	 * Index 1 is the second combo entry, the tax table; the table and rate-method combo are
	 * enabled only then, while the default-rate field stays enabled for either choice.
	 */
	private void doCalc() {
		int calc = this.view.getTaxCalculationCombo().getSelectionIndex();
		TaxRateController.taxRateService.setCalc(calc); 
		this.view.getTable().setEnabled(calc == 1);
		this.view.getTaxRateMethodCombo().setEnabled(calc == 1);
		this.view.getDefaultTaxRateText().setEnabled(true);
	}

	private void doCancel() {
		// Discards unsaved edits held in the service before the window goes away.
		TaxRateController.taxRateService.reload();
		this.view.getShell().dispose();
	}
	
	private void doRateMethod() {
		TaxRateController.taxRateService.setRateMethod(this.view.getTaxRateMethodCombo().getSelectionIndex());
	}

	private void doOk() {
		// The default rate is parsed first; text such as "7,5" fails to parse, shows an error and
		// returns with the dialog still open and nothing further saved.
		try { Preferences.getInstance().setTaxRateDefaultRate(new Double(this.view.getDefaultTaxRateText().getText())); }		
		catch (NumberFormatException e) { SStandardDialog.displayErrorDialog("Invalid Default Rate", true); return;	}
		// Combo indexes map back through enum ordinals, matching open, which selects entries by
		// ordinal; index 1 picks the second TaxRateCalculationMethod constant.
		Preferences.getInstance().setTaxRateCalcMethod(Preferences.TaxRateCalculationMethod.values()[TaxRateController.taxRateService.getCalc()]);
		Preferences.getInstance().setTaxRateMethod(Preferences.TaxRateBasis.values()[TaxRateController.taxRateService.getRateMethod()]);
		TaxRateController.taxRateService.saveRates();
		this.view.dispose();
	}


	private void doCellEdit(@NotNull Event event) {
		Table table = this.view.getTable();
		// Closes any editor already open, writing the service's rate back into its cell, before a
		// new one is made.
		doCellEditorDispose();
		TableItem[] itemArray = table.getSelection();
		// A double-click with no selected row does nothing.
		if(itemArray == null || itemArray.length == 0) { return; }
		@SuppressWarnings("unused")
		Point pt = new Point(event.x, event.y);
		TableItem item = table.getSelection()[0];
		// Only column 2, the rate, is editable; the editor starts with the cell's current text
		// selected, so typing replaces it.
		Text textEditor = new Text(table, SWT.NONE);
		textEditor.setText(item.getText(2));
		textEditor.selectAll();
		textEditor.setFocus();
		this.view.getTableEditor().setEditor(textEditor, item, 2);
		// Stores the column index on the editor for doCellEditUpdate to read back.
		textEditor.setData(2);
		textEditor.addListener(SWT.Modify, new Listener() {
			public void handleEvent(@NotNull Event e) { doCellEditUpdate(e); }
		});
	}
	
	private void doCellEditorDispose() {
		TableEditor editor = this.view.getTableEditor();
		Control oldEditor = editor.getEditor();
		if(oldEditor != null) {
			TableItem item = editor.getItem();
			// If the edited row has already been disposed the method stops here, leaving the
			// editor in place.
			if (item.isDisposed()) { return; }
			// The cell is reset from the service, not from the editor text, so bad input reverts:
			// after typing "7.5" and then "7.5x" the service holds 7.5 and the cell shows "7.5"
			// again.
			item.setText(2, "" + TaxRateController.taxRateService.getRate(item.getText(0)).getRate());
			oldEditor.dispose();
		}
	}
	
	private void doCellEditUpdate(@NotNull Event event) {
		TableEditor editor = this.view.getTableEditor();
		Text text = (Text)editor.getEditor();
		int col = ((Integer)text.getData()).intValue();
		TableItem item = editor.getItem();
		// The cell mirrors every keystroke, even text that is not a number.
		item.setText(col, text.getText());
		try {
			// The service's rate changes only when the whole text parses as a Double.
			Double d = new Double(text.getText());
			TaxRateController.taxRateService.getRate(item.getText(0)).setRate(d);
		} catch (NumberFormatException e) {
			event.doit = false;
		}
	}
	
	private void doRowCheck() {
		Table table = this.view.getTable();
		TableItem[] itemArray = table.getSelection();
		if(itemArray == null || itemArray.length == 0) { return; } 
		// The first selected row's check state becomes the enabled flag of its StateData, looked
		// up by the state name in column 0.
		TableItem item = table.getSelection()[0];
		TaxRateController.taxRateService.getRate(item.getText(0)).setEnabled(item.getChecked());
	}
	
	private void initView(Shell parent) {
		this.view = new TaxRateDialog(parent);
		SGuiUtil.centerShellRelative(this.view.getShell(), parent);
		SGuiUtil.remember(TaxRateDialog.class.getCanonicalName(), this.view.getShell());
		// SWT.Close comes from the window's own close control; it discards unsaved edits just as
		// Cancel does.
		this.view.addListener(SWT.Close, new Listener() {
			public void handleEvent(Event e) { TaxRateController.taxRateService.reload(); }
		});
		this.view.getCancelButton().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) { doCancel(); }
		});
		this.view.getOkButton().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) { doOk(); }
		});
		this.view.getTaxCalculationCombo().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) { doCalc(); }
		});
		this.view.getTaxRateMethodCombo().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) { doRateMethod(); }
		});
		this.view.getTable().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) { doRowCheck(); }
		});
		// A press anywhere in the table, or a traversal key, closes the open editor before a
		// double-click can open another.
		this.view.getTable().addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event e) { doCellEditorDispose(); }
		});
		this.view.getTable().addListener(SWT.Traverse, new Listener() {
			public void handleEvent(Event e) { doCellEditorDispose(); }
		});
		this.view.getTable().addListener(SWT.MouseDoubleClick, new Listener() {
			public void handleEvent(@NotNull Event e) { doCellEdit(e); }
		});
	}

	public static void open(Shell parent) {
		// The dialog refuses to open while any order is locked, since rates cannot change during
		// order processing.
		if (OrderBuffer.getInstance().getLockedOrderCount() > 0) {
			Application.getSharedApplication().displayErrorDialog("Cannot change the Tax Rate information while ReadyShipper " +
					                                              "is processing Orders.", false);
            return;
		}
		TaxRateController controller = new TaxRateController();
		Preferences preferences = Preferences.getInstance();
		TaxRateDialog dialog = controller.getView(parent);
		int calc = preferences.getTaxRateCalcMethod().ordinal();
		dialog.getTaxCalculationCombo().select(calc);
		dialog.getTaxRateMethodCombo().select(preferences.getTaxRateMethod().ordinal());
		dialog.getDefaultTaxRateText().setText("" + preferences.getTaxRateDefaultRate());
		// Needed because select fires no selection event; this also stores the loaded method in
		// the service and sets the matching enabled state.
		controller.doCalc(); // Force enable/disable.
		Table table = dialog.getTable();
		// Rows follow getSortedKeys order; column 0 holds the state name that later handlers pass
		// to getRate.
		for (int i = 0; i < TaxRateController.taxRateService.getSortedKeys().size(); i++) {
			StateData data = TaxRateController.taxRateService.getRate(TaxRateController.taxRateService.getSortedKeys().get(i));
			TableItem item = new TableItem(table, SWT.NONE);
			item.setChecked(data.getEnabled()); 
			item.setText(0, data.getState());
			item.setText(1, data.getAbbv());
			item.setText(2, "" + data.getRate());
		}
		dialog.open();
	}

}
