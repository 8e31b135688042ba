/*
 * Drives the ReadyCloud account creation dialog. It keeps the Create button enabled only while
 * both credential fields hold text, and it checks the credentials against ReadyCloud before
 * creating anything. On Create, the trimmed values are stored in fields and a
 * ReadyCloudAccountValidate runs through the validate controller. Only the success callback
 * continues the base create flow, and createNewAccount copies the stored fields into a new account
 * from the module.
 */
package com.selsavio.plugins.modules.readycloud;

import com.selsavio.cordage.registration.accounts.AccountType;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.importing.ImportExportModule;
import com.selsavio.plugins.PluginManager;
import com.selsavio.plugins.modules.sps.ui.SPSAccountCreateViewController;
import com.selsavio.registration.accounts.AccountCreateController;
import com.selsavio.registration.accounts.ValidateAccountTaskController;
import com.selsavio.ui.help.HelpController;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;

public class ReadyCloudAccountCreateViewController extends AccountCreateController<ReadyCloudAccount, ReadyCloudAccountCreateView> {
    /**
     * Set only by handleCreate, already trimmed; null before the first Create.
     */
    String username;
    String password;
    private ValidateAccountTaskController validateController;

    public ReadyCloudAccountCreateViewController(AccountType accountType) {
        super(accountType);
    }

    @NotNull
    @Override
    protected ReadyCloudAccountCreateView createAccountCreateView(Composite parent) {
        return new ReadyCloudAccountCreateView(parent, SWT.NONE);
    }

    @Override
    protected void fillInData() {
        // Sets the button state for the initial field contents, before any Modify event has fired.
        super.fillInData();
        setCreateButtonEnabled();
    }

    /**
     * Checks the raw, untrimmed text of both fields through DBString.isNotEmpty.
     */
    private void setCreateButtonEnabled() {
        boolean enable = DBString.of(view.getUsername().getText()).isNotEmpty() && DBString.of(view.getPassword().getText()).isNotEmpty();
        view.getCreateButton().setEnabled(enable);
    }

    @Override
    protected void wireEvents() {
        super.wireEvents();

        view.getPassword().addListener(SWT.Modify, new Listener() {
            public void handleEvent(Event e) {
                setCreateButtonEnabled();
            }
        });

        view.getUsername().addListener(SWT.Modify, new Listener() {
            public void handleEvent(Event e) {
                setCreateButtonEnabled();
            }
        });

        // Created during wiring, so it exists before any Create click reaches handleCreate.
        validateController = new ValidateAccountTaskController(this);
    }

    public void doHelp() {
        // The help page is loaded as a resource relative to SPSAccountCreateViewController's
        // class, not this class.
        String help = CoreUtil.readStringFromJar(SPSAccountCreateViewController.class, "help.html");
        HelpController.showHelpText("ReadyCloud Account Set-up", help, view.getShell());
    }

    @Override
    protected void handleCreate() {
        password = view.getPassword().getText().trim();
        username = view.getUsername().getText().trim();
        // super.handleCreate is deferred into the callback so the account is created only after
        // validation passes.
        validateController.validate(new ReadyCloudAccountValidate(username, password), new Runnable() {
            @Override
            public void run() {
                ReadyCloudAccountCreateViewController.super.handleCreate();
            }
        });
    }
    @Override
    protected ReadyCloudAccount createNewAccount() {
        // Sets the password before the username; each setter fires its own property change event.
        ReadyCloudAccount account = (ReadyCloudAccount) ReadyCloudImportExportModule.getInstance().createEmptyAccount();
        account.setPassword(password);
        account.setUsername(username);
        return account;
    }

    protected boolean hasView() {
        // The view is offered only while the module registered under this name has no accounts.
        // The cast requires that module to be a ReadyCloudImportExportModule.
        ImportExportModule readyCloudModule = PluginManager.getImportExportModule("ReadyCloud Import Module V1");
        return (((ReadyCloudImportExportModule) readyCloudModule).getAccounts().size() == 0);
    }
}
