package com.selsavio.shipsurance;

import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.data.OrderBufferProvider;
import com.selsavio.cordage.plugins.IMenuDescriptor;
import com.selsavio.cordage.shipsurance.ShipsuranceModule;
import com.selsavio.data.OrderBuffer;
import com.selsavio.plugins.PluginMenu;
import com.selsavio.plugins.PluginUI;
import com.selsavio.plugins.modules.shipsurance.ws.ValidatePolicyRequest;
import com.selsavio.plugins.modules.shipsurance.ws.ValidatePolicyResponse;
import com.selsavio.shipsurance.ui.AMenu;
import com.selsavio.shipsurance.ui.LoginDialog;
import com.selsavio.shipsurance.ui.SettingsWindowController;
import com.selsavio.ui.messageconsole.MessageConsole;
import com.selsavio.ui.orders.OrderSelectionState;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Plugin UI for the insurance module; every member casts the inherited plugin to
 * ShipsuranceModule, so it must only be built with one, as the constructor's parameter type
 * enforces.
 */
public class ShipsuranceModulePluginUI extends PluginUI {

    private final Logger trace = Logger.getLogger("trace");

    public ShipsuranceModulePluginUI(@NotNull ShipsuranceModule plugin) {
        super(plugin);
    }

    /**
     * Returns true if this plugin has menu items to show in SelsaVio main window
     *
     * @return true if we choose to show menu items
     */
    @Override
    public boolean hasMenuItems() {
        return true;
    }

    /**
     * Builds the required menu for this module
     *
     * @param parent the parent where to construct the menu
     * @return new menu object
     */
    @Override
    public Menu buildMenu(Menu parent, ArrayList<MenuDescriptor> adMenus) {
        return new AMenu((ShipsuranceModule) plugin, parent).getMenu();
    }

    /**
     * Returns an object that is compatible with TrueShips plugin manager
     *
     * @return object of type PluginMenu
     */
    @Override
    public PluginMenu[] getMenuItems() {
        return new PluginMenu[]{
             new PluginMenu(2021, (ShipsuranceModule) plugin)
        };
    }

    /**
     *
     * @return IMenuDescriptor to get user's attention to insurance
     */
    @Override
    @Nullable
    public IMenuDescriptor getBlatantAdMenuItem() {
        // Once the module is configured no advert is offered; callers must handle the null return.
        if (((ShipsuranceModule) plugin).isConfigured()) return null;

        MenuDescriptor desc = new MenuDescriptor();
        desc.menuTitle = "Get Discount Insurance";
        desc.menuAction = new Runnable() {
           public void run() {
               openSettings();
           }
        };
        // The advert entry is attached only to the shipping modules named here; the strings must
        // match those modules' names exactly.
        desc.appliesTo = new String[] {
            "Stamps.com Shipping Module 1",
            "UPS OnLine Shipping Module V1",
            "USPS API Shipping Module V1",
            "FedEx API Shipping Module V1",
            "Express 1 Shipping Module 1",
            "FedEx SmartPost Shipping Module V1",
            "Mail Innovations Shipping Module V1"
        };
        // The cast goes through Object because MenuDescriptor is not statically an
        // IMenuDescriptor; it only succeeds at run time if the descriptor class implements that
        // interface.
        return (IMenuDescriptor) (Object) desc;
    }

    /**
     * Opens the settings dialog with the main window as parent.
     */
    public void openSettings() {
        openSettingsWithParent(MainFrame.getShell());
    }

    /**
     * Creates a settings dialog that allows to configure this module
     * with provided parent shell.
     * @param parent Shell to be used as parent.
     */
    public void openSettingsWithParent(Shell parent) {
        trace.info("opening settings");

        SettingsWindowController controller = new SettingsWindowController(parent, (ShipsuranceModule) plugin);
        controller.setVisible(true);
        // Blocks the caller until the settings window is disposed, so code after this call sees
        // the settings as the user left them.
        SwtThread.blockUntilDisposed(controller.getView());
    }

    /**
     * Carries inputs and the result across the hop to the SWT thread: fields are set before run()
     * and read after syncExec returns.
     */
    public class OpenLoginDialog implements Runnable {

        public boolean previousLoginWasInvalid;
        public boolean userSelectedOk;

        public void run() {
            LoginDialog login = new LoginDialog(MainFrame.getShell(), SWT.NONE);
            login.setModel((ShipsuranceModule) plugin);
            if (previousLoginWasInvalid) login.setLoginValidationWasFailed();
            userSelectedOk = login.open(); // false if user cancels
        }

