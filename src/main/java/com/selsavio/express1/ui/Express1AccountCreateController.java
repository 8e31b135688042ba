/*
 * Drives the Express 1 account-creation dialog on top of the Stamps create controller. It builds
 * an Express1AccountCreateView and decides between a Stamps-based and an Endicia-based Express 1
 * account, using the radio buttons or, when those are hidden, the workflow parameters. It then
 * fills the account from the typed credentials. Clicking the promo banner opens a sign-up window
 * whose finish callback runs addNewAccount through the SWT thread helper. The
 * signupWindowController field is shared by these steps; it stays null until the banner has been
 * clicked, and setupNewAccountCredentials takes the username and password from that window when
 * one exists.
 */
package com.selsavio.express1.ui;

import com.selsavio.base.SwtThread;
import com.selsavio.cordage.express1.Express1Account;
import com.selsavio.cordage.express1.Express1EndiciaAccount;
import com.selsavio.cordage.express1.Express1ShipModule;
import com.selsavio.cordage.express1.ws.Environment;
import com.selsavio.cordage.express1optin.Express1OptinSupport;
import com.selsavio.cordage.plugins.ShippingModule;
import com.selsavio.cordage.registration.accounts.AccountType;
import com.selsavio.cordage.stamps.RetrieveMeterNumberTask;
import com.selsavio.cordage.stamps.StampsAccount;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.registration.accounts.AccountCreateView;
import com.selsavio.shipping.ShipHandler;
import com.selsavio.stamps.ui.StampsAccountCreateController;
import com.selsavio.stamps.ui.StampsAccountCreateView;
import com.selsavio.ui.Images;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;

public class Express1AccountCreateController extends StampsAccountCreateController {

	private SignupWindowController signupWindowController;

	public Express1AccountCreateController(AccountType accountType) {
		super(accountType);
	}

	@NotNull
	@Override
	protected StampsAccountCreateView createAccountCreateView(Composite parent) {
        // Credentials only by default; when the workflow already says Stamps or Endicia,
        // HIDE_ACCOUNT_TYPE_CHOICE is added, which hides the service radio buttons in the view.
        int stampsAccountCreateViewStyle = AccountCreateView.SHOW_CREDENTIALS;
        // Only the presence of either key matters here, not its value.
        if(viewWorkflowParams != null && (viewWorkflowParams.containsKey("isStamps") || viewWorkflowParams.containsKey("isEndicia"))) {
            stampsAccountCreateViewStyle = AccountCreateView.SHOW_CREDENTIALS | AccountCreateView.HIDE_ACCOUNT_TYPE_CHOICE;
        }
		return new Express1AccountCreateView(parent, SWT.NONE, stampsAccountCreateViewStyle);
	}

	protected void wireEvents() {
		super.wireEvents();

		getExpress1View().promoBanner.addListener(SWT.MouseUp, new Listener() {
			@Override
			public void handleEvent(Event e) {
				handlePromoLink();
			}
		});
	}

	protected void fillInData() {
		super.fillInData();

		getExpress1View().promoBanner.setImage(Images.imageWithName("/com/selsavio/images/icons/E1Banner2.gif"));

		// Endicia is preselected only when the radio buttons exist, that is, when the account-type
		// choice is not hidden.
		if (getExpress1View().endiciaService != null) {
			getExpress1View().endiciaService.setSelection(true);
		}
	}

	protected String getPromoDescriptionString() {
		return "Don't have an account yet? <A>Click here</A> to create your Express 1 account and start saving today!";
	}

	@Override
	protected RetrieveMeterNumberTask createRetrieveMeterNumberTask() {
		// The meter-number lookup uses a fresh account built from the current form values rather
		// than a stored one.
		return new RetrieveMeterNumberTask(getAccountFromView());
	}

	public StampsAccount getAccountFromView() {
		Express1ShipModule express1 = (Express1ShipModule) accountType.getShippingModule();

		// Example: with the Stamps radio selected this gives an Express1Account; with Endicia
		// selected, or with the buttons hidden and no true isStamps parameter, it gives an
		// Express1EndiciaAccount.
		StampsAccount	stampsAccount = isStamps() ? new Express1Account(express1) : new Express1EndiciaAccount(express1);

		stampsAccount.setUsername(view.getCredentialsView().getUsername().getText());
		stampsAccount.setPassword(view.getCredentialsView().getPassword().getText());
		stampsAccount.setTestEnvironment(isTestEnvironment());

		return stampsAccount;
	}

