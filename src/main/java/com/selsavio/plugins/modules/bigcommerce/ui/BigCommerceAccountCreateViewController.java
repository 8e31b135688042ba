/*
 * Drives the create-account dialog: it builds the view, keeps Create enabled only while username,
 * token and API path are all non-empty, and on Create collects the trimmed inputs into its url,
 * username and key fields. Those inputs go to a ValidateAccountTaskController together with a
 * callback that runs the base create logic. createNewAccount builds the account from the stored
 * fields, so it depends on handleCreate having filled them first.
 */
package com.selsavio.plugins.modules.bigcommerce.ui;

import com.selsavio.cordage.registration.accounts.AccountType;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.plugins.modules.bigcommerce.BigCommerceAccount;
import com.selsavio.plugins.modules.bigcommerce.BigCommerceAccountValidate;
import com.selsavio.plugins.modules.bigcommerce.BigCommerceImportModule;
import com.selsavio.registration.accounts.AccountCreateController;
import com.selsavio.registration.accounts.ValidateAccountTaskController;
import com.selsavio.ui.help.HelpController;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;

public class BigCommerceAccountCreateViewController extends AccountCreateController<BigCommerceAccount, BigCommerceAccountCreateView> {
	private static final Logger log = Logger.getLogger(BigCommerceAccountCreateViewController.class);
	/**
	 * These three are written by handleCreate and read by createNewAccount; they stay null until
	 * handleCreate has run.
	 */
	String url;
	String username;
	String key;
	/**
	 * Created in wireEvents, so handleCreate needs wireEvents to have run first.
	 */
	private ValidateAccountTaskController validateController;

	public BigCommerceAccountCreateViewController(AccountType accountType) {
		super(accountType);
	}

	@NotNull
	@Override
	protected BigCommerceAccountCreateView createAccountCreateView(Composite shell) {
		return new BigCommerceAccountCreateView(shell, SWT.NONE);
	}
	
	@Override
	protected void fillInData() {
		super.fillInData();
		// Re-evaluating after the base fill makes the Create button start disabled whenever a
		// required field is empty.
		credentialsChanged();
	}

	protected void credentialsChanged() {
		// The texts are not trimmed here, so a field holding only spaces counts as filled even
		// though handleCreate trims it to an empty string.
		boolean enableButtons = !view.getCredentialsView().getUsername().getText().isEmpty()
				&& !view.getCredentialsView().getPassword().getText().isEmpty() && !view.apiPath.getText().isEmpty();
		view.getCreateButton().setEnabled(enableButtons);
	}

	@Override
	protected void wireEvents() {
		super.wireEvents();
		view.bigcommerceHelpLink.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doHelp();
			}
		});
		// Each edit of the API path re-runs the enable check on the Create button.
		view.apiPath.addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event e) {
				credentialsChanged();
			}
		});
		validateController = new ValidateAccountTaskController(this);
	}

	public void doHelp() {
		// help.html is loaded as a resource located relative to this class.
		String help = CoreUtil.readStringFromJar(BigCommerceAccountCreateViewController.class, "help.html");
		HelpController.showHelpText("BigCommerce Module Set-up", help, view.getShell());
	}

	@Override
	protected void handleCreate() {
		url = view.apiPath.getText().trim();
		// Drops a single trailing slash, so "api/v2/" becomes "api/v2" and "api/v2//" becomes
		// "api/v2/".
		url = !url.isEmpty() && url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
		username = view.getCredentialsView().getUsername().getText().trim();
		key = view.getCredentialsView().getPassword().getText().trim();
		// The base create step is handed to the validator as a Runnable rather than run here.
		validateController.validate(new BigCommerceAccountValidate(url, key, username), new Runnable() {
			@Override
			public void run() {
				// The qualified super is needed because a plain super inside the anonymous
				// Runnable would refer to Object, not to the base controller.
				BigCommerceAccountCreateViewController.super.handleCreate();
			}
		});
	}

	@Override
	protected BigCommerceAccount createNewAccount() {
		// Starts from the module's empty account and sets only the three values captured by
		// handleCreate.
		BigCommerceAccount account = BigCommerceImportModule.getInstance().createEmptyAccount();
		account.setUserkey(DBString.of(key));
		account.setBigCommerceUsername(DBString.of(username));
		account.setStoreUrl(DBString.of(url));
		return account;
	}
}
