/*
 * Runs a dialog where the user picks how subtotal, snh, tax and total charges are handled and sets
 * a handling markup. initView fills the widgets from Preferences and wires the listeners. update
 * enables the markup fields and the tax table button from the current combo selections, and doOk
 * writes every choice back to Preferences before closing. Each open builds a fresh dialog, so the
 * values shown come from the stored preferences.
 */
package com.selsavio.ui.settings;

import com.selsavio.base.MainFrame;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.ui.taxrate.TaxRateController;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.Nullable;

/**
 * Controls settings charges
 * 
 */
public class SettingsChargesController {
	@Nullable
	private SettingsChargesDialog view;

	/**
	 * Opens the charges settings dialog
	 */
	public void open() {
		if (this.view == null)
			initView();
		this.view.open();
		// Dropping the view after open means the next call builds a new dialog and rereads the
		// preferences.
		this.view = null;
	}

	/**
	 * Combo indices map to stored options as 0 "imported", 1 "calculate" and 2 "hide"; any other
	 * stored value selects index 2, which getOption saves back as "hide".
	 */
	private void setCombo(Combo combo, String option) {
		if (option.equals("imported"))
			combo.select(0);
		else if (option.equals("calculate"))
			combo.select(1);
		else
			combo.select(2);
	}

	private String getOption(Combo combo) {
		if (combo.getSelectionIndex() == 0)
			return "imported";
		else if (combo.getSelectionIndex() == 1)
			return "calculate";
		else
			return "hide";
	}

	private void initView() {
		view = new SettingsChargesDialog(MainFrame.getShell());

		setCombo(view.getSubtotalCombo(), (String) Preferences.get(RegistryKey.CHARGES_SUBTOTAL_METHOD));
		setCombo(view.getSnhCombo(), (String) Preferences.get(RegistryKey.CHARGES_SNH_METHOD));
		setCombo(view.getTaxCombo(), (String) Preferences.get(RegistryKey.CHARGES_TAX_METHOD));
		setCombo(view.getTotalCombo(), (String) Preferences.get(RegistryKey.CHARGES_TOTAL_METHOD));

		view.getHandlingMarkupValue().setText(Preferences.getInstance().
				getOptionsHandlingMarkup().toString());
		// The check takes a Boolean preference, while the markup text shows the string form of
		// getOptionsHandlingMarkup.
		view.getHandlingMarkupCheck().setSelection(
				(Boolean) Preferences.get(RegistryKey.OPTIONS_CALCULATE_SH));

		view.getSnhCombo().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				update();
			}
		});
		view.getTaxCombo().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				update();
			}
		});
		view.getTaxTableButton().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				doTaxRateClick();
			}
		});
		// Cancel only disposes the shell, so nothing entered is written to Preferences.
		view.getCancelButton().addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				view.shell.dispose();
			}
		});
		view.getOkButton().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				doOk();
			}
		});
		// Runs once so the enabled states match the loaded preferences before the user changes
		// anything.
		this.update();
	}

	private void update() {
		/*
		 * Dependencies
		 */
		view.getHandlingMarkupCheck().setEnabled(
				view.getSnhCombo().getSelectionIndex() == 1);
		// The markup check and value are usable only when the snh combo is on index 1,
		// "calculate", and the tax table button only when the tax combo is on that index.
		view.getHandlingMarkupValue().setEnabled(
				view.getSnhCombo().getSelectionIndex() == 1);
		view.getTaxTableButton().setEnabled(
				view.getTaxCombo().getSelectionIndex() == 1);
	}

	private void doOk() {
		Preferences.put(RegistryKey.CHARGES_SUBTOTAL_METHOD, getOption(view.getSubtotalCombo()));
		Preferences.put(RegistryKey.CHARGES_SNH_METHOD, getOption(view.getSnhCombo()));
		Preferences.put(RegistryKey.CHARGES_TAX_METHOD, getOption(view.getTaxCombo()));
		Preferences.put(RegistryKey.CHARGES_TOTAL_METHOD, getOption(view.getTotalCombo()));

		// The markup is stored as the raw text typed, without being parsed here.
		Preferences.put(RegistryKey.OPTIONS_HANDLING_MARKUP_MONEY,
				view.getHandlingMarkupValue().getText());
		Preferences.put(RegistryKey.OPTIONS_CALCULATE_SH,
				view.getHandlingMarkupCheck().getSelection());

		// The dialog closes only after every preference has been put.
		this.view.shell.dispose();
	}

	private void doTaxRateClick() {
		TaxRateController.open(this.view.shell);
	}

}