 protected void handlePromoLink() {
    // Any earlier sign-up browser is closed first, so a second banner click does not leave the
    // previous shell open.
    if(signupWindowController != null) {
      signupWindowController.closeBrowserShell();
    }
      // The first argument is the negation of isStamps, so an Endicia choice passes true, together
      // with the test-environment setting.
      signupWindowController = new SignupWindowController("Express 1 Sign-up", Environment.getEnvironment(!isStamps(), isTestEnvironment()));

	 	signupWindowController.setOnFinishCallback(new Runnable() {
			public void run() {
				// The callback routes addNewAccount through SwtThread.syncExec, so the account is
				// added through the SWT thread helper whatever thread the sign-up window finishes
				// on.
				SwtThread.syncExec(new Runnable() {
					public void run() {
						addNewAccount();
					}
				});
			}
		});

		signupWindowController.open(view.getShell());
	}

	@Override
	protected void finishWithAccount(StampsAccount newAccount) {
        if (signupWindowController != null) {
            // Closing the browser is queued with asyncExec, so the superclass finishWithAccount
            // continues without waiting for the shell to close.
            SwtThread.asyncExec(new Runnable() {
                public void run() {
                    signupWindowController.closeBrowserShell();
                }
            });
        }
		super.finishWithAccount(newAccount);
	}

	@Override
    @NotNull
	protected StampsAccount setupNewAccountCredentials(@NotNull StampsAccount newAccount) {
		newAccount = super.setupNewAccountCredentials(newAccount);
		// Credentials are overridden only for Express1Account instances and only after a sign-up
		// window was opened; otherwise the values set by the superclass stand.
		if (newAccount instanceof Express1Account) {
			final Express1Account express1Account = (Express1Account) newAccount;
        if(signupWindowController != null)
        {
            SwtThread.syncExec(new Runnable() {
                @Override
                public void run() {
                    // The values are read inside syncExec, and setEndicia mirrors the current
                    // service choice.
                    express1Account.setUsername(signupWindowController.getNewUsername());
                    express1Account.setPassword(signupWindowController.getNewPassword());
                    express1Account.setEndicia(!isStamps());
                }
            });
        }
		}
		
		return newAccount;
	}

	@Override
	protected StampsAccount createNewAccountInstance() {
		Express1ShipModule express1 = (Express1ShipModule) accountType.getShippingModule();
        // When workflow parameters are present, the active account of the primary Stamps.com or
        // Endicia module, matched to the current choice, is told to use Express 1 for Priority
        // Mail types. This happens only if that account supports Express 1 opt-in.
        if(viewWorkflowParams != null)
        {
            final ShippingModule shipModule = isStamps() ? ShipHandler.getPrimaryShippingModuleFor(DBString.of("Stamps.com")) : ShipHandler.getPrimaryShippingModuleFor(DBString.of("Endicia"));
            if(shipModule != null && shipModule.getActiveAccount() != null && shipModule.getActiveAccount() instanceof Express1OptinSupport) {
                ((Express1OptinSupport)shipModule.getActiveAccount()).setUseExpress1ForPriorityMailTypes(DBBoolean.TRUE);
            }
        }
		// For Stamps, the module's empty account is cast to Express1Account; otherwise the
		// module's Endicia account is used.
		return isStamps() ? (Express1Account)express1.createEmptyAccount() : express1.createEndiciaAccount();
	}

	private boolean isStamps() {
		if (getExpress1View().stampsService != null) {
			return getExpress1View().stampsService.getSelection();
		}
        else if(viewWorkflowParams != null && viewWorkflowParams.containsKey("isStamps") && (Boolean)viewWorkflowParams.get("isStamps")) {
                return true;
        }
		return false;
	}
	
	private Express1AccountCreateView getExpress1View() {
		return (Express1AccountCreateView) view;
	}
}
