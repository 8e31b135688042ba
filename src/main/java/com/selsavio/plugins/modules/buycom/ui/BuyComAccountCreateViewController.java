/*
 * Controls the Buy.com account creation view. The create button stays disabled until the URL,
 * username and password fields all hold text, and this is rechecked on every edit. Pressing create
 * trims the three values into fields and validates them through ValidateAccountTaskController
 * before the base creation continues. createNewAccount then builds a BuyComAccount from those
 * stored values.
 */
package com.selsavio.plugins.modules.buycom.ui;

import com.selsavio.cordage.registration.accounts.AccountType;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.plugins.modules.buycom.BuyComAccount;
import com.selsavio.plugins.modules.buycom.BuyComAccountValidate;
import com.selsavio.plugins.modules.buycom.BuyComImportModule;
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

public class BuyComAccountCreateViewController extends AccountCreateController<BuyComAccount, BuyComAccountCreateView> {

    private static final Logger log = Logger.getLogger(BuyComAccountCreateViewController.class);

    /**
     * Trimmed form values captured by handleCreate; createNewAccount reads them, so they are unset
     * until create has been pressed.
     */
    String url;
    String username;
    String password;
    private ValidateAccountTaskController validateController;

    public BuyComAccountCreateViewController(AccountType accountType) {
        super(accountType);
    }

    @NotNull
    @Override
    protected BuyComAccountCreateView createAccountCreateView(Composite parent) {
        return new BuyComAccountCreateView(parent, SWT.NONE);
    }

    @Override
    protected void fillInData() {
        super.fillInData();

        // Sets the initial button state once the base data is filled in, before any modify event
        // has fired.
        setCreateButtonEnabled();
    }

    private void setCreateButtonEnabled() {
        // Enabled only when the URL, username and password texts are all non-empty.
        boolean enable = DBString.of(view.getStoreUrl().getText()).isNotEmpty() &&
                DBString.of(view.getUsername().getText()).isNotEmpty() &&
                DBString.of(view.getPassword().getText()).isNotEmpty();

        view.getCreateButton().setEnabled(enable);
    }

    @Override
    protected void wireEvents() {
        super.wireEvents();

        // Each of the three fields recomputes the button state on every edit, so clearing any one
        // disables create again.
        view.getPassword().addListener(SWT.Modify, new Listener() {
            @Override
            public void handleEvent(Event e) {
                setCreateButtonEnabled();
            }
        });

        view.getStoreUrl().addListener(SWT.Modify, new Listener() {
            @Override
            public void handleEvent(Event e) {
                setCreateButtonEnabled();
            }
        });

        view.getUsername().addListener(SWT.Modify, new Listener() {
            @Override
            public void handleEvent(Event e) {
                setCreateButtonEnabled();
            }
        });

        view.getHelpLink().addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doHelp();
            }
        });

        // Created here, so handleCreate depends on wireEvents having run first.
        validateController = new ValidateAccountTaskController(this);
    }

    public void doHelp() {
        // Help text is loaded through CoreUtil.readStringFromJar relative to this class and shown
        // over the view's shell.
        String help = CoreUtil.readStringFromJar(BuyComAccountCreateViewController.class, "help.html");
        HelpController.showHelpText("Buy.com Module Set-up", help, view.getShell());
    }

    @Override
    protected void handleCreate() {
        url = view.getStoreUrl().getText().trim();
        password = view.getPassword().getText().trim();
        username = view.getUsername().getText().trim();

        // The base handleCreate is called from the callback passed to validate rather than
        // directly, so creation waits on the validation task.
        validateController.validate(new BuyComAccountValidate(url, username, password), new Runnable() {
            @Override
            public void run() {
                BuyComAccountCreateViewController.super.handleCreate();
            }
        });
    }

    @Override
    protected BuyComAccount createNewAccount() {
        // Starts from the module's empty account and fills in URL, password and username as
        // DBString values.
        BuyComAccount account = (BuyComAccount) BuyComImportModule.getInstance().createEmptyAccount();

        account.setStoreUrl(DBString.of(url));
        account.setFtpPassword(DBString.of(password));
        account.setFtpUsername(DBString.of(username));

        return account;
    }
}
