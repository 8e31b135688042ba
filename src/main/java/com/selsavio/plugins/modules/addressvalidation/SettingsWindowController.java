/*
 * Opens the address-validation settings in a separate window.
 */
package com.selsavio.plugins.modules.addressvalidation;

import com.selsavio.controllers.ShellController;

import org.jetbrains.annotations.Nullable;

public class SettingsWindowController extends ShellController {
	private AddressValidationModule module;
	@Nullable private SettingsViewController settingsViewController;

	protected SettingsWindowController(AddressValidationModule module) {
		super("com.selsavio.plugins.modules.addressvalidation.SettingsView");
		this.module = module;
	}

	@Override
	protected void initView() {
		// Passing no parent makes the view create its own shell, which is then handed to
		// ShellController as this controller's view.
		settingsViewController =
				new SettingsViewController(this.module, null);
		this.setView(settingsViewController.getSettingsView()
				.getShell());
	}

	@Override
	protected void destroyView() {
		// Teardown is forwarded so that each per-module sub-controller gets destroyed.
		settingsViewController.destroyView();
	}
}
