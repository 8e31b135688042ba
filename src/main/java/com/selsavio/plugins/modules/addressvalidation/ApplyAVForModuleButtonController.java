/*
 * Binds one per-shipping-module check box in the settings view to that module's
 * apply-address-validation flag. The constructor adds the button and shows the current state, and
 * each click writes the selection straight back to the module. The box is enabled only while the
 * per-ship-via restriction setting is on; updateViewFromModel is the only place that re-reads both
 * values, so a changed restriction setting shows only after it is called.
 */
package com.selsavio.plugins.modules.addressvalidation;

import com.selsavio.cordage.plugins.ShippingModule;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public class ApplyAVForModuleButtonController
{
	private final ShippingModule shippingModule;
	private final SettingsView settingsView;
	private Button button;
	private final AddressValidationModule addressValidationModule;
	public ApplyAVForModuleButtonController(AddressValidationModule addressValidationModule,
			ShippingModule shippingModule, SettingsView settingsView)
	{
		this.addressValidationModule = addressValidationModule;
		this.shippingModule = shippingModule;
		this.settingsView = settingsView;
		init();
	}

	private void init()
	{
		button = settingsView.addSkipAVForModuleButton(shippingModule.getShipName());
		updateViewFromModel();
		button.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				selectionChanged();
			}
		});
	}

	public void updateViewFromModel()
	{
		button.setSelection(shippingModule.isApplyAddressValidation());
		button.setEnabled(addressValidationModule.isPerShipViaAddressValidation());
	}

	private void selectionChanged()
	{
		updateModelFromView();
	}

	private void updateModelFromView()
	{
		shippingModule.setApplyAddressValidation(button.getSelection());
	}

	public void destroy()
	{}
}
