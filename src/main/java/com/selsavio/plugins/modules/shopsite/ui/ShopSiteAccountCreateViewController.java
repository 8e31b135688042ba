/*
 * Drives the ShopSite create form. It keeps the create button enabled only while the required
 * fields are filled, rebuilds the credential rows when the V11 checkbox is toggled, and validates
 * the entries before letting the base controller finish creating the account. A toggle disposes
 * the old rows, rebuilds them, then rewires them, because the view's widget fields are replaced on
 * each rebuild and old listeners go away with the old widgets. handleCreate stores the trimmed
 * entries in package fields that createNewAccount later reads. In those fields, a null authCode
 * means the non-OAuth method.
 */
package com.selsavio.plugins.modules.shopsite.ui;

import com.selsavio.cordage.registration.accounts.AccountType;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.plugins.modules.shopsite.ShopSiteAccount;
import com.selsavio.plugins.modules.shopsite.ShopSiteAccountValidate;
import com.selsavio.plugins.modules.shopsite.ShopSiteImportModule;
import com.selsavio.registration.accounts.AccountCreateController;
import com.selsavio.registration.accounts.ValidateAccountTaskController;
import com.selsavio.ui.help.HelpController;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.Nullable;

public class ShopSiteAccountCreateViewController extends AccountCreateController<ShopSiteAccount, ShopSiteAccountCreateView> {
	@SuppressWarnings("unused")
	private static final Logger log = Logger.getLogger(ShopSiteAccountCreateViewController.class);

	private ValidateAccountTaskController validateController;

	private final boolean oauthChanged = false;
	
	@Nullable
	String authCode;

	public ShopSiteAccountCreateViewController(AccountType accountType) {
		super(accountType);
	}

	private final SelectionAdapter listener = new SelectionAdapter() {
		@Override
		public void widgetSelected(SelectionEvent e) {
			oauthAthorizationToggle();
		}
	};

	@Override
	protected ShopSiteAccountCreateView createAccountCreateView(Composite parent) {
		return new ShopSiteAccountCreateView(parent, SWT.NONE);
	}

	@Override
	protected void fillInData() {
		super.fillInData();
		// Sets the button's initial state from whatever the fields hold once the base data is in
		// place.
		credentialsChanged();
	}

	protected void credentialsChanged() {
		// Fields are tested untrimmed, so a field holding only spaces counts as filled. For
		// example, URL "x", client ID "a", secret "b" and an empty code enable the button with the
		// checkbox off but not with it on.
		boolean enableButtons = !view.url.getText().isEmpty() && !view.getCredentialsView().getUsername().getText().isEmpty()
				&& !view.getCredentialsView().getPassword().getText().isEmpty();

		if (view.useOauthAuthorization.getSelection()) {
			enableButtons &= !view.authorizationCode.getText().isEmpty();
		}

		view.getCreateButton().setEnabled(enableButtons);
	}

	@Override
	protected void wireEvents() {
		super.wireEvents();

		// The checkbox is wired once here; its listener survives rebuilds because the checkbox
		// lives outside settingComposite.
		view.useOauthAuthorization.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				oauthAthorizationToggle();
			}
		});

		// false leaves the username and password fields unwired here; they get listeners only
		// after a toggle rebuilds them.
		wireSettingsCompositeEvent(false);

	}

	protected void wireSettingsCompositeEvent(boolean wireCredentials) {
		view.helpLink.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doHelp();
			}
		});

		view.url.addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event e) {
				credentialsChanged();
			}
		});

		// Read at wiring time, so the code field gets a listener only when the current layout has
		// one.
		if (view.useOauthAuthorization.getSelection()) {
			view.authorizationCode.addListener(SWT.Modify, new Listener() {
				public void handleEvent(Event e) {
					credentialsChanged();
				}
			});
		}

		if (wireCredentials) {
			view.getCredentialsView().getUsername().addListener(SWT.Modify, new Listener() {
				public void handleEvent(Event e) {
					credentialsChanged();
				}
			});

			view.getCredentialsView().getPassword().addListener(SWT.Modify, new Listener() {
				public void handleEvent(Event e) {
					credentialsChanged();
				}
			});
		}

		// A new validation controller is made on each wiring, so handleCreate uses the one from
		// the latest call.
		validateController = new ValidateAccountTaskController(this);
	}

	/**
	 * Order matters: listeners must be added after the rebuild, since wiring first would attach
	 * them to widgets that are about to be disposed.
	 */
	public void oauthAthorizationToggle() {
		disposeSettingComposite();
		createSettingComposite();
		wireSettingsCompositeEvent(true);
	}

	public void disposeSettingComposite() {
		// getChildren returns an array snapshot, so disposing inside the loop does not disturb the
		// iteration; settingComposite itself is kept to hold the new rows.
		for (Control control : view.settingComposite.getChildren()) {
			control.dispose();
		}
	}

	public void createSettingComposite() {
		view.createCredentials();
		// After a toggle the URL field gets this listener plus the one from
		// wireSettingsCompositeEvent; credentialsChanged only recomputes state, so running it
		// twice per edit gives the same result.
		view.url.addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event e) {
				credentialsChanged();
			}
		});

		// Resizes the view to fit the new rows, whose count differs between the two layouts.
		view.pack(true);
	}

	public void doHelp() {
		// The help page follows the checkbox state at the moment the link is clicked.
		String help = CoreUtil.readStringFromJar(ShopSiteAccountCreateViewController.class,
				view.useOauthAuthorization.getSelection() ? "helpV11.html" : "help.html");

		HelpController.showHelpText("ShopSite Module Set-up", help, view.getShell());
	}

	@Override
	protected void handleCreate() {
		url = view.url.getText().trim();
		username = view.getCredentialsView().getUsername().getText().trim();
		password = view.getCredentialsView().getPassword().getText().trim();
		// A null here marks the non-OAuth method. With OAuth on, a blank code becomes "" and still
		// counts as OAuth.
		authCode = view.useOauthAuthorization.getSelection() ? view.authorizationCode.getText().trim() : null;

		// Creation is deferred: the base handleCreate runs only if the validator invokes the
		// Runnable.
		validateController.validate(new ShopSiteAccountValidate(url, username, password, authCode), new Runnable() {
			@Override
			public void run() {
				ShopSiteAccountCreateViewController.super.handleCreate();
			}
		});
	}

	@Override
	protected ShopSiteAccount createNewAccount() {
		ShopSiteAccount account = (ShopSiteAccount) ShopSiteImportModule.getInstance().createEmptyAccount();
		// For example, an OAuth entry with code "abc" stores true and the code, while a plain
		// entry stores false and sets no code.
		account.setAuthorizationMethod(DBBoolean.of(authCode != null));
		account.setUsername(username);
		account.setPassword(password);
		account.setUrl(url);
		if (authCode != null) {
			account.setAuthorizationCode(DBString.of(authCode));
		}
		return account;
	}

	/**
	 * Written by handleCreate before validation and read by createNewAccount, so handleCreate must
	 * run first.
	 */
	String username;
	String password;
	String url;
}
