/*
 * Reuses the postage purchase dialog controller for an account that buys credit. configureView
 * renames the postage labels and button to credit wording and re-lays the dialog. The feedback
 * label's link opens an account update signup window.
 */
package com.selsavio.express1.ui;

import com.selsavio.cordage.express1.Express1Account;
import com.selsavio.cordage.stamps.StampsShipModule;
import com.selsavio.stamps.ui.StampsPostageController;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;

public class Express1CreditDialogController extends StampsPostageController {
    /**
     * Explanation text that configureView places in the purchase label.
     */
    private static final String purchaseText = "Your current Express 1 Credit is displayed below. "
                    + "Credit can be used for discount postage, insurance or both." +
            "To buy more credit, select the desired amount and click the \"Buy Credit\" button. "
                    + "New credit may take several minutes before it is reflected in your account.";
    
    public Express1CreditDialogController(Express1Account account, StampsShipModule stampsModule) {
        super(account, stampsModule);
    }

    @Override
    @NotNull
    protected String _Postage() {
        // Overrides the base wording hook to return Credit.
        return "Credit";
    }

    @Override
    protected void configureView() {
        view.setText(module.getNameForTitles() + " Credit");
        view.getPurchaseAdditionalPostageLabel().setText(purchaseText);
        view.getPostageGroup().setText("Credit");
        view.getCurrentPostageLabel().setText("Current Credit:");
        view.getBuyAmountLabel().setText("Buy More Credit:");
        view.getBuyPostageButton().setText("Buy Credit");
        view.getAutoBuyGroup().setText("Auto Buy Credit");
        autoBuyController.view.autoBuyEnableCheckbox.setText("Enable Auto Buy Credit");
        autoBuyController.view.repurchaseAmountLabel.setText("Credit Amount to purchase:");
        // layout(true, true) re-lays all descendants, so the changed label texts get room.
        view.layout(true, true);
    }

    @Override
    protected void addFeedbackLinkHandler() {
        view.getFeedbackLabel().addLinkHandler(new Listener() {
            // Holds the last opened window, so each click closes the previous browser shell before
            // opening a new one.
            private SignupWindowController signupWindowController;

            @Override
            public void handleEvent(Event event) {
                if (signupWindowController != null) {
                    signupWindowController.closeBrowserShell();
                }
                // The cast relies on the account given to the constructor being of this account
                // type.
                signupWindowController = new SignupWindowController("Express 1 Account Update", ((Express1Account)getAccount()).getEnvironment(), false);
                signupWindowController.open(view.getShell());

            }
        });
    }
}
