/*
 * Binds a settings panel for a Buy.com account to its BuyComAccount model in both directions. The
 * view is built lazily on the first createView. setView fills the fields from the account before
 * attaching listeners, so the initial text is not written back. An edit to any of the three text
 * fields writes all three values into the account, and the account's change events for the three
 * credential properties start a validation through the ValidateAccountTaskController. Disposing
 * the panel removes those account listeners and clears the view, so a later createView builds a
 * new one.
 */
package com.selsavio.plugins.modules.buycom.ui;

import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.plugins.modules.buycom.BuyComAccount;
import com.selsavio.plugins.modules.buycom.BuyComAccountValidate;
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

public class BuyComAccountViewController extends AccountSettingsController<BuyComAccount> implements PropertyChangeListener {
    /**
     * Null until the first createView and again after the panel is disposed; fillInData checks
     * both cases.
     */
    @Nullable
    private BuyComAccountView view;
    /**
     * Created in initView after setView; it reports validation results on the view's feedback
     * label.
     */
    private ValidateAccountTaskController validateController;

    public BuyComAccountViewController(BuyComAccount account) {
        super(account);
    }

    @Override
    public Composite createView(Composite parent) {
        // lazy init:
        if (view == null) {
            initView(parent);
        }
        return view;
    }

    private void fillInData() {
        if (view == null || view.isDisposed()) {
            return;
        }
        // An empty account id counts as failed validation, so the label shows an error until the
        // account holds an id.
        boolean success = !account.getId().isEmpty();

        view.setFeedback(success ? FeedbackLabel.FeedbackStatus.NONE : FeedbackLabel.FeedbackStatus.ERROR, success ? "" : "Credentials are not Valid");
        view.username.setText(account.getFtpUsername().toString(""));
        view.password.setText(account.getFtpPassword().toString(""));
        view.storeUrl.setText(account.getStoreUrl().toString(""));
    }

    @Override
    protected void destroyView() {
        account.removePropertyChangeListener("buycomstorerurl", this);
        account.removePropertyChangeListener("buycomftppassword", this);
        account.removePropertyChangeListener("buycomftpusername", this);
        // Clearing the reference makes the next createView build a fresh panel instead of
        // returning the disposed one.
        view = null;
    }

    protected void initView(Composite parent) {
        // setView runs first so the alias controller and feedback label below read widgets from
        // the assigned view.
        setView(new BuyComAccountView(parent, SWT.NONE));
        new AccountAliasViewController(account, view.accountNameText);
        validateController = new ValidateAccountTaskController(view.getFeedbackLabel()).withDelayer();
    }

    private void wireEvents() {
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

        view.storeUrl.addListener(SWT.Modify, new Listener() {
            @Override
            public void handleEvent(Event e) {
                saveCredentials();
            }
        });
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
        // Account events are what start validation; the widget listeners above only copy text into
        // the account.
        account.addPropertyChangeListener("buycomstorerurl", this);
        account.addPropertyChangeListener("buycomftppassword", this);
        account.addPropertyChangeListener("buycomftpusername", this);
    }

    private void doHelpLinkClicked() {
        String help = CoreUtil.readStringFromJar(BuyComAccountViewController.class, "help.html");
        HelpController.showHelpText("Buy.com Module Set-up", help, view.getShell());
    }

    public void setView(BuyComAccountView buycomAccountView) {
        view = buycomAccountView;
        fillInData();
        wireEvents();
    }

    private void saveCredentials() {
        // All three fields are saved on every edit; the username and store URL are trimmed, and
        // the password is kept as typed.
        account.setStoreUrl(DBString.of(view.storeUrl.getText().trim()));
        account.setFtpPassword(DBString.of(view.password.getText()));
        account.setFtpUsername(DBString.of(view.username.getText().trim()));
    }

    public void handleCredentialsChanged() {
        // toString(null) passes null as the fallback for an unset value, rather than the empty
        // string used in fillInData.
        validateController.validate(
                new BuyComAccountValidate(account.getStoreUrl().toString(null), account.getFtpUsername().toString(null), account.getFtpPassword().toString(null)));
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only the three credential properties start validation; other account events are ignored.
        if ("buycomstorerurl".equals(evt.getPropertyName()) ||
                "buycomftppassword".equals(evt.getPropertyName()) ||
                "buycomftpusername".equals(evt.getPropertyName())) {
            handleCredentialsChanged();
        }
    }
}
