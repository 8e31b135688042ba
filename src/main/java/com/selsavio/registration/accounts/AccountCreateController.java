/*
 * Drives the dialog that creates one new account of a given account type. createView builds the
 * view only once, attaches a UsernamePasswordController when credentials are shown, sets the
 * header icon and default button, and wires the events; later calls return the same view. Pressing
 * create calls handleCreate, which builds an empty account from the type's shipping module and
 * copies the credentials and test flag from the view. finishWithAccount then syncs shipper
 * accounts, posts creation notifications and closes the dialog. Subclasses change the flow by
 * overriding the protected steps.
 */
package com.selsavio.registration.accounts;

import com.selsavio.base.Application;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.cordage.registration.accounts.AccountCreateSupport;
import com.selsavio.cordage.registration.accounts.AccountType;
import com.selsavio.cordage.registration.accounts.ShipperAccount;
import com.selsavio.cordage.registration.truekey.TrueKeyService;
import com.selsavio.registration.KeyHandler;
import com.selsavio.registration.truekey.TrueKeySync;
import com.selsavio.util.gui.FeedbackLabel;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AccountCreateController<T extends Account, V extends AccountCreateView> implements AccountCreateSupport {

    @NotNull
    protected final AccountType accountType;
    /**
     * Null until the first createView call; the null guard there makes it the only view this
     * controller ever builds.
     */
    protected V view;
    protected Map<String, Object> viewWorkflowParams;

    public AccountCreateController(@NotNull AccountType accountType) {
        this.accountType = accountType;
    }

    public final AccountCreateView createView(Composite parent) {
        return createView(parent, null);
    }

    public final AccountCreateView createView(Composite parent, @Nullable Map<String, Object> viewWorkflowParams) {
        if (view == null) {
            // Stored before createAccountCreateView, so overrides of that method, fillInData and
            // wireEvents can already read the params.
            this.viewWorkflowParams = viewWorkflowParams;
            view = createAccountCreateView(parent);
            if (view.hasCredentialsView()) {
                new UsernamePasswordController(view.getCredentialsView());
            }
            fillInData();
            wireEvents();
        }
        return view;
    }

    protected V createAccountCreateView(Composite parent) {
        // Options form a bit set; for a type with username and password this gives NONE |
        // SHOW_CREDENTIALS = 0x01, so the view builds its credentials block.
        int createViewOptions = AccountCreateView.NONE;
        if (accountType.hasUsernameAndPassword()) {
            createViewOptions |= AccountCreateView.SHOW_CREDENTIALS;
        }

        // The cast is unchecked, so the plain AccountCreateView returned here is only right when V
        // is AccountCreateView itself.
        return (V) new AccountCreateView(parent, SWT.NONE, createViewOptions);
    }

    protected void fillInData() {
        view.getHeader().setImage((Image)accountType.getImageManager().getMediumIconImage());

        // With a Shell parent, making create the default button lets Enter trigger it once it is
        // enabled.
        if (view.getParent() instanceof Shell) {
            ((Shell)view.getParent()).setDefaultButton(view.getCreateButton());
        }
    }


    protected void wireEvents() {

        view.getCreateButton().addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                handleCreate();
            }
        });

        view.getCancelButton().addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                closeDialog();
            }
        });

        // Without a credentials view nothing here enables the create button, which the view
        // creates disabled.
        if (view.hasCredentialsView()) {
            view.getCredentialsView().getUsername().addListener(SWT.Modify, new Listener() {
                @Override
                public void handleEvent(Event e) {
                    credentialsChanged();
                }
            });

            view.getCredentialsView().getPassword().addListener(SWT.Modify, new Listener() {
                @Override
                public void handleEvent(Event e) {
                    credentialsChanged();
                }
            });
        }
    }

    protected void enableButtons(boolean enable) {
        // Lets callers run this after the dialog has closed without touching disposed widgets.
        if (view == null || view.isDisposed()) {
            return;
        }

        view.getCreateButton().setEnabled(enable);
        view.getCancelButton().setEnabled(enable);
    }

    protected T createNewAccount() {
        // Split in two so subclasses can override instance creation and credential setup
        // separately.
        return setupNewAccountCredentials(createNewAccountInstance());
    }

    @NotNull
    protected T createNewAccountInstance() {
        return (T) accountType.getShippingModule().createEmptyAccount();
    }

    @NotNull
    protected T setupNewAccountCredentials(@NotNull T newAccount) {
        // Credentials are copied only from a live view that has a credentials block; otherwise the
        // account keeps what createEmptyAccount gave it.
        if (view != null && !view.isDisposed() && view.hasCredentialsView()) {
            newAccount.setUsername(view.getCredentialsView().getUsername().getText());
            newAccount.setPassword(view.getCredentialsView().getPassword().getText());
        }

        if (isTestEnvironment()) {
            newAccount.setTestEnvironment(true);
        }

        return newAccount;
    }

    /**
     * True here; when an override returns false, openCreateAccountDialog skips the dialog and
     * calls handleCreate directly.
     */
    protected boolean hasView() {
        return true;
    }

    protected void handleCreate() {
        addNewAccount();
    }

    public void addNewAccount() {
        T newAccount = createNewAccount();
        finishWithAccount(newAccount);
    }

    protected void finishWithAccount(T newAccount) {
        // Only shipper accounts are synced, using the key held by KeyHandler.
        if (newAccount instanceof ShipperAccount) {
            TrueKeySync trueKeySync = new TrueKeySync(new TrueKeyService(), KeyHandler.getInstance().getKey());
            trueKeySync.sync(newAccount);
        }

        // Posted for every new account; store accounts also get a network notification below.
        NotificationCenter.defaultCenter().postNotification("AppDidCreateAccountNotification", newAccount);

        if (newAccount instanceof StoreAccount) {
            NotificationCenter.defaultCenter().postNetworkNotification("StoreAccountsDidChange", null);
        }

        // The close goes through SwtThread.asyncExec instead of running inline; the disposed check
        // in closeDialog covers a view that is already gone by then.
        SwtThread.asyncExec(new Runnable() {
            @Override
            public void run() {
                closeDialog();
            }
        });
    }

    protected void setFeedback(FeedbackLabel.FeedbackStatus status, String message) {
        if(view == null || view.isDisposed()) {
            return;
        }

        view.getFeedbackLabel().setFeedback(status, message);
    }

    protected void credentialsChanged() {
        // Create is enabled only when both fields are non-empty; a username with a blank password
        // leaves it disabled.
        boolean enableButtons = !view.getCredentialsView().getUsername().getText().isEmpty() &&
                                !view.getCredentialsView().getPassword().getText().isEmpty();
        view.getCreateButton().setEnabled(enableButtons);
    }


    protected void closeDialog() {
        if (view == null || view.isDisposed()) {
            return;
        }
        Composite parent = view.getParent();
        // Only a live Shell parent is closed; a view embedded in some other composite stays open.
        if (parent != null && parent instanceof Shell && !parent.isDisposed()) {
            ((Shell)parent).close();
        }
    }

    protected boolean isTestEnvironment() {
        // True only for a developer who ticked the test-environment box; the view builds that box
        // only for developers without HIDE_TESTENVIRONMENT, which is why the null check is needed.
        return Application.isDeveloper() && view != null && view.getTestEnvironmentButton() != null && view.getTestEnvironmentButton().getSelection();
    }

}
