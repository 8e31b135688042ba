/*
 * Connects NeweggAccountView to a saved NeweggAccount. createView builds the view and fills it
 * from the account, and only then attaches listeners. Each edit of the seller ID or secret key
 * writes the trimmed values and the checked statuses into the account and asks a CallDelayer to
 * run validation. Validation checks the credentials with Newegg in a background task, stores the
 * outcome in the account's configured flag and shows it on the view. Checkbox changes save the
 * statuses without revalidating.
 */
package com.selsavio.plugins.modules.newegg.ui;

import com.selsavio.base.SwtThread;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.util.CallDelayer;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.plugins.modules.newegg.NeweggAccount;
import com.selsavio.plugins.modules.newegg.NeweggOrderStatusList;
import com.selsavio.plugins.modules.newegg.ws.Newegg;
import com.selsavio.registration.accounts.AccountAliasViewController;
import com.selsavio.registration.accounts.AccountSettingsController;
import com.selsavio.ui.help.HelpController;
import com.selsavio.util.gui.FeedbackLabel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

/**
 * Configure an account widget for a NeweggAccount.
 * 
 */
public class NeweggAccountViewController extends
        AccountSettingsController<NeweggAccount> {

	/**
	 * Set by createView; every other method assumes it has already run.
	 */
	NeweggAccountView view;

	BackgroundTask validate;

	/**
	 * Created in wireEvents, so doSave must not fire before then.
	 */
	private CallDelayer validateDelayer;

	public NeweggAccountViewController(@NotNull NeweggAccount account) {
		super(account);
	}

	/**
	 * Immediately save any data on the view and start a timer to validate the
	 * credentials.
	 */
	private void doSave() {
		// Values reach the account on every keystroke, before any validation has run.
		account.setSellerId(view.sellerId.getText().trim());
		account.setSecretKey(view.secretKey.getText().trim());
		saveOrderStatuses();
		// Validation is requested through the delayer rather than run directly on each modify
		// event.
		validateDelayer.callSoon();
	}

	private void saveOrderStatuses() {
		NeweggOrderStatusList statuses = view.getSelectedStatuses();
		account.setReadyToShipOrderStatuses(statuses);
	}

	/**
	 * Validate the saved seller ID and secret key in the background, mark the
	 * account as configured accordingly and show the result on the view.
	 */
	private void doValidate() {
		validate = new BackgroundTask("Validating URL and credentials") {

			public Object call() throws Exception {
				try {
					return result = new Newegg(account).isOrderUrlValid();
				} finally {
					final boolean success = "Successful".equals(result);
					// Set on the background thread even when the request throws, because a missing
					// or non-"Successful" result leaves success false.
					account.setConfigured(success);
					SwtThread.syncExec(new Runnable() {
						public void run() {
							if (view.isDisposed())
								return;
							// The login label shows whatever text the check returned, or an empty
							// string if it returned nothing.
							String result = (String) validate.getResult();
							view.isValidSellerId.setText(result !=null ? result : "");
							if (success) {
								view.setFeedback(FeedbackLabel.FeedbackStatus.NONE,
										"");
							} else
								view.setFeedback(FeedbackLabel.FeedbackStatus.ERROR,
										"No Newegg details found at the specified URL. Check the store URL and credentials.");
						}
					});
				}

			}

			@NotNull
			public String getWorkTask() {
				return "Validating Store URL and credentials....";
			}
		};
		validate.start();
		// The check still runs after the view is closed, so the account's configured flag
		// follows the saved credentials.
		if (!view.isDisposed())
			view.setFeedback(FeedbackLabel.FeedbackStatus.IN_PROGRESS,
					validate.getWorkTask());
	}

	/**
	 * Fill in any data that needs to be displayed on the view.
	 * 
	 */
	private void fillInData() {
		NeweggOrderStatusList statuses = account
				.getReadyToShipOrderStatuses();
		// Clearing first leaves only the saved statuses checked.
		view.selectAllCheckoutStatuses(false);
		if (statuses != null)
			view.selectCheckoutStatuses(statuses);

		// Runs before wireEvents, so these setText calls reach no listener and cause neither a
		// save nor a validation.
		view.sellerId.setText(account.getSellerId());
		view.secretKey.setText(account.getSecretKey());
		// The label reflects the stored configured flag, not a fresh check.
		view.isValidSellerId.setText(account.isConfigured() ? "Successful": "Invalid credentials and/or Seller ID");
	}

	/**
	 * Create the view.
	 * 
	 */
	public Composite createView(@NotNull Composite parent) {
		view = new NeweggAccountView(parent, SWT.None);
		fillInData();
		wireEvents();
		// The alias field is handed to AccountAliasViewController together with the account.
		new AccountAliasViewController(account, view.accountNameText);
		return view;
	}

	/**
	 * Wire up events to listeners.
	 * 
	 */
	private void wireEvents() {
		view.helpLink.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				NeweggAccountViewController.openHelp(view.getShell());
			}
		});

		view.sellerId.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				doSave();
			}
		});

		view.secretKey.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				doSave();
			}
		});

		// The delayer posts doValidate to the SWT thread through asyncRunnable, because doValidate
		// reads and updates view widgets.
		validateDelayer = new CallDelayer("Validate Newegg", SwtThread
				.asyncRunnable(new Runnable() {
					public void run() {
						doValidate();
					}
				}), 300, 1500);

		
		// Checkbox changes save the statuses only; they do not request validation.
		for (Button b : view.getImportOrderButtons()) {
			b.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event e) {
					saveOrderStatuses();
				}
			});
		}
	}

	/**
	 * Shared with the create controller; loads help.html stored beside this class in the jar and
	 * shows it under the Newegg set-up title.
	 */
	public static void openHelp(@NotNull Shell shell) {
		HelpController.showHelpText("Newegg Module Set-up",
				CoreUtil.readStringFromJar(NeweggAccountViewController.class,
						"help.html"), shell);
	}
}