        public void doInSwtSync() {
            SwtThread.syncExec(this);
        }
    }

    private boolean openLoginDialog(boolean previousLoginWasInvalid) {
        OpenLoginDialog d = new OpenLoginDialog();
        d.previousLoginWasInvalid = previousLoginWasInvalid;
        // syncExec waits for run() to finish, so userSelectedOk is set by the time it is read on
        // the next line.
        d.doInSwtSync();

        return d.userSelectedOk;
    }

    /**
     * Checks to see that there is a valid login entered. If no login
     * has been entered so far, will prompt user for login. If the youser
     * enters a login whose status can't be verified, it is assumed to be
     * invalid. If the user enters an invalid login, they will be prompted
     * to enter another one.
     *
     * @return true once at least one valid login is entered, false with
     *         the first canceled login prompt.
     */
    @Override
    public boolean checkLogin() {
        // Starts as valid and accepted so that a configured module whose policy validates skips
        // the prompt loop entirely.
        boolean loginInvalid = false;
        boolean userSelectedOk = true;

        if (!((ShipsuranceModule) plugin).isConfigured()) {
            userSelectedOk = openLoginDialog(false);
            // Validation runs only if the user saved; a cancel leaves loginInvalid false, so the
            // loop below is skipped and false is returned.
            if (userSelectedOk) loginInvalid = !validateLogin();
        } else {
            // validate current policy
            loginInvalid = !validateLogin();
        }

        // only continue to prompt for login while the user selects ok and the
        // login is invalid...
        while (loginInvalid && userSelectedOk) {
            // Reopens the dialog in its failed state each round; the loop ends on the first valid
            // login or the first cancel.
            userSelectedOk = openLoginDialog(loginInvalid);
            if (userSelectedOk) loginInvalid = !validateLogin();
        }

        return userSelectedOk; // false if the user canceled the process
    }

    /**
     * Returns true only when the server accepts the request and reports the policy valid; a server
     * error or an IOException is logged to the message console and counts as invalid.
     */
    private boolean validateLogin() {
        ValidatePolicyRequest validatePolicyRequest = new ValidatePolicyRequest();
        validatePolicyRequest.setExtPolicyId(((ShipsuranceModule) plugin).getPolicyNo().toString())
                .setPersonEmail(((ShipsuranceModule) plugin).getEmailId().toString())
                .setEnvironment(((ShipsuranceModule) plugin).getEnvironment());
        try {
            ValidatePolicyResponse response = validatePolicyRequest.send();
            if (response.isAccepted()) {
                return response.isValidationOk();
            } else {
                MessageConsole.addLineToHeader("Other Messages",
                        (((ShipsuranceModule) plugin).getShipsuranceInsurance()).getInsuranceType() +
                                " Login Validation Error",
                        "Server responds with error: " + response.getCode());
            }
        } catch (IOException e) {
            MessageConsole.addLineToHeader("Other Messages",
                    (((ShipsuranceModule) plugin).getShipsuranceInsurance()).getInsuranceType() +
                            " Login Validation Error",
                    "Connection error: " + e.getMessage() + ". You should possibly check your internet connection.");
        }
        return false;
    }

    /**
     * All shipped orders in the database should have their shipments updated.
     */
    public void updateAllShippedOrders() {
        // Covers only shipped orders that are not archived; false is passed through unchanged to
        // insureOrders.
        trace.info("update shipped orders activated");
        ((ShipsuranceModule) plugin).getShipsuranceInsurance().insureOrders(
                OrderBufferProvider.getInstance().getOrderBuffer().
                        getOrderIds(OrderBuffer.SEARCH_SET_SHIPPED_UNARCHIVED), false
        );
    }

    /**
     * All selected orders should have their shipments updated.
     */
    @Override
    public void updateSelectedOrders() {
        trace.info("update selected orders activated");
        ((ShipsuranceModule) plugin).getShipsuranceInsurance().
                insureOrders(OrderSelectionState.getInstance().getSelectedOrderPKs(), false);
    }

    /**
     * Selected orders should have their insurance voided.
     */
    @Override
    public void voidSelectedShipments() {
        ((ShipsuranceModule) plugin).getShipsuranceInsurance().
                voidOrders(OrderSelectionState.getInstance().getSelectedOrderPKs());
    }
}
