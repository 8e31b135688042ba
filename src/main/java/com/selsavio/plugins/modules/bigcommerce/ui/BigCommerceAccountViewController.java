/*
 * Controls the settings page of an existing account. The page is built lazily on the first
 * createView call, filled from the account, and then wired. Each edit of a credential field writes
 * all three credentials into the account. This class also listens on the account for the three
 * credential property names and starts a validation whose result appears in the page's feedback
 * label. Import options are saved when the status field loses focus or a weight unit is chosen.
 * When the page is disposed, the account listeners are removed and the view is cleared, so the
 * next createView builds a new one.
 */
package com.selsavio.plugins.modules.bigcommerce.ui;

import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.plugins.modules.bigcommerce.BigCommerceAccount;
import com.selsavio.plugins.modules.bigcommerce.BigCommerceAccountValidate;
import com.selsavio.registration.accounts.AccountAliasViewController;
import com.selsavio.registration.accounts.AccountSettingsController;
import com.selsavio.registration.accounts.ValidateAccountTaskController;
import com.selsavio.ui.help.HelpController;
import com.selsavio.util.SUtility;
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

public class BigCommerceAccountViewController extends AccountSettingsController<BigCommerceAccount> implements PropertyChangeListener {
	@Nullable
	private BigCommerceAccountView view; // null if we haven't initialized the ui yet.
	private ValidateAccountTaskController validateController;


	public BigCommerceAccountViewController(BigCommerceAccount account) {
		super(account);
	}
	
	public Composite createView(Composite composite) {
		// Later calls return the same view until destroyView clears it after disposal.
		if (view == null)	initView(composite);
		return view;
	}
	
	private void fillInData() {
		if (view == null || view.isDisposed())
			return;
		// An account with an empty id is shown as having invalid credentials; any non-empty id
		// clears the feedback.
		boolean success = !account.getId().isEmpty();
		view.setFeedback(success ? FeedbackLabel.FeedbackStatus.NONE : FeedbackLabel.FeedbackStatus.ERROR, success ? "" : "Credentials are not Valid");
		view.accountNameText.setText(account.getEffectiveName());
		view.apiPath.setText(account.getStoreUrl().toString(""));
		view.userKey.setText(account.getUserKey().toString(""));
		view.username.setText(account.getBigCommerceUsername().toString(""));
		view.orderStatusReadyToShip.setText(account.getOrderStatusesToImport().toString(""));
		int idx = SUtility.stringFind(account.getImportWeight().toString(""), BigCommerceAccountView.weights);
		// stringFind gives the unit's index in weights, so a saved "Kilograms" selects index 2,
		// while an empty or unknown unit gives -1 and falls back to Pounds at index 0.
		view.weightUnitCombo.select(idx==-1?0:idx);
	}
	
	private void deactivateView() {
		saveData();
	}

	/**
	 * Runs on dispose: removing the listeners stops the account calling back for a page that no
	 * longer exists, and clearing view lets createView build a new page.
	 */
	protected void destroyView() {
		account.removePropertyChangeListener("bigcommerceuserkey", this);
		account.removePropertyChangeListener("bigcommercestoreurl", this);
		account.removePropertyChangeListener("bigcommerceusername", this);
		view = null;
	}
	
	protected void initView(Composite parent) {
		setView(new BigCommerceAccountView(parent, SWT.NONE));
		new AccountAliasViewController(account, view.accountNameText);
		// The validator reports into the page's feedback label, so it must be created after
		// setView has built the view.
		validateController = new ValidateAccountTaskController(view.getFeedbackLabel()).withDelayer();
	}

	private void wireEvents() {
		
		// Disposal of the page is the only path in this class to destroyView.
		view.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event e) {
				destroyView();
			}
		});
		
		view.helpLink.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doHelpLinkClicked();
			}
		});
		
		// Every keystroke in any credential field writes all three credentials, not just the one
		// edited.
		view.userKey.addListener(SWT.Modify, new Listener() {
            public void handleEvent(Event e) {
                saveCredentials();
            }
        });
		
		view.username.addListener(SWT.Modify, new Listener() {
            public void handleEvent(Event e) {
                saveCredentials();
            }
        });
		
		view.apiPath.addListener(SWT.Modify, new Listener() {
            public void handleEvent(Event e) {
                saveCredentials();
            }
        });
		
		// Statuses are saved when focus leaves the field rather than on every keystroke.
		view.orderStatusReadyToShip.addListener(SWT.FocusOut, new Listener() {
            public void handleEvent(Event e) {
                saveData();
            }
        });
		
		view.weightUnitCombo.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
            	saveData();
            }
        });
		
		// These property names must match the ones checked in propertyChange and removed in
		// destroyView.
		account.addPropertyChangeListener("bigcommerceuserkey", this);
		account.addPropertyChangeListener("bigcommercestoreurl", this);
		account.addPropertyChangeListener("bigcommerceusername", this);
	}
	
	private void doHelpLinkClicked() {
		String help = CoreUtil.readStringFromJar(BigCommerceAccountViewController.class, "help.html");
		HelpController.showHelpText("BigCommerce Module Set-up", help, 
				view.getShell());
	}

	public void setView(BigCommerceAccountView bigcommerceAccountView) {
		this.view = bigcommerceAccountView;
		// fillInData returns early while view is null, so the view must be stored first; wiring
		// after the fill keeps the setText calls from firing Modify listeners that would write the
		// same values back to the account.
		fillInData();
		wireEvents();
	}

	public void saveData() {
		account.setOrderStatusesToImport(DBString.of(view.orderStatusReadyToShip.getText().trim()));
		// The unit is stored as the item text, such as "Kilograms", which fillInData later matches
		// back to its index.
		account.setImportWeight(DBString.of(view.weightUnitCombo.getItem(view.weightUnitCombo.getSelectionIndex())));
	}
	
	private void saveCredentials() {
		account.setStoreUrl(DBString.of(view.apiPath.getText().trim()));
		account.setUserkey(DBString.of(view.userKey.getText().trim()));
		account.setBigCommerceUsername(DBString.of(view.username.getText().trim()));
	}
	
	public void handleCredentialsChanged() {
		// Validation uses the values stored on the account, not the current widget texts.
		validateController.validate(new BigCommerceAccountValidate(
				account.getStoreUrl().toString(null), account.getUserKey().toString(null),
				account.getBigCommerceUsername().toString(null)));
	}

	@Override
    public void propertyChange(PropertyChangeEvent evt) {
    	// Only the three credential properties trigger validation; any other property change is
    	// ignored.
    	if ("bigcommerceuserkey".equals(evt.getPropertyName()) || 
    			"bigcommercestoreurl".equals(evt.getPropertyName()) ||
    			"bigcommerceusername".equals(evt.getPropertyName())) {
    		handleCredentialsChanged();
    	}
    }
}
