/*
 * Drives the create-account form. It validates the typed account number on every edit and enables
 * the create button only while the number is valid. It then copies the trimmed number into the
 * account the base class builds.
 */
package com.selsavio.plugins.modules.apc;

import com.selsavio.cordage.registration.accounts.AccountType;
import com.selsavio.registration.accounts.AccountCreateController;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;

public class ApcAccountCreateController extends AccountCreateController<ApcAccount, ApcAccountCreateView> {

	public ApcAccountCreateController(AccountType accountType) {
		super(accountType);
	}

	@Override @NotNull
	protected ApcAccountCreateView createAccountCreateView(Composite parent) {
        return new ApcAccountCreateView(parent, SWT.NONE);
	}

	@Override
	protected void wireEvents() {
		// Keeps the base class's event wiring before adding the account-number listener.
		super.wireEvents();
		
        view.accountNumber.addListener(SWT.Modify, new Listener() {
		    public void handleEvent(Event e) {
				handleAccountNumberChanged();
			}
		});

	}


	@Override
	public ApcAccount createNewAccount() {
		final ApcAccount account = super.createNewAccount();
		
		account.setAccountNumber( getAccountNumberValue() );

		return account;
	}

	private void handleAccountNumberChanged() {
		// Only 4 to 6 digits pass after trimming: " 12345 " is valid, while "123", "1234567" or
		// "12a45" disable the button and show the error.
		boolean isValid = getAccountNumberValue().matches("\\d{4,6}");

		view.getCreateButton().setEnabled(isValid);
		view.feedback.setFeedback(isValid ? "" : "Account Number is invalid.");
	}

	private String getAccountNumberValue() {
		return view.accountNumber.getText().trim();
	}

}
