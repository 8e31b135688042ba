/*
 * Builds the address-validation settings view, either inside a given parent composite or in a
 * shell of its own. It loads the module's per-ship-via flag into the view's toggle and writes
 * changes to that toggle back to the module. It creates one sub-controller for each shipping
 * module returned by getActualShippingModules(false), all sharing this view. When the flag
 * changes, each sub-controller refreshes from the model, and destroyView passes teardown on to
 * them.
 */
package com.selsavio.plugins.modules.addressvalidation;

import com.selsavio.base.MainFrame;
import com.selsavio.cordage.plugins.ShippingModule;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;

/**
 * Controller for the settings view of AddressValidationModule
 * @see com.selsavio.plugins.modules.addressvalidation.AddressValidationModule
 */
public class SettingsViewController {
	private SettingsView settingsView;
	private final AddressValidationModule module;
	private final Composite parent;

	private final List<ApplyAVForModuleButtonController> applySubcontrollers =
		   	new ArrayList<ApplyAVForModuleButtonController>();

	public SettingsViewController(AddressValidationModule module,
			Composite parent) {
		this.module = module;
		this.parent = parent;

		init();
	}

	/**
	 * The view must exist before fillInData and the sub-controllers touch it, and the listener is
	 * attached only after the view already holds the model's value.
	 */
	protected void init() {
		// A null parent means a standalone window, as SettingsWindowController requests.
		if (parent == null) {
			settingsView = SettingsView.createInShell(MainFrame.getShell());
		}
		else {
			settingsView = new SettingsView(parent, SWT.NONE);
		}

		fillInData();
		addSubControllers();

		bind();
	}

	private void fillInData() {
		settingsView.perShipViaAV.setSelection(
				module.isPerShipViaAddressValidation());
	}

	private void bind() {
		settingsView.perShipViaAV.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				perShipViaAVChanged();
			}
		});

	}

	private void perShipViaAVChanged() {
		module.setPerShipViaAddressValidation(
				settingsView.perShipViaAV.getSelection());

		// update subcontrollers since this button toggles them
		for (ApplyAVForModuleButtonController c : applySubcontrollers) {
			c.updateViewFromModel();
		}

	}

	private void addSubControllers() {
		for (ShippingModule m : module.getActualShippingModules(false)) {
			applySubcontrollers.add(new ApplyAVForModuleButtonController(
						module, m, settingsView));
		}

	}

	public SettingsView getSettingsView() {
		return settingsView;
	}

	public void destroyView() {
		// Only the sub-controllers are torn down here; the view itself is not disposed by this
		// method.
		for (ApplyAVForModuleButtonController c : applySubcontrollers) {
			c.destroy();
		}

	}

}
