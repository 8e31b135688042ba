package com.selsavio.plugins.postage;

import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.controllers.ShellController;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.base.Task;
import com.selsavio.cordage.plugins.ShipperPostageAccount;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.ui.messageconsole.LinkHandler;
import com.selsavio.ui.messageconsole.MessageConsole;
import com.selsavio.util.gui.FeedbackLabel;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dialog controller for checking and buying postage on one shipper account. Subclasses can rename
 * the word "Postage" and supply the purchase amounts, account link and extra view setup.
 */
public abstract class BuyPostageDialogController extends ShellController {
    private static Logger log = Logger.getLogger(BuyPostageDialogController.class);

    protected @Nullable BuyPostageDialog view;
    protected AutoBuySettingsController autoBuyController;

    /**
     * @return The capitalized word for Postage to be used in titles (I.E. "Buying Postage")
     */
    @NotNull protected String _Postage() {
        return "Postage";    
    }

    /** @return lowercase instantiation of _Postage
     */
    protected String _postage() {
        return _Postage().toLowerCase();
    }

    protected @Nullable BackgroundTask updatePostageTask = null;
    private final String moduleName;
    private final Image moduleLogo;
    private final @Nullable ShipperPostageAccount account;


    public BuyPostageDialogController(@Nullable final ShipperPostageAccount account, final String moduleName,
            final Image moduleLogoImage) {
        // The shell key includes the module name, so each shipping module gets its own dialog
        // controller identity.
        super(BuyPostageDialogController.class.getName() + "_" + moduleName);

        // The parameter is marked nullable, but null is rejected here, so every later use of
        // account can assume it is set.
        if (account == null) {
            throw new IllegalArgumentException("ShipperPostageAccount can't be null!");
        }
        this.account = account;
        this.moduleName = moduleName;
        this.moduleLogo = moduleLogoImage;
    }

    /**
     * Return the ShipperPostageAccount used by this controller.
     */
    public @Nullable ShipperPostageAccount getAccount() {
        return account;
    }

