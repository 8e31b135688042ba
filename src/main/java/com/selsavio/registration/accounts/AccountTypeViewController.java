/*
 * Binds an AccountTypeView to one AccountType: it fills in the title and icon, turns the highlight
 * on with mouse movement and off on exit, and starts creating an account on a mouse press. The
 * static openCreateAccountDialog is the shared entry point. It asks the type for its create
 * controller, then either opens a modal sheet holding that controller's view or, when the
 * controller has no view, runs creation at once.
 */
package com.selsavio.registration.accounts;

import com.selsavio.base.MainFrame;
import com.selsavio.cordage.registration.accounts.AccountType;
import com.selsavio.util.Native;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.Nullable;

public class AccountTypeViewController {

    private final AccountTypeView view;
    private final AccountType accountType;

    public AccountTypeViewController(AccountTypeView view, AccountType accountType) {
        this.view = view;
        this.accountType = accountType;

        fillInData();
        wireEvents();
    }

    private void fillInData() {
        view.setTitle(accountType.getName());
        // When the image manager returns an icon, the view paints it in place of the title.
        view.setIconImage((Image)accountType.getImageManager().getMediumIconImage());
    }

    public AccountTypeViewController(Composite parent, AccountType accountType) {
        this(new AccountTypeView(parent, SWT.NONE), accountType);
    }

    public AccountTypeView getView() {
        return view;
    }

    private void wireEvents() {
        // The highlight is set on every move rather than only on entry, and each call causes a
        // redraw.
        view.addListener(SWT.MouseMove, new Listener() {
            @Override
            public void handleEvent(Event e) {
                handleMouseMove();
            }
        });

        view.addListener(SWT.MouseExit, new Listener() {
            @Override
            public void handleEvent(Event e) {
                handleMouseExit();
            }
        });

        view.addListener(SWT.MouseDown, new Listener() {
            @Override
            public void handleEvent(Event e) {
                handleMouseDown();
            }
        });
    }

    private void handleMouseMove() {
        view.setHighlighted(true);
    }

    private void handleMouseExit() {
        view.setHighlighted(false);
    }

    private void handleMouseDown() {
        openCreateAccountDialog(accountType, view.getShell());
    }

    public static void openCreateAccountDialog(@Nullable AccountType accountType, @Nullable Shell parentShell) {
        openCreateAccountDialog(accountType, parentShell, null);
    }

    public static void openCreateAccountDialog(@Nullable AccountType accountType, @Nullable Shell parentShell, Map<String, Object> viewWorkflowParams) {
        // A null type does nothing; a null parentShell falls back to the main frame's shell below.
        if(accountType == null) return;

        // The cast expects this package's AccountCreateController; when the type has no
        // controller, nothing opens.
        AccountCreateController<?, ?> createController = (AccountCreateController<?, ?>) accountType.getAccountCreateController();
        if(createController != null) {
            if(createController.hasView()) {
                Shell shell = new Shell(parentShell != null ? parentShell : MainFrame.getShell(), SWT.SHEET | SWT.APPLICATION_MODAL);
                shell.setText("Add New Account");

                GridLayout layout = new GridLayout(1, false);
                layout.marginHeight = Native.V_MARGIN;
                layout.marginWidth = Native.H_MARGIN;

                shell.setLayout(layout);
                // A provisional size, replaced once the view exists and its preferred width is
                // known.
                shell.setSize(400, 250);

                AccountCreateView view = createController.createView(shell, viewWorkflowParams);
                view.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

                // The height follows from the width hint: 350 for a credentials view, 480 or 510
                // for the address view, SWT.DEFAULT otherwise.
                shell.setSize(shell.computeSize(view.getPreferredWidth(), SWT.DEFAULT));
                shell.open();
            } else {
                // Without a view the account is created straight away, with no credentials taken
                // from a form.
                createController.handleCreate();
            }
        }
    }
}
