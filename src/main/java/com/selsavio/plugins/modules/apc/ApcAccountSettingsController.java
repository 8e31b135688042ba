/*
 * Shows and saves the settings of one existing account. The view is built once, filled from the
 * account and module, and only then wired, so the text set while filling does not trigger saves.
 * After that, every edit writes straight back: the account number on focus loss, the alias on each
 * keystroke and the reference-fields checkbox on each toggle.
 */
package com.selsavio.plugins.modules.apc;

import com.selsavio.registration.accounts.AccountSettingsController;
import com.selsavio.util.Native;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;

public class ApcAccountSettingsController extends AccountSettingsController<ApcAccount> {

	private ApcShipModule module;
	private ApcAccountSettingsView view;

	public ApcAccountSettingsController(@NotNull ApcAccount account) {
		super(account);
		// The cast requires the account's module to be an ApcShipModule. The reference-fields flag
		// is read from and saved to this module, not the account.
		this.module = (ApcShipModule) account.getModule();
	}

	public Composite createView(Composite parent) {
	    // Later calls return the first view and ignore the new parent.
	    if (view == null) {
	        view = new ApcAccountSettingsView(parent, SWT.NONE);
	        fillInData();
	        wireEvents();
	    }
	    return view;
	}

	private void wireEvents() {
		view.getTrackLink().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doFollowLink(e);
			}
		});

		view.getAccountNumber().addListener(SWT.FocusOut, new Listener() {
			public void handleEvent(Event e) {
				saveSettings();
			}
		});

		view.getReferenceFieldsButton().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				saveSettings();
			}
		});

		view.getAccountName().addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event e) {
				saveSettings();
			}
		});
	}

	private void fillInData() {
		String accountNumber = account.getAccountNumber();
		view.getAccountNumber().setText( accountNumber == null ? "" : accountNumber );
		view.getAccountName().setText( account.getEffectiveName() );
		view.getReferenceFieldsButton().setSelection( module.isReferenceFieldsSet() );
	}

	private void doFollowLink(SelectionEvent e) {
		Native.openURL(e.text);
	}

	private void saveSettings() {
		// Skips saving before the view exists or after it is disposed, when its widgets can no
		// longer be read.
		if ( view == null || view.isDisposed() ) return;

		final String accountNumber = view.getAccountNumber().getText().trim();
		// A blank field clears the number to null, which makes the account unconfigured.
		account.setAccountNumber( accountNumber.isEmpty() ? null : accountNumber );

		account.setName( view.getAccountName().getText() );

		module.setReferenceFields( view.getReferenceFieldsButton().getSelection() );
	}
}
