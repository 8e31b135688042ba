/*
 * Shows and edits a ShopSite account's settings in an SWT view and keeps the account and the view
 * in step. createView builds the view once through initView, which calls setView; setView fills
 * the widgets and then wires the listeners. Each edit of a credential field copies all the trimmed
 * credentials back onto the account. Account property events for the four credential names start a
 * validation whose result goes to the view's feedback label. The OAuth flag decides whether the
 * auth-code field or the SSL checkbox is used, and every method checks it the same way.
 */
package com.selsavio.plugins.modules.shopsite.ui;

import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.plugins.modules.shopsite.ShopSiteAccount;
import com.selsavio.plugins.modules.shopsite.ShopSiteAccountValidate;
import com.selsavio.registration.accounts.AccountAliasViewController;
import com.selsavio.registration.accounts.AccountSettingsController;
import com.selsavio.registration.accounts.ValidateAccountTaskController;
import com.selsavio.ui.help.HelpController;
import com.selsavio.util.gui.FeedbackLabel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.Nullable;

public class ShopSiteAccountViewController extends AccountSettingsController<ShopSiteAccount> implements PropertyChangeListener {
	@Nullable private ShopSiteAccountView view;

	private ValidateAccountTaskController validateController;

	public ShopSiteAccountViewController(ShopSiteAccount account) {
		super(account);
	}

	@Override
	public Composite createView(Composite parent) {
		// The view is built lazily. destroyView sets it back to null, so a later call builds a
		// fresh view.
		if (view == null) {
			initView(parent);
		}

		return view;
	}

	private void fillInData() {
		// This returns early when there is no view or it is disposed, so an account change
		// arriving after teardown does not touch dead widgets.
		if ((view == null) || view.isDisposed()) return;

		// Credentials count as valid only when the account id is non-null and non-empty. An id of
		// "" shows the ERROR status, and an id such as "42" clears the feedback.
		final boolean success = (((account.getId()) != null) && !account.getId().isEmpty());
		view.setFeedback(success ? FeedbackLabel.FeedbackStatus.NONE : FeedbackLabel.FeedbackStatus.ERROR, success ? "" : "Credentials are not Valid");
		view.accountNameText.setText(account.getEffectiveName());
		view.username.setText(account.getUsername());
		view.password.setText(account.getPassword());
		view.url.setText(account.getUrl());
		// Only one mode-specific widget is filled, using the same OAuth test as wireEvents and
		// saveCredentials.
		if (account.isOauthAuthorization().isTrue()) {
			view.authCode.setText(account.getAuthorizationCode().toString(""));
		}
		else {
			view.disableSslValidationButton.setSelection(account.getSslValidateSetting().isTrue());
		}
	}

	private void deactivateView() {
		saveData();
	}

	@Override
	protected void destroyView() {
		account.removePropertyChangeListener("shopsiteusername", this);
		account.removePropertyChangeListener("shopsitepassword", this);
		account.removePropertyChangeListener("shopsiteurl", this);
		if (account.isOauthAuthorization().isTrue()) {
			account.removePropertyChangeListener("shopsiteauthorizationcode", this);
		}

		// Clearing the view lets createView build a new one and makes fillInData a no-op until
		// then.
		view = null;
	}

	@Override
	protected void initView(Composite parent) {
		// setView fills the data and wires the events. The view field is therefore set before it
		// is read on the next lines.
		setView(new ShopSiteAccountView(parent, SWT.NONE, account.isOauthAuthorization().isTrue()));

		new AccountAliasViewController(account, view.accountNameText);

		// The validator reports into the same feedback label that fillInData sets, so a later
		// validation result replaces the initial status.
		validateController = new ValidateAccountTaskController(view.getFeedbackLabel()).withDelayer();
	}

	private void wireEvents() {
		// Disposing the widget tree calls destroyView, which removes the property listeners added
		// at the end of this method.
		view.addListener(SWT.Dispose, new Listener() {
			@Override
			public void handleEvent(Event e) {
				destroyView();
			}
		});
		view.helpLink.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doHelpLinkClicked();
			}
		});

		// Each Modify event writes every credential back, not just the edited field, so the
		// account always holds the full current text.
		view.password.addListener(SWT.Modify, new Listener() {
			@Override
			public void handleEvent(Event e) {
				saveCredentials();
			}
		});
		view.username.addListener(SWT.Modify, new Listener() {
			@Override
			public void handleEvent(Event e) {
				saveCredentials();
			}
		});
		view.url.addListener(SWT.Modify, new Listener() {
			@Override
			public void handleEvent(Event e) {
				saveCredentials();
			}
		});
		if (account.isOauthAuthorization().isTrue()) {
			view.authCode.addListener(SWT.Modify, new Listener() {
				@Override
				public void handleEvent(Event e) {
					saveCredentials();
				}
			});
		}
		else {
			view.disableSslValidationButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					saveData();
				}
			});
		}

		// These property names must match the ones checked in propertyChange and removed in
		// destroyView.
		account.addPropertyChangeListener("shopsiteusername", this);
		account.addPropertyChangeListener("shopsitepassword", this);
		account.addPropertyChangeListener("shopsiteurl", this);

		if (account.isOauthAuthorization().isTrue()) {
			account.addPropertyChangeListener("shopsiteauthorizationcode", this);
		}
	}

	private void doHelpLinkClicked() {
		String help = CoreUtil.readStringFromJar(ShopSiteAccountViewController.class,
			                                        account.isOauthAuthorization().isTrue() ? "helpV11.html" : "help.html");
		HelpController.showHelpText("ShopSite Module Set-up", help, view.getShell());
	}

	public void setView(ShopSiteAccountView shopSiteAccountView) {
		this.view = shopSiteAccountView;
		fillInData();
		wireEvents();
	}

	public void saveData() {
		// The SSL setting is stored when the OAuth flag is unset or false, which are the cases
		// where the checkbox was filled and wired.
		if (!account.isOauthAuthorization().isSet() || account.isOauthAuthorization().isFalse()) {
			account.setSslValidateSetting(DBBoolean.of(view.disableSslValidationButton.getSelection()));
		}
	}

	private void saveCredentials() {
		// Values are trimmed before storing, so typing "  bob " saves "bob".
		account.setUsername(view.username.getText().trim());
		account.setPassword(view.password.getText().trim());
		account.setUrl(view.url.getText().trim());
		if (account.isOauthAuthorization().isTrue()) {
			account.setAuthorizationCode(DBString.of(view.authCode.getText().trim()));
		}
	}

	/**
	 * The auth code is passed only for OAuth accounts. Otherwise the validator gets null in its
	 * place.
	 */
	public void handleCredentialsChanged() {
		validateController.validate(new ShopSiteAccountValidate(account.getUrl(), account.getUsername(), account.getPassword(),
			                                                       account.isOauthAuthorization().isTrue() ?
				                                                       account.getAuthorizationCode().toString("") : null));
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Any of the four credential property names triggers validation, and other properties are
		// ignored.
		if ("shopsiteusername".equals(evt.getPropertyName()) || "shopsiteurl".equals(evt.getPropertyName()) ||
			    "shopsitepassword".equals(evt.getPropertyName()) || "shopsiteauthorizationcode".equals(evt.getPropertyName())) {
			handleCredentialsChanged();
		}
	}
}
