/*
 * Drives the create-account dialog for a WooCommerce account. Each edit of the plugin URL field
 * copies the text into apiBase and enables Create only while that text is non-empty. Create builds
 * an account from apiBase, checks it in the background with the settings controller's doValidate,
 * and then either finishes with the account on the SWT thread or removes it from the module again.
 */
package com.selsavio.plugins.modules.woocommerce.ui;

import com.selsavio.base.SwtThread;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.registration.accounts.AccountType;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.plugins.modules.woocommerce.WooCommerceAccount;
import com.selsavio.plugins.modules.woocommerce.WooCommerceImportModule;
import com.selsavio.registration.accounts.AccountCreateController;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

public class WooCommerceAccountCreateViewController extends AccountCreateController<WooCommerceAccount, WooCommerceAccountCreateView> {
	/**
	 * Holds the last text of the plugin URL field and is updated on every edit. It stays null
	 * until the first edit.
	 */
	private String apiBase;

	public WooCommerceAccountCreateViewController(@NotNull AccountType accountType) {
		super(accountType);
	}

	@Override
	@NotNull
	protected WooCommerceAccountCreateView createAccountCreateView(Composite parent) {
		return new WooCommerceAccountCreateView(parent, SWT.NONE);
	}

	@Override
	protected void wireEvents() {
		// The base wiring runs first, and the URL listener and help link are then added on top of
		// it.
		super.wireEvents();		
		view.pluginUrl.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				doCredentialsModified();
			}
		});
		view.helpLink.addSelectionListener(new OpenHelpSelectionAdapter());
	}

	private void doCredentialsModified() {
		this.apiBase = view.pluginUrl.getText();
		view.getCreateButton().setEnabled(DBString.of(this.apiBase).isNotEmpty());
	}
	
	@Override
	@NotNull
	protected WooCommerceAccount createNewAccount() {
		WooCommerceAccount account = WooCommerceImportModule.getInstance().createEmptyAccount();
		// The account is marked configured here, but doValidate later overwrites that flag with
		// the real validation result.
		account.setPluginUrl(this.apiBase);
		account.setConfigured(true);
		return account;
	}

	@Override
	protected void handleCreate() {
		final WooCommerceAccount account = createNewAccount();
		
		final BackgroundTask<Boolean> validator = WooCommerceAccountViewController.doValidate(account, view);
		validator.setOnFinishCallback(new Runnable() {
			@Override
			public void run() {
				// A null result is treated the same as a failed validation.
				Boolean validationResult = validator.getResult();
				if (validationResult != null && validationResult) {
					// finishWithAccount is posted to the SWT thread with asyncExec instead of
					// being called directly from the task's finish callback.
					SwtThread.asyncExec(new Runnable() {
						@Override
						public void run() {
							WooCommerceAccountCreateViewController.super.finishWithAccount(account);
						}
					});
				} else {
					// When validation fails, the account made by createEmptyAccount is removed
					// from the module, so a rejected URL does not remain registered.
					WooCommerceImportModule.getInstance().removeAccount(account);
				}
				
			}
		});	
	}
}
