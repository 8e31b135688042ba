/*
 * Binds one account's auto-buy postage settings to an AutoBuySettingsComposite. The constructor
 * builds the view, copies the account's current values into it, then attaches listeners. Every
 * later checkbox or combo change writes all three values back to the account through saveSettings.
 * The view field is public so callers can place and size the composite.
 */
package com.selsavio.plugins.postage;

import com.selsavio.cordage.plugins.ShipperPostageAccount;
import com.selsavio.cordage.util.dbtypes.DBMoney;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

public class AutoBuySettingsController {
	@NotNull public final AutoBuySettingsComposite view;
	private final ShipperPostageAccount account;
	
	public AutoBuySettingsController(Composite parent, ShipperPostageAccount account, String[] postageValues) {
		// Passing a null checkbox parent keeps the checkbox inside the settings composite.
		this(parent, null, account, postageValues);
	}
	
	public AutoBuySettingsController(Composite parent, Composite checkBoxParent, ShipperPostageAccount account, 
			String[] postageValues) 
	{
		view = new AutoBuySettingsComposite(parent, SWT.NONE, checkBoxParent);
		this.account = account;
		// The data must be filled in before wireEvents: setting the combo text now fires no modify
		// listener, so loading does not write back to the account.
		fillInData(postageValues);
		wireEvents();
	}
	
	private void fillInData(String[] postageValues) {
		// Initialize widgets.
		boolean autoBuyEnabled = account.isAutoBuyPostageEnabled();
		view.autoBuyEnableCheckbox.setSelection(autoBuyEnabled);
		// Both combos offer the same postage values.
		view.autoBuyTriggerAmountCombo.setItems(postageValues);
		view.repurchaseAmountCombo.setItems(postageValues);
		
		// The combos are enabled only while auto-buy is on, the same rule the checkbox listener
		// applies later.
		view.autoBuyTriggerAmountCombo.setEnabled(autoBuyEnabled);
		view.repurchaseAmountCombo.setEnabled(autoBuyEnabled);
		
		DBMoney triggerAmount = account.getAutoBuyTriggerAmount();
		// On a read-only combo, SWT only accepts text that equals one of the items. An unset
		// amount defaults to the first listed postage value.
		if (triggerAmount.isSet())
			view.autoBuyTriggerAmountCombo.setText(triggerAmount.toIntString());
		else
			view.autoBuyTriggerAmountCombo.select(0);
		
		DBMoney repurchaseAmount = account.getAutoBuyRepurchaseAmount();
		if (repurchaseAmount.isSet()) 
			view.repurchaseAmountCombo.setText(repurchaseAmount.toIntString());
		else
			view.repurchaseAmountCombo.select(0);
	}
	
	private void wireEvents() {
		// Update account record when autobuy enabled changes
		view.autoBuyEnableCheckbox.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent selectionEvent) {
				boolean isSelected = view.autoBuyEnableCheckbox.getSelection();
				view.autoBuyTriggerAmountCombo.setEnabled(isSelected);
				view.repurchaseAmountCombo.setEnabled(isSelected);
				
				// Saving here persists the enabled flag even though neither combo changed.
				saveSettings();
			}
		});

		// Update account record when trigger amount changes
		view.autoBuyTriggerAmountCombo.addSelectionListener(new SelectionAdapter() {
			// Selection and modify listeners both save, so one user pick can save twice. Each call
			// writes the same values, so the repeat does no harm.
			@Override public void widgetSelected(SelectionEvent selectionEvent) {
				saveSettings();
			}
		});
		view.autoBuyTriggerAmountCombo.addModifyListener(new ModifyListener() {
			@Override public void modifyText(ModifyEvent modifyEvent) {
				saveSettings();
			}
		});

		// Update account record when repurchase amount changes
		view.repurchaseAmountCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent selectionEvent) {
				saveSettings();
			}
		});
		view.repurchaseAmountCombo.addModifyListener(new ModifyListener() {
			@Override public void modifyText(ModifyEvent modifyEvent) {
				saveSettings();
			}
		});
	}

	/**
	 * All three settings are written on every call, whichever widget changed. The amounts are
	 * parsed from the combo text, and they are written even while the combos are disabled.
	 */
	private void saveSettings() {
		account.setAutoBuyPostageEnabled(view.autoBuyEnableCheckbox.getSelection());
		account.setAutoBuyTriggerAmount(DBMoney.of(view.autoBuyTriggerAmountCombo.getText()));
		account.setAutoBuyRepurchaseAmount(DBMoney.of(view.repurchaseAmountCombo.getText()));
	}
}
