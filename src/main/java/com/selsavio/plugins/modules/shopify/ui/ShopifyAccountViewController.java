/*
 * Binds a ShopifyAccount to a ShopifyAccountView. createView builds the view, copies the account
 * values into it, then attaches listeners. Each edit to the store URL, API key or password writes
 * all three values and the status selection back to the account, then asks a CallDelayer to run
 * validation. Validation runs in a BackgroundTask that calls isOrderUrlValid, records the
 * configured flag on the account, and posts the result to the login status label and feedback
 * label on the SWT thread. Toggling a status check box saves only the status list.
 */
package com.selsavio.plugins.modules.shopify.ui;

import com.selsavio.base.SwtThread;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.util.CallDelayer;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.plugins.modules.shopify.ShopifyAccount;
import com.selsavio.plugins.modules.shopify.ShopifyOrderStatusList;
import com.selsavio.plugins.modules.shopify.ws.Shopify;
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

public class ShopifyAccountViewController extends
		AccountSettingsController<ShopifyAccount> {
	/**
	 * Assigned in createView; every other method assumes it is already set.
	 */
	ShopifyAccountView view;
	/**
	 * The most recent validation task; the UI runnable reads its result through this field.
	 */
	BackgroundTask validate;
	private CallDelayer validateDelayer;

	public ShopifyAccountViewController(ShopifyAccount account) {
		super(account);
	}

	private void doSave() {
		account.setAPIKey(view.apiKey.getText().trim());
		// Key, password and URL are trimmed, so surrounding whitespace never reaches the account.
		account.setPassword(view.password.getText().trim());
		String storeUrl = view.storeUrl.getText().trim();
		storeUrl = storeUrl.replace("http://", "https://");
		account.setStoreUrl(storeUrl);
		saveOrderStatuses();
		// Validation is requested through the delayer instead of running on every keystroke
		// directly.
		validateDelayer.callSoon();
	}

	/**
	 * Updates the selected order statuses per the user input in the view.
	 */
	private void saveOrderStatuses() {
		ShopifyOrderStatusList statuses = view.getSelectedStatuses();
		account.setReadyToShipOrderStatuses(statuses);
	}

	private void doValidate() {
		validate = new BackgroundTask("Validating URL and credentials") {
			public Object call() throws Exception {
				try {
					// The value is stored in the task's result so validate.getResult can read it
					// from the UI runnable.
					return result = new Shopify(account).isOrderUrlValid();
				} finally {
					// In finally, so the configured flag and the UI update are applied even when
					// the check throws. Only the exact string "Successful" counts as success.
					boolean success = "Successful".equals(result);
					account.setConfigured(success);
					// Widgets may only be touched on the SWT thread, and the task runs in the
					// background.
					SwtThread.syncExec(new Runnable() {
						@Override
						public void run() {
							// The view may have been closed while the network check was running.
							if (view.isDisposed()) // view was closed.
								return;
							String result = (String) validate.getResult();
							view.isValidStoreUrl
									.setText(result != null ? result : "");
							if (success)
								view.setFeedback(
										FeedbackLabel.FeedbackStatus.NONE, "");
							else
								view.setFeedback(
										FeedbackLabel.FeedbackStatus.ERROR,
										"No Shopify details found at the specified URL. "
												+ "Check the store URL and credentials.");
						}
					});
				}
			}

			@Override
			public @NotNull String getWorkTask() {
				return "Validating Store URL and credentials....";
			}
		};
		validate.start();
		// Shows the in-progress message right after starting; the task's runnable later replaces
		// it.
		if (!view.isDisposed())
			view.setFeedback(FeedbackLabel.FeedbackStatus.IN_PROGRESS,
					validate.getWorkTask());
	}

	private void fillInData() {
		ShopifyOrderStatusList statuses = account
				.getReadyToShipOrderStatuses();
		// Clears every box first, because selectCheckoutStatuses only checks boxes. A null stored
		// list leaves all boxes unchecked.
		view.selectAllCheckoutStatuses(false);
		if (statuses != null)
			view.selectCheckoutStatuses(statuses);
		view.apiKey.setText(account.getAPIKey());
		view.password.setText(account.getPassword());
		view.storeUrl.setText(account.getStoreUrl());
		view.isValidStoreUrl
				.setText(account.isConfigured() ? "Successful"
						: "Invalid credentials and/or Store URL");
	}

	@Override
	public Composite createView(Composite parent) {
		view = new ShopifyAccountView(parent, SWT.NONE);
		// fillInData runs before wireEvents so its setText calls do not fire the modify listeners.
		// Those listeners would call doSave, which uses validateDelayer before it is created.
		fillInData();
		wireEvents();
		// Hands the alias field to its own controller, which keeps it in step with the account.
		new AccountAliasViewController(account, view.accountNameText);
		return view;
	}

	private void wireEvents() {
		view.helpLink.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				openHelp(view.getShell());
			}
		});
		view.storeUrl.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				doSave();
			}
		});
		view.apiKey.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				doSave();
			}
		});
		view.password.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				doSave();
			}
		});
		// The delayer runs doValidate through an asynchronous SWT runnable, so validation starts
		// on the UI thread.
		validateDelayer = new CallDelayer("Validate Shopify", SwtThread.asyncRunnable(new Runnable() {
			@Override
			public void run() {
				doValidate();
			}
		}), 300, 1500);
		// Status check boxes save only the status list and do not trigger validation.
		for (Button b : view.getImportOrderButtons()) {
			b.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event e) {
					saveOrderStatuses();
				}
			});
		}
	}

	/**
	 * Static so other code can open the same help. It loads help.html as a resource next to this
	 * class inside the jar.
	 */
	public static void openHelp(Shell shell) {
		HelpController.showHelpText("Shopify Module Set-up",
				CoreUtil.readStringFromJar(
						ShopifyAccountViewController.class, "help.html"),
				shell);
	}

}
