/*
 * Builds the accounts page UI as a padded wrapper composite that hosts the accounts view at a
 * fixed size. It subscribes to the accounts reload notification so the wizard buttons refresh, for
 * example switching Next between "Skip" and "Continue". The subscription lasts exactly as long as
 * the wrapper, and the refresh is marshalled onto the UI thread.
 */
package com.selsavio.registration.activationwizard;

import com.selsavio.base.Rs;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.util.CallbackTarget;
import com.selsavio.registration.accounts.AccountsViewController;
import com.selsavio.util.Native;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;

/**
 * Controller of AccountsPage
 *
 */
public class AccountsPageController extends ActivationWizardPageController {
	
	@Override
	public @NotNull Composite install(Composite parent) {
		Composite wrapper = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		gl.marginHeight = 0;
		gl.marginWidth = Native.H_MARGIN;
		gl.marginTop = Native.V_MARGIN;
		gl.marginBottom = 10;
		wrapper.setLayout(gl);
		
		// The observer is registered by the method name string, so renaming updateButtons requires
		// changing this string too.
		NotificationCenter.defaultCenter().addObserver(this, "updateButtons", "AccountsDidReloadNotification", null);
		// Unsubscribes when the wrapper is disposed, so no notification reaches a page whose
		// widgets are gone.
		wrapper.addListener(SWT.Dispose, new Listener() {
			@Override
			public void handleEvent(Event e) {
				NotificationCenter.defaultCenter().removeObserver(AccountsPageController.this, "AccountsDidReloadNotification", null);
			}
		});
		
		AccountsViewController accountsView = new AccountsViewController(wrapper, Rs.getInstance().accounts);
		accountsView.getView().setViewDescription("Setup your shipping and postage accounts. You can come back to this screen at any time.");
		accountsView.getView().setLayoutData(new GridData(750, 550));
		return wrapper;
	}
	
	@CallbackTarget
	public void updateButtons() {
		// Notifications may arrive off the UI thread. syncExec runs the refresh on the UI thread
		// and blocks the caller until it completes.
		SwtThread.syncExec(new Runnable() {
			@Override
			public void run() {
				getParentController().updateButtons();
			}
		});
	}
	
}
