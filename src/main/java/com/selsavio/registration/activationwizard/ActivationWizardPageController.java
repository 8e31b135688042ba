package com.selsavio.registration.activationwizard;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.Nullable;

/**
 * Base controller for the UI of a single wizard page.
 * 
 */
public class ActivationWizardPageController {
   
	private ActivationWizardWindowController parentController;
	
	public ActivationWizardWindowController getParentController() {
		return parentController;
	}
	public void setParentController(ActivationWizardWindowController parentController) {
		this.parentController = parentController;
	}
	
	/**
	 * Install the UI for a page.
	 * 
	 * @param parent the parent composite for this controller
	 * @return the controller's control
	 */
	public @Nullable Composite install(Composite parent) { return null; }
	
	/**
	 * Uninstall the UI for a page.
	 * In this method usually you uninstall observers, clean data, etc.
	 */
	public void uninstall() {}
	
	/**
	 * Enables or disables the left and next buttons of the dialog.
	 */
	protected void setButtonsEnabled(boolean enabled) {
		if (!getParentController().getWindow().getLeftButton().isDisposed()) {
			getParentController().getWindow().getLeftButton().setEnabled(enabled);
		}
		if (!getParentController().getWindow().getNextButton().isDisposed()) {
			getParentController().getWindow().getNextButton().setEnabled(enabled);
		}
	}
	
	/**
	 * Removes the given callback from the given button's selection listener.
	 * 
	 * @param button		which button
	 * @param callback		which function to call
	 */
	protected void removeButtonCallback(Button button, Listener callback) {
		// Null or disposed buttons are ignored, since removing a listener from a disposed widget
		// throws.
		if (button != null && !button.isDisposed()) {
			button.removeListener(SWT.Selection, callback);
		}
	}
	
}
