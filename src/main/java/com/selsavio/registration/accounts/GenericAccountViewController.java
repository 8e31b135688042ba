/*
 * Binds one Account to a GenericAccountView. When constructed it sets the header icon from the
 * account type, shows Add New Account only when the type's create controller has a view, and shows
 * Activate only for an inactive account. It registers with the default NotificationCenter so
 * "AppDidActivateAccountNotification" calls updateActivationButton again. It removes itself as an
 * observer when the view is disposed, so the registration lasts only as long as the widget.
 * Activate asks for confirmation before calling account.activate().
 */
package com.selsavio.registration.accounts;

import com.selsavio.base.SwtThread;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.cordage.registration.accounts.AccountType;
import com.selsavio.cordage.util.CallbackTarget;
import com.selsavio.util.gui.SStandardDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;

public class GenericAccountViewController {

	private GenericAccountView view;
	private Account account;
	private AccountType accountType;

	public GenericAccountViewController(Composite parent, int style, @NotNull Account account) {
		this.account = account;
		this.accountType = account.getAccountType();
		this.view = new GenericAccountView(parent, style);
		fillInData();
		wireEvents();
	}

	protected Composite getView() {
		return this.view;
	}

	private void wireEvents() {
		this.view.getAddAccountButton().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				addNewAccount();
			}
		});
		
		this.view.getActivateButton().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				activateAccount();
			}
		});

		this.view.addListener(SWT.Dispose, new Listener() {

			public void handleEvent(Event e) {
				handleDispose();
			}
		});
		
		// The callback is named here by string, so updateActivationButton must keep this name and
		// stay public.
		NotificationCenter.defaultCenter().addObserver(this, "updateActivationButton", "AppDidActivateAccountNotification", null);
	}

	private void handleDispose() {
		NotificationCenter.defaultCenter().removeObserver(this);
	}

	private void fillInData() {
		this.view.getHeader().setImage((Image) accountType.getImageManager().getMediumIconImage());
		// A null create controller, or one without a view, hides the add button.
		final AccountCreateController createController = (AccountCreateController) accountType.getAccountCreateController();
		this.view.getAddAccountButton().setVisible(createController != null && createController.hasView());
		updateActivationButton();
	}

	@CallbackTarget
	public void updateActivationButton() {
		// Runs through SwtThread.syncExec because it is called both from fillInData and as the
		// notification callback. Setting exclude together with visibility removes the button's
		// cell as well, and layout(true) reflows the row.
		SwtThread.syncExec(new Runnable() {
			public void run() {
				boolean showButton = account != null && !account.isActive();
				GridData gd = (GridData) view.getActivateButton().getLayoutData();
				gd.exclude = !showButton;
				view.getActivateButton().setVisible(showButton);
				view.layout(true);
			}
		});
	}

	private void addNewAccount() {
		AccountTypeViewController.openCreateAccountDialog(accountType, view.getShell());
	}
	
	private void activateAccount() {
		// Only an inactive account can be activated, and only after the user answers SWT.YES in
		// the confirmation dialog.
		if (account != null &&  !account.isActive()) {
			int accepted = SStandardDialog.displayConfirmDialog(String.format("If activated this account will be used for future %s shipments, other accounts will become disabled.\n\nActivate this account?",
					account.getAccountType().getName()));
			if (accepted == SWT.YES) {
				account.activate();
			}
		}
	}
}
