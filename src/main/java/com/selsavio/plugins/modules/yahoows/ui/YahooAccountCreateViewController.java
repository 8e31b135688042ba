/*
 * Drives the Yahoo account-creation dialog. It listens to the view's three fields, copies their
 * text into public fields, and sets the create button's enabled state from them. On create, it
 * checks the credentials against the Yahoo orders service on a background task. It moves on to the
 * base class's create step only after a successful answer. The cached values feed both that check
 * and createNewAccount, so both use the text as it stood at the last modify event.
 */
package com.selsavio.plugins.modules.yahoows.ui;

import com.selsavio.base.SwtThread;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.registration.accounts.AccountType;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.plugins.modules.yahoows.YahooAccount;
import com.selsavio.plugins.modules.yahoows.YahooImportModule;
import com.selsavio.plugins.modules.yahoows.ws.YahooOrdersService;
import com.selsavio.registration.accounts.AccountCreateController;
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

public class YahooAccountCreateViewController extends AccountCreateController<YahooAccount, YahooAccountCreateView> {

	public String storeId;
	public String token;
	public String startingOrder;
	
	public YahooAccountCreateViewController(AccountType accountType) {
		super(accountType);
	}

	@Override
	protected @NotNull YahooAccountCreateView createAccountCreateView(Composite parent) {
		return new YahooAccountCreateView(parent, SWT.NONE);
	}

	@Override
	protected void wireEvents() {
		super.wireEvents();
		
		view.storeId.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				doCredentialsModified();
			}
		});
		view.token.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				doCredentialsModified();
			}
		});
		view.startingOrderId.addListener(SWT.Modify, new Listener() {
			@Override
			public void handleEvent(Event event) {
				doCredentialsModified();
			}
		});		
		view.helpLink.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doHelpLink();
			}
		});
	}
	
	/**
	 * Runs on every edit of any of the three fields. Values are kept exactly as typed, without
	 * trimming, and the button is enabled only while DBString finds all three non-empty.
	 */
	private void doCredentialsModified() {
		storeId = view.storeId.getText();
		token = view.token.getText();
		startingOrder = view.startingOrderId.getText();
		view.getCreateButton().setEnabled(DBString.of(storeId).isNotEmpty() && DBString.of(token).isNotEmpty() &&
				DBString.of(startingOrder).isNotEmpty());
	}
	
	@Override
	protected YahooAccount createNewAccount() {
		YahooAccount account = (YahooAccount)YahooImportModule.getInstance().createEmptyAccount();;

		account.setStoreId(storeId);
		account.setPartnerToken(token);
		account.setStartingOrderId(startingOrder);
		account.setConfigured(true);
		
		return account;
	}

	@Override
	protected void handleCreate() {
		BackgroundTask validate = new BackgroundTask("Yahoo Store's Credentials Validation") {
			@Override
			public Object call() {
				try {
					// The service gets the cached values plus an empty string as its last
					// argument. The answer counts as success only when its text equals
					// "Successful", ignoring case.
					result = new YahooOrdersService(storeId, token, startingOrder, "").isFetchSuccessful();
					return result;
				} finally {
					final boolean success = "Successful".equalsIgnoreCase(result.toString());
					SwtThread.syncExec(new Runnable() {
						@Override
						public void run() {
							if (view.isDisposed())
								return;

							if (success) {
								setFeedback(FeedbackStatus.NONE, "Validation successful");
								
								// The qualified super call reaches the base class's create step.
								// An unqualified handleCreate here would re-enter this override
								// and start validation again.
								YahooAccountCreateViewController.super.handleCreate();
							} else {
								setFeedback(FeedbackStatus.ERROR, "The Yahoo! Credentials are not valid: " + result.toString());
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
		setFeedback(FeedbackStatus.IN_PROGRESS, validate.getWorkTask());
	}

	private void doHelpLink() {
		Native.openURL("http://web1.downloads.example/downloads/YahooWSModuleSetUp.pdf");		
	}
}
