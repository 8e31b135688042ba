/*
 * Drives the Volusion sign-up form: the Create button is enabled only while the order URL box has
 * text, and pressing it validates the trimmed URL before the base class creates the account. The
 * URL kept by handleCreate is what createNewAccount later stores on the empty account from
 * VolusionImportModule.
 */
package com.selsavio.plugins.modules.volusion.ui;

import com.selsavio.cordage.registration.accounts.AccountType;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.plugins.modules.volusion.VolusionAccount;
import com.selsavio.plugins.modules.volusion.VolusionAccountValidate;
import com.selsavio.plugins.modules.volusion.VolusionImportModule;
import com.selsavio.registration.accounts.AccountCreateController;
import com.selsavio.registration.accounts.ValidateAccountTaskController;
import com.selsavio.ui.help.HelpController;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;

public class VolusionAccountCreateViewController extends AccountCreateController<VolusionAccount, VolusionAccountCreateView> {

    /**
     * Trimmed URL captured in handleCreate and read by createNewAccount; it is null until Create
     * is pressed.
     */
    private String orderUrl;
    private ValidateAccountTaskController validateController;

    public VolusionAccountCreateViewController(AccountType accountType) {
        super(accountType);
    }

    @Override
    @NotNull
    protected VolusionAccountCreateView createAccountCreateView(Composite parent) {
        return new VolusionAccountCreateView(parent, SWT.NONE);
    }

    @Override
    protected void fillInData() {
        super.fillInData();
        // Sets the initial button state, so a form opened with an empty box starts with Create
        // disabled.
        setCreateButtonEnabled();
    }

    private void setCreateButtonEnabled() {
        view.getCreateButton().setEnabled(DBString.of(view.getOrderUrl().getText()).isNotEmpty());
    }

    @Override
    protected void wireEvents() {
        super.wireEvents();
        view.getOrderUrl().addListener(SWT.Modify, new Listener() {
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

        // Created in wireEvents, so handleCreate depends on wireEvents having run first.
        validateController = new ValidateAccountTaskController(this);
    }

    public void doHelp() {
        String help = CoreUtil.readStringFromJar(VolusionAccountCreateViewController.class, "help.html");
        HelpController.showHelpText("Volusion Module Set-up", help, view.getShell());
    }

    @Override
    protected void handleCreate() {
        // Trimmed so spaces around a pasted URL are neither validated nor stored.
        orderUrl = view.getOrderUrl().getText().trim();
        validateController.validate(new VolusionAccountValidate(orderUrl), new Runnable() {
            @Override
            public void run() {
                // The qualified super call is needed because plain super inside the anonymous
                // Runnable would refer to Object; the base create flow runs only through this
                // callback handed to the validator.
                VolusionAccountCreateViewController.super.handleCreate();
            }
        });
    }

    @Override
    protected VolusionAccount createNewAccount() {
        VolusionAccount account = (VolusionAccount) VolusionImportModule.getInstance().createEmptyAccount();
        account.setOrderUrl(DBString.of(orderUrl));

        return account;
    }

}