    @Override
    protected void initView() {
        view = new BuyPostageDialog(MainFrame.getShell(), moduleName, moduleLogo);

        // The auto-buy controller is built before configureView so that subclasses can adjust its
        // widgets too.
        autoBuyController = new AutoBuySettingsController(
                view.getAutoBuyGroup(), view.getEnableAutoBuyPlaceholder(), account, getPostagePurchaseAmounts());

        view.setAutoBuyGroupVisible(account.isAutoBuyPostageEnabled(), false);
        configureView();

        setView(view);

        // Assumes the module returns at least one amount; select(0) on an empty list leaves the
        // combo with no selection.
        view.getBuyAmountCombo().setItems(getPostagePurchaseAmounts());
        view.getBuyAmountCombo().select(0);

        view.getRefreshPostageButton().addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                // Clears any old purchase result so a stale success or error is not shown next to
                // the new balance.
                setPurchaseResultFeedback(FeedbackLabel.FeedbackStatus.NONE, "");
                doUpdatePostageBalance();
            }
        });
        
        view.getBuyPostageButton().addSelectionListener(new SelectionAdapter() {
           @Override
        public void widgetSelected(final SelectionEvent e) {
               doBuyPostagePressed();
           }
        });
        
        view.getCloseButton().addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                close();
            }
        });
        
        autoBuyController.view.autoBuyEnableCheckbox.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                view.setAutoBuyGroupVisible(autoBuyController.view.autoBuyEnableCheckbox.getSelection(), true);
            }
        });

        addFeedbackLinkHandler();
        // The balance is fetched as soon as the dialog opens; the label shows "Updating..." until
        // the background task answers.
        doUpdatePostageBalance();
    }

    /**
     * Overridable for configuring features which may not be available on all
     * plugins.
     */
    protected void configureView() {
    }

    /**
     * @return The current {@link DBMoney} balance of the account's postage account.
     * @throws Exception If any type of error occurs. Display gets ultimately
     * handled by the code request {@link DBMoney} balance.
     */
    public @NotNull DBMoney getPostageBalance() throws Exception {
        return account.getShipModule().getPostageBalance(account);
    }

    /**
     * @param amount the amount of postage to buy
     * @return False if payment was declined, true otherwise.
     * @throws Exception If any type of error occurs. Display gets ultimately
     * handled by the code request the operation.
     */
    protected boolean purchasePostage(final DBMoney amount) throws Exception {
        return account.getShipModule().purchasePostage(account, amount).isSuccessful;
    }

    /**
     * @return String array of values available for @
     * {@link #purchasePostage(DBMoney)}
     */
    protected String[] getPostagePurchaseAmounts() {
        return account.getShipModule().getPostagePurchaseAmounts();
    }

    /**
     * This method will start the getPostageBalance asynchronously and update
     * the onscreen value with the value result (or an error message).
     */
    private void doUpdatePostageBalance() {
        // Runs on the UI thread. The label is replaced later by setShownPostage, or stays until an
        // error message box is shown.
        view.getCurrentPostageValueLabel().setText("Updating...");

        // Only the latest task is kept in updatePostageTask; an earlier task still running is no
        // longer tracked for waiting.
        updatePostageTask = new BackgroundTask(String.format("%s Refresh %s", moduleName, _Postage())) {
            @Override public Object call() {
                try {
                    setShownPostage(getPostageBalance());
                } catch (final Exception e) {
                    log.error(e, e);
                    // On failure the balance label is not reset, and the error goes to the message
                    // console instead.
                    displayFailureMsgBox(e);
                }
                return null;
            }
        };
        updatePostageTask.start();
    }

    /**
     * Blocks the calling thread until the last refresh ends, so a late balance cannot overwrite
     * the result of a purchase.
     */
    private void waitRefreshBalanceToComplete() {
        if (updatePostageTask != null) {
            updatePostageTask.finish();
        }
    }

    /**
     * This method will set the result feedback after the purchase is complete
     * on the dialog.
     * 
     * @param amount the amount of postage to buy
     * @throws Exception If any type of error occurs. Display gets ultimately
     * handled by the code request the postage purchase.
     */
    private void doPurchasePostage(final DBMoney amount) throws Exception {
        // Called from the purchase background task, never on the UI thread, so waiting and the
        // remote call do not freeze the dialog.
        setPurchaseResultFeedback(FeedbackLabel.FeedbackStatus.IN_PROGRESS, "Purchasing...");
        /*
         * If there is an update balance task currently still running, wait for it to finish before 
         * setting the dialog value. 
         */
        waitRefreshBalanceToComplete();

        // A false result means the payment was declined; other failures arrive as exceptions and
        // are handled by PurchasePostageTask.
        final boolean purchased = purchasePostage(amount);
        if (purchased) {
            setPurchaseResultFeedback(FeedbackLabel.FeedbackStatus.SUCCESS, _Postage() + " purchased successfully.");
        } else {
            // The anchor tag becomes a clickable link through the handler added in
            // addFeedbackLinkHandler.
            final String message = String.format("Unable to add %s due to a payment error. <a href=\"%s\">Click here</a> to update your payment details.", _postage(), getEditAccountLink());
            setPurchaseResultFeedback(FeedbackLabel.FeedbackStatus.ERROR, message);
        }
    }

    protected String getEditAccountLink() {
        return "https://www.endicia.com/login";
    }

    /**
     * Show the balance on the dialog.
     * @param balance The balance to display. Null indicates error viewing balance.
     */
    protected void setShownPostage(final @Nullable DBMoney balance) {
        // Can be called from background threads, so widget updates are posted to the UI thread.
        // The dialog may already be closed or hidden when this runs, in which case the update is
        // dropped.
        SwtThread.asyncExec(new Runnable() {
            @Override public void run() {
                if ((view == null) || view.isDisposed() || !view.isVisible()) {
                    return;
                }

                if (balance == null) {
                    view.getCurrentPostageValueLabel().setText("Error.");
                } else {
                    view.getCurrentPostageValueLabel().setText(balance.toMonetaryString());
                }
            }
        });
    }

    /**
     * Tell our dear user why the getPostageBalance request failed.
     * 
     * @param e the failure
     */
    protected void displayFailureMsgBox(final @NotNull Exception e) {
        final String message = String.format(
                "The %s request was denied by %s\n" + "The following message was returned: \n" + "%s\n"
                        + "You may have to make corrections and retry.", _postage(), moduleName, e.getMessage());
        // Posted to the UI thread because this is called from the refresh background task.
        SwtThread.getDisplay().asyncExec(new Runnable() {
            @Override public void run() {
                MessageConsole.addLineToHeader(moduleName, moduleName + " Postage Error", message);
            }
        });
    }

    /** Based on user input, ask them whether to purchase and send off a 
     * command to actually do the purchase.*/
    private void doBuyPostagePressed() {
        // Checked before the confirmation box so the user is not asked to confirm a purchase that
        // cannot run.
        if(! account.isConfigured()) {
            showThatYouNeedToSpecifyAccountInformationBox();
            return;
        }

        if (confirmPurchase() != SWT.YES) {
            return;
        }

        // The amount is parsed from the combo text on the UI thread before the task starts, so
        // later combo changes do not affect it.
        new PurchasePostageTask(DBMoney.of(view.getBuyAmountCombo().getText()), this).asBackgroundTask().start();
    }

    
    /** Display a modal message confirming the purchase of postage  
     * from the user using the information specified in the combobox
     * for how much to purchase. 
     * @return SWT.YES if purchase is confirmed, SWT.NO if not.
     */
    private int confirmPurchase() {
        final MessageBox mb = new MessageBox(view, SWT.YES | SWT.NO | SWT.ICON_QUESTION);
        mb.setText(String.format("Buying %s", _Postage()));
        mb.setMessage(String.format("You have selected to purchase %s in %s. Is this correct?",
                view.getBuyAmountCombo().getText(), _postage()));
        return mb.open();
    }

    /** Show that postage can't be purchased until the user has specifyed 
     * information about his account. */ 
    private void showThatYouNeedToSpecifyAccountInformationBox() {
        final MessageBox mb = new MessageBox(view, SWT.ICON_ERROR | SWT.OK);
        mb.setText(String.format("%s Error", moduleName));
        mb.setMessage(String.format("You need to specify your account information before you buy %s.", _postage()));
        mb.open();
    }

    /** Enable or disable the buttons. To be called while the process is working in the background.
     * @param enable whether to make them enabled / disabled.
     */
    private void enableButtons(final boolean enable) {
        view.getBuyPostageButton().setEnabled(enable);
        view.getRefreshPostageButton().setEnabled(enable);
    }
    
    /** Task which purchases postage. */
    protected class PurchasePostageTask extends Task {
        private final DBMoney amount;
        private final BuyPostageDialogController buyPostageController;

        /**
         * @param amount the amount of postage to buy
         * @param buyPostageController the controller supplying the account link
         */
        public PurchasePostageTask(final DBMoney amount, final BuyPostageDialogController buyPostageController) {
            // The task name uses the subclass wording, for example "Purchasing Postage".
            super(String.format("Purchasing %s", _Postage()));
            this.buyPostageController = buyPostageController;
            this.amount = amount;
        }

        @Override
        public Object call() {
            boolean success = false;
            // Buttons are disabled for the whole purchase so that a second purchase or a refresh
            // cannot start in the meantime.
            SwtThread.asyncExec(new Runnable() {
                @Override
                public void run() {
                    view.getCurrentPostageValueLabel().setText("Purchasing...");
                    enableButtons(false);
                }
            });
            try {
                doPurchasePostage(amount);
                success = true;
            } catch (final Exception e) {
                log.error(e, e);
                
                final String message; 
                // An error whose message mentions "GetAccountInfo" is treated as a payment details
                // problem and gets an account link. Any other error, including one with a null
                // message, is shown as is.
                if (e.getMessage() == null || ! e.getMessage().contains("GetAccountInfo")) {
                    message = String.format(
                        "The %s request was denied by %s.\n" + "The following message was returned: \n" + "%s", _postage(),
                        moduleName, e.getMessage()); 
                } else {
                    message = String.format("Your request to purchase postage could not be completed. Please update your payment information. <a href=\"%s\">Click here</a>",
                            buyPostageController.getEditAccountLink());
                }
                
                SwtThread.getDisplay().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        MessageConsole.addLineToHeader(moduleName, moduleName + " Postage Error", message);
                    }
                });
            }
            // A separate final copy is needed because the anonymous Runnable can only capture
            // final locals.
            final boolean finalSuccess = success;
            SwtThread.asyncExec(new Runnable() {
                @Override public void run() {
                    // The dialog may have been closed while the purchase ran; touching a disposed
                    // widget would throw.
                    if (view.isDisposed()) {
                        return;
                    }

                    enableButtons(true);

                    if (finalSuccess) {
                        doUpdatePostageBalance();  // then will set the value
                    } else {
                        // After a failed purchase the balance is unknown, so the label shows
                        // "Error." instead of the old value.
                        setShownPostage(null);
                    }
                }
            });
            
            return null;
        }

        @Override
        @NotNull
        public String getWorkTask() {
            return String.format("Purchasing %s...", _postage());
        }
    }

    @Override
    protected void destroyView() {
        // Can be called before the view exists, so view is checked for null. Clearing it
        // afterwards lets pending async updates in setShownPostage see null and skip.
        if (view != null) {
            view.dispose();
        }
        view = null;
        setView(null);
    }

    /** Add the link handler essential for linking to Endicia. */
    protected void addFeedbackLinkHandler() {
        // Link clicks in the feedback label, such as the payment-details link, are handed to
        // LinkHandler.
        view.getFeedbackLabel().addLinkHandler(new Listener() {
            @Override public void handleEvent(final @NotNull Event event) {
               new LinkHandler().handleLink(event.text);
            }
        });
    }

    /** Sync a message with the user about the result of a request to purchase postage.
     * @param status whether it's in progress, suceeded or failed.
     * @param message to give to the User.
     */
    protected void setPurchaseResultFeedback(final @NotNull FeedbackLabel.FeedbackStatus status, final String message) {
        SwtThread.asyncExec(new Runnable() {
            @Override
            public void run() {
                view.getFeedbackLabel().setFeedback(status, message);
            }
        });
    }
}
