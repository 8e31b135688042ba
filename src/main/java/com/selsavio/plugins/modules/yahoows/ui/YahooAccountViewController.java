/*
 * Binds a YahooAccountView to an existing account. It copies the account's values into the fields
 * and writes every edit straight back into the account. After edits it validates the credentials
 * again. Validation goes through a CallDelayer that runs doValidate on the SWT thread. doValidate
 * starts a background task that calls the Yahoo orders service, sets the account's configured flag
 * from the answer, and shows the result in the view's feedback label.
 */
package com.selsavio.plugins.modules.yahoows.ui;

import com.selsavio.base.SwtThread;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.util.CallDelayer;
import com.selsavio.plugins.modules.yahoows.YahooAccount;
import com.selsavio.plugins.modules.yahoows.ws.YahooOrdersService;
import com.selsavio.registration.accounts.AccountAliasViewController;
import com.selsavio.registration.accounts.AccountSettingsController;
import com.selsavio.util.Native;
import com.selsavio.util.gui.FeedbackLabel.FeedbackStatus;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;

public class YahooAccountViewController extends AccountSettingsController<YahooAccount> {

	private CallDelayer validateDelayer;
	private YahooAccountView view;

	public YahooAccountViewController(YahooAccount account) {
		super(account);
	}

	@Override
	public Composite createView(Composite parent) {
		view = new YahooAccountView(parent, SWT.NONE);
		// The fields are filled before the listeners are attached, so loading the saved values
		// triggers neither doSave nor validation. This order also means the delayer created in
		// wireEvents exists before any modify event can reach doSave.
		fillInData();
		wireEvents();
		
		new AccountAliasViewController(account, view.accountNameText);

		return view;
	}

	public void wireEvents() {
		view.yahooHelpLink.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doHelpLink();
			}
		});
		view.storeId.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				doSave();
			}
		});
		view.token.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				doSave();
			}
		});
		view.startingOrderId.addListener(SWT.Modify, new Listener() {
			@Override
			public void handleEvent(Event event) {
				doSave();
			}
		});
		view.orderStatusReadyToShip.addListener(SWT.Modify, new Listener() {
			@Override
			public void handleEvent(Event event) {
				doSave();
			}
		});
		
		validateDelayer = new CallDelayer("Validate Yahoo Account", SwtThread.asyncRunnable(new Runnable() {
			@Override
			public void run() {
				doValidate();
			}
	 	}), 300, 1500);		
	}

	private void fillInData() {
		view.storeId.setText(account.getStoreId());
		view.token.setText(account.getPartnerToken());
		view.orderStatusReadyToShip.setText(account.getReadyToShipOrderStatuses());
		view.startingOrderId.setText(account.getStartingOrderId());
	}

	/**
	 * Any edit rewrites all four values, trimmed, and then asks the delayer to schedule doValidate
	 * rather than calling it directly.
	 */
	private void doSave() {
		account.setStoreId(view.storeId.getText().trim());
		account.setPartnerToken(view.token.getText().trim());
		account.setReadyToShipOrderStatuses(view.orderStatusReadyToShip.getText().trim());
		account.setStartingOrderId(view.startingOrderId.getText().trim());

		validateDelayer.callSoon();
	}

	private void doValidate() {
		BackgroundTask validate = new BackgroundTask("Yahoo Store's Credentials Validation") {
			@Override
			public Object call() {
				try {
					result = new YahooOrdersService(account).isFetchSuccessful();
					return result;
				} finally {
					// String.valueOf turns a null result into "null", which counts as failure. The
					// configured flag is set here on the background thread whether the fetch
					// returned or threw.
					final boolean success = "Successful".equalsIgnoreCase(String.valueOf(result));
					account.setConfigured(success);

					SwtThread.syncExec(new Runnable() {
						@Override
						public void run() {
							if (view.isDisposed())
								return;

							if (success) {
								view.setFeedback(FeedbackStatus.NONE, "");
							} else {
								view.setFeedback(FeedbackStatus.ERROR, "The Yahoo! Credentials are not valid. Yahoo! Store returned the following details: " + String.valueOf(result));
							}
						}
					});
				}
			}

			@Override
			public @NotNull String getWorkTask() {
				return "Validating Yahoo! store credentials...";
			}
		};

		validate.start();
		// doValidate runs later through the delayer, so the view may already be disposed by then;
		// this check keeps the code from touching a disposed widget.
		if (!view.isDisposed())
			view.setFeedback(FeedbackStatus.IN_PROGRESS, validate.getWorkTask());
	}

	private void doHelpLink() {
		Native.openURL("http://web1.downloads.example/downloads/YahooWSModuleSetUp.pdf");
	}
}
