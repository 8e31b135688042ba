/*
 * Drives the Shopify account creation dialog. Each field edit refreshes trimmed copies of all
 * three credentials and enables the create button only when all are non-empty. On create, a
 * background task validates the credentials against Shopify. Back on the SWT thread it then either
 * continues with the inherited create step or shows an error. storeUrl, apiKey and password are
 * shared between the UI listeners, the validation task and createNewAccount.
 */
package com.selsavio.plugins.modules.shopify.ui;

import com.selsavio.base.SwtThread;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.registration.accounts.AccountType;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.plugins.modules.shopify.ShopifyAccount;
import com.selsavio.plugins.modules.shopify.ShopifyImportModule;
import com.selsavio.plugins.modules.shopify.ws.Shopify;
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

public class ShopifyAccountCreateViewController extends AccountCreateController<ShopifyAccount, ShopifyAccountCreateView> {
	/**
	 * Refreshed on every edit by doCredentialsModified and read by the validation task and
	 * createNewAccount.
	 */
	private String apiKey;
    private String password;
    private String storeUrl;


    public ShopifyAccountCreateViewController(AccountType accountType) {
        super(accountType);
    }

    @Override
    @NotNull
    protected ShopifyAccountCreateView createAccountCreateView(Composite parent) {
        return new ShopifyAccountCreateView(parent, SWT.NONE);
    }

    @Override protected void wireEvents() {
        super.wireEvents();
        // All three fields share one handler, so any edit re-reads every field.
        view.storeUrl.addListener(SWT.Modify, new Listener() {
			@Override
			public void handleEvent(Event event) {
				doCredentialsModified();
			}
		});
        view.apiKey.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                doCredentialsModified();
            }
        });
        view.password.addListener(SWT.Modify, new Listener(){
            @Override
            public void handleEvent(Event event) {
                doCredentialsModified();
            }
        });
        view.helpLink.addSelectionListener(new SelectionAdapter() {
            @Override public void widgetSelected(SelectionEvent e) {
                ShopifyAccountViewController.openHelp(view.getShell());
            }
        });
    }

    private void doCredentialsModified() {
        storeUrl = view.storeUrl.getText().trim();
        // Always store a https url
		storeUrl = storeUrl.replace("http://", "https://");
		apiKey = view.apiKey.getText().trim();
        password = view.password.getText().trim();

        // The button stays disabled until URL, key and password all contain non-whitespace text,
        // since each value was trimmed first.
        view.getCreateButton().setEnabled(
        		DBString.of(storeUrl).isNotEmpty()
        		&& DBString.of(apiKey).isNotEmpty()
                && DBString.of(password).isNotEmpty()
       	);
    }

    @Override
    protected ShopifyAccount createNewAccount() {
    	// Starts from the module's empty account and marks it configured, the flag
    	// ShopifyUpdateOrdersTask.checkSignIn tests before updating orders.
    	ShopifyAccount account = (ShopifyAccount)ShopifyImportModule.getInstance().createEmptyAccount();
    	account.setStoreUrl(storeUrl);
        account.setAPIKey(apiKey);
        account.setPassword(password);
        account.setConfigured(true);
        return account;
    }
    
    @Override
    protected void handleCreate() {
    	BackgroundTask validate = new BackgroundTask("Validating URL and credentials") {
			@Override
			public Object call() throws Exception {
				try {
					// The result is stored before returning so the finally block can read it, and
					// if the call throws, success is simply false.
					return result = new Shopify(storeUrl, apiKey, password).isOrderUrlValid();
				} finally {
					// Only the exact string "Successful" counts as success; any other result or an
					// exception shows the error message.
					boolean success = "Successful".equals(result);
					// Feedback and the inherited create step are run on the SWT thread, since
					// widgets may only be touched there.
					SwtThread.syncExec(new Runnable() {
						@Override public void run() {
	                        // The dialog may close while validation runs; a disposed view is left
	                        // untouched.
	                        if (view.isDisposed()) {
	                            return;
	                        }
		                    if (success) {
		                        setFeedback(FeedbackLabel.FeedbackStatus.SUCCESS, "Validation successful!");
		                        // The inherited handleCreate is reached only after validation
		                        // succeeds.
		                        ShopifyAccountCreateViewController.super.handleCreate();
		                    } else {
		                        setFeedback(FeedbackLabel.FeedbackStatus.ERROR, "No Shopify details found at the specified URL. Check the store URL and credentials.");
		                    }
						}
					});
				}
			}
			
			@Override @NotNull public String getWorkTask() {
				return "Validating Store URL and credentials....";
			}
    	};
    	validate.start();
        // Progress feedback is set right after the task starts; the callback replaces it once
        // validation finishes.
        setFeedback(FeedbackLabel.FeedbackStatus.IN_PROGRESS, validate.getWorkTask());
    }
}
