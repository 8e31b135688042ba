/*
 * Drives the Newegg account-creation form: edits to the seller ID and secret key are trimmed and
 * cached in fields, and the create button is enabled only while both values are non-empty.
 * Pressing create starts a background check of those credentials against Newegg, and the base
 * create flow continues only when the check returns "Successful". createNewAccount then builds a
 * configured account from the cached values. Widget updates from the check are run on the SWT
 * thread through syncExec.
 */
package com.selsavio.plugins.modules.newegg.ui;

import com.selsavio.base.SwtThread;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.registration.accounts.AccountType;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.plugins.modules.newegg.NeweggAccount;
import com.selsavio.plugins.modules.newegg.NeweggImportModule;
import com.selsavio.plugins.modules.newegg.ws.Newegg;
import com.selsavio.registration.accounts.AccountCreateController;
import com.selsavio.util.gui.FeedbackLabel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;

/**
 * Controller for creating a Newegg account.
 * 
 */
public class NeweggAccountCreateViewController
		extends
        AccountCreateController<NeweggAccount, NeweggAccountCreateView> {

	/**
	 * Trimmed copy of the seller ID text, refreshed on every edit and read by both the validation
	 * task and createNewAccount.
	 */
	private String sellerId;

	private String secretKey;

	public NeweggAccountCreateViewController(@NotNull AccountType accountType) {
		super(accountType);
	}

	@NotNull
	protected NeweggAccountCreateView createAccountCreateView(
			@NotNull Composite parent) {
		return new NeweggAccountCreateView(parent, SWT.NONE);
	}

	protected void wireEvents() {
		super.wireEvents();
		// Both text fields route to the same handler, so a change to either one re-evaluates the
		// create button.
		this.view.sellerId.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				doCredentialsModified();
			}
		});
		this.view.secretKey.addListener(SWT.Modify, new Listener() {
			
			@Override
			public void handleEvent(Event event) {
				doCredentialsModified();
			}
		});
		this.view.helpLink.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				NeweggAccountViewController.openHelp(view.getShell());
			}
		});
	}

	private void doCredentialsModified() {
		 sellerId = this.view.sellerId.getText().trim();
		 secretKey = this.view.secretKey.getText().trim();
		
		// Enabled only when both trimmed values are non-empty as judged by DBString, so
		// whitespace-only input cannot start a create.
		this.view.getCreateButton().setEnabled(
				 DBString.of(sellerId).isNotEmpty()
						&& DBString.of(secretKey).isNotEmpty());
	}

	/**
	 * Create a configured account from the entered seller ID and secret key.
	 * 
	 */
	protected NeweggAccount createNewAccount() {

		// Uses the cached trimmed values rather than reading the widgets again, so it depends on
		// the modify listeners having run.
		NeweggAccount newAccount = (NeweggAccount) NeweggImportModule
				.getInstance().createEmptyAccount();
		newAccount.setAPIKey();
		newAccount.setSellerId(sellerId);
		newAccount.setSecretKey(secretKey);
		newAccount.setConfigured(true);
		return newAccount;
	}

	protected void handleCreate() {
		BackgroundTask validate = new BackgroundTask(
				"Validating URL and credentials") {

			public Object call() throws Exception {
				try {
					return result = new Newegg(secretKey, sellerId)
							.isOrderUrlValid();
				} finally {
					// The finally block reports the outcome even when the request throws; putting
					// the constant first makes a null result count as failure instead of throwing.
					final boolean success = "Successful".equals(result);
					SwtThread.syncExec(new Runnable() {
						public void run() {
							// The dialog may have been closed while the check ran, so disposed
							// widgets are left untouched.
							if (view.isDisposed())
								return;
							if (success) {
								 setFeedback(
										FeedbackLabel.FeedbackStatus.SUCCESS,
										"Validation successful!");
								 // Continues with the base class's create handling only after a
								 // successful check; on failure the form stays open with an error.
								 NeweggAccountCreateViewController.super.handleCreate();
							} else {
								 setFeedback(
										FeedbackLabel.FeedbackStatus.ERROR,
										"No Newegg details found at the specified URL. Check the store URL and credentials.");
							}
						}
					});
				}
			}

			@NotNull
			public String getWorkTask() {
				return "Validating Store ID and credentials....";
			}
		};
		validate.start();
		// Progress feedback uses the task's own work text, so the label and the task description
		// stay in step.
		setFeedback(FeedbackLabel.FeedbackStatus.IN_PROGRESS, validate.getWorkTask());
	}
}
