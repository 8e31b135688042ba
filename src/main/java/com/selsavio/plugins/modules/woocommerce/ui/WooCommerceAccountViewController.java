/*
 * Controls the settings view of an existing WooCommerce account. createView builds the view, fills
 * it from the account, wires its listeners and attaches an alias controller. Each edit writes all
 * three settings back to the account and asks a CallDelayer to validate soon, so a burst of edits
 * leads to one delayed background check. That check sets the account's configured flag and the
 * feedback text. doValidate is static because the create controller reuses it.
 */
package com.selsavio.plugins.modules.woocommerce.ui;

import com.selsavio.base.SwtThread;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.util.CallDelayer;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.plugins.modules.woocommerce.WooCommerceAccount;
import com.selsavio.plugins.modules.woocommerce.WooCommerceCommunicationException;
import com.selsavio.plugins.modules.woocommerce.ws.WooCommerce;
import com.selsavio.registration.accounts.AccountAliasViewController;
import com.selsavio.registration.accounts.AccountSettingsController;
import com.selsavio.registration.accounts.AccountViewInterface;
import com.selsavio.ui.help.HelpController;
import com.selsavio.util.gui.FeedbackLabel.FeedbackStatus;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class WooCommerceAccountViewController extends AccountSettingsController<WooCommerceAccount> {
	private static final Logger log = Logger.getLogger(WooCommerceAccountViewController.class);
	
	WooCommerceAccountView view;
	
	/**
	 * This field is null until wireEvents creates the delayer, and doSave depends on it being set.
	 */
	private CallDelayer validateDelayer;

	public WooCommerceAccountViewController(WooCommerceAccount account) {
		super(account);
	}
	
	private void doSave() {
		// Every save writes the plugin URL, the statuses and the checkbox together, trimming the
		// two texts. For example, toggling only the checkbox also stores the current URL text.
		account.setPluginUrl(view.pluginUrl.getText().trim());
		account.setReadyToShipOrderStatuses(view.orderStatusReadyToShip.getText().trim());
		account.setShipsByItself(view.chkBoxItemShipsByItself.getSelection());
		validateDelayer.callSoon();
	}
	
	/**
	 * Returns null without starting anything when the view is missing or disposed. Otherwise it
	 * shows an in-progress message and returns a task that has already been started.
	 */
	protected static BackgroundTask<Boolean> doValidate(final WooCommerceAccount account, final AccountViewInterface view) {
		if (view == null || view.isDisposed()) {
			return null;
		}
		view.getFeedbackLabel().setFeedback(FeedbackStatus.IN_PROGRESS, "Validating credentials...");
		return new BackgroundTask<Boolean>("Validating URL and credentials") {
			@Override
			public Boolean call() throws Exception {
				// This default message is used when isOrderUrlValid returns false. A
				// WooCommerceCommunicationException replaces it with the exception's own message.
				String resultDescription = "No WooCommerce details found at the specified URL. Check the store URL and credentials.";
				boolean result;
				try {
					result = new WooCommerce(account).isOrderUrlValid();
				} catch (WooCommerceCommunicationException e) {
					resultDescription = e.getMessage();
					result = false;
				}
				// The configured flag is set on the background task, before the label is updated.
				account.setConfigured(result);
				
				final boolean finalResult = result;
				final String finalResultDescription = resultDescription;
				// syncExec makes the label update finish before the task returns its result. The
				// view is checked again because it may have been disposed while the request ran.
				SwtThread.syncExec(new Runnable() {
					@Override
					public void run() {
						if (view == null || view.isDisposed()) {
							return;
						}
						if (finalResult) {
							view.getFeedbackLabel().setFeedback(FeedbackStatus.SUCCESS, "Verified.");
						} else {
							view.getFeedbackLabel().setFeedback(FeedbackStatus.ERROR, finalResultDescription);
						}
					}
				});
			
				return result;
			}
		}.start();
	}

	private void fillInData() {
		view.pluginUrl.setText(account.getPluginUrl());
		// The feedback is cleared so that a reopened view shows no status left over from earlier.
		view.getFeedbackLabel().setFeedback(FeedbackStatus.NONE, "");
		view.orderStatusReadyToShip.setText(account.getReadyToShipOrderStatuses());
		view.chkBoxItemShipsByItself.setSelection(account.getShipsByItself());
	}
	
	@Override
	public Composite createView(final Composite parent) {
		view = new WooCommerceAccountView(parent, SWT.NONE);
		// fillInData runs before wireEvents, so its setText and setSelection calls reach no
		// listener and cannot call doSave while validateDelayer is still null.
		fillInData();
	    wireEvents();
		// The alias field is handed to its own controller and is never written by doSave.
		new AccountAliasViewController(account, view.accountNameText);
		return view;
	}

	private void wireEvents() {
		view.helpLink.addSelectionListener(new OpenHelpSelectionAdapter());
		view.pluginUrl.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				doSave();
			}
		});
		// The status list is saved on focus-out, while the URL field saves on every modification.
		view.orderStatusReadyToShip.addListener(SWT.FocusOut, new Listener() {
			@Override
			public void handleEvent(Event e) {
				doSave();
			}
		});
		view.chkBoxItemShipsByItself.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doSave();
			};
		});
		
		// doSave triggers validation only through this delayer. The runnable is wrapped with
		// SwtThread.asyncRunnable before it is passed in.
		this.validateDelayer = new CallDelayer("Validate Woo Commerce Account", SwtThread.asyncRunnable(new Runnable() {
			@Override
			public void run() {
				doValidate(account, view);	
			}
		}), 300, 1500);
	}

	/**
	 * Loads help.html from the jar next to this class and shows it in a help window titled for the
	 * module's set-up.
	 */
	public static void openHelp(Shell shell) {
		HelpController.showHelpText(
				"WooCommerce Module Set-up",
				CoreUtil.readStringFromJar(WooCommerceAccountViewController.class,
						"help.html"), shell);
	}
}
