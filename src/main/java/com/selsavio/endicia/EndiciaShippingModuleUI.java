/*
 * Provides the Endicia shipping module's user interface hooks: per-order and per-package inspector
 * options, the postage and pass phrase dialogs, SCAN form generation and tracking. Inspector
 * options come from the shipper's inspector manager. Each dialog is opened from a runnable posted
 * to the main display with asyncExec, so the caller never waits on the UI. Dialog controllers are
 * cached in fields and built again whenever the cached one is null or its view is null. The
 * setters let a caller replace a cached controller.
 */
package com.selsavio.endicia;

import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.base.ConsoleErrorMessageExceptionHandler;
import com.selsavio.cordage.base.CoreApplication;
import com.selsavio.cordage.endicia.EndiciaAccount;
import com.selsavio.cordage.endicia.EndiciaShipModule;
import com.selsavio.cordage.endicia.EndiciaShipper;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.plugins.EndiciaShipModuleRules;
import com.selsavio.cordage.plugins.PluginManagerProvider;
import com.selsavio.cordage.plugins.ShippingModule;
import com.selsavio.cordage.plugins.ShippingModuleRules;
import com.selsavio.cordage.util.TaskProgressHandlerFactoryProvider;
import com.selsavio.cordage.util.inspector.OrderInspectorBoxRow;
import com.selsavio.cordage.util.inspector.OrderInspectorRow;
import com.selsavio.plugins.ShippingModuleUI;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

public class EndiciaShippingModuleUI extends ShippingModuleUI {
    /**
     * Source of the inspector managers used for the per-order and per-package option rows.
     */
    @NotNull private EndiciaShipper endiciaShipper;
    /**
     * Account handed to each newly built postage dialog controller.
     */
    @NotNull private EndiciaAccount endiciaAccount;
    /**
     * Cached controllers, built lazily by the private getters below and reused while their view
     * exists.
     */
    private EndiciaPostageController postageDialogController;
    private EndiciaPassPhraseController passPhraseController;
    private EndiciaResetPassPhraseController resetPassPhraseController;

    public EndiciaShippingModuleUI(@NotNull EndiciaShipper endiciaShipper, @NotNull EndiciaAccount endiciaAccount) {
        // A fresh EndiciaShipModuleRules is handed to the superclass; the field returned by
        // getShippingModuleRules is assumed to come from it.
        super(new EndiciaShipModuleRules());
        this.endiciaShipper = endiciaShipper;
        this.endiciaAccount = endiciaAccount;
    }

    @NotNull
    protected ShippingModuleRules getShippingModuleRules() {
        return shippingModuleRules;
    }

    @Override
    public OrderInspectorRow[] getPerOrderOptions(@NotNull Order order) {
        // The same inspector manager rows are returned whatever order is passed in.
        return endiciaShipper.getInspectorManager().getPerOrderOptions();
    }

    /**
     * Generates SCAN Form for "Daily Stamps"
     * @param endiciaShipModule endiciaShipModule
     */

    public void generateScanForm(EndiciaShipModule endiciaShipModule) {
        // Runs the SCAN form task through a progress handler, and errors reach the console under
        // the "ScanForm Generation Error" heading.
        final GenerateEndiciaScanFormTask task = new GenerateEndiciaScanFormTask(endiciaShipModule);
        TaskProgressHandlerFactoryProvider.getInstance().getTaskProgressHandlerFactory()
                .makeTaskProgressHandler(task).executeTask(true,
                new ConsoleErrorMessageExceptionHandler("ScanForm Generation Error")
        );
    }

    @Override
    public OrderInspectorBoxRow[] getPerPackageOptions(@NotNull Order order) {
        return endiciaShipper.getInspectorManager().getPerPackageOptions();
    }

    @Override
    public void showBuyPostageDialog() {
        // The controller is fetched inside the runnable, so building or rebuilding it happens on
        // the display thread.
        MainFrame.getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                getPostageDialogController().setVisible(true);
            }
        });
    }

    public void showChangePassPhraseDialog() {
        MainFrame.getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                getPassPhraseDialogController().setVisible(true);
            }
        });
    }

    public void showResetPassPhraseDialog(@NotNull final String accountNumber,
                                             final boolean isTestEnvironment,
                                             @NotNull final Text password) {
        MainFrame.getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                // The account number and environment are pushed onto the controller on every call,
                // even when a cached controller is reused.
                EndiciaResetPassPhraseController controller = getResetPassPhraseDialogController(accountNumber,
                        isTestEnvironment);
                controller.setVisible(true);
                // A null view means there is no dialog to wait for, so the password field is left
                // as it was.
                Composite view = controller.getView();
                if (view != null) {
                    // Holds until the dialog's view is disposed, so the result below is read only
                    // after the user closes it; the password Text is written on the display thread
                    // because the whole runnable runs there.
                    SwtThread.blockUntilDisposed(view);
                    if (controller.didResetPassPhrase()) {
                        password.setText(controller.getNewPassPhrase());
                    }
                }
            }
        });
    }

    private EndiciaPostageController getPostageDialogController() {
        // A controller whose view is null, such as one whose dialog has gone away, is replaced by
        // a new one bound to the account.
        if (postageDialogController == null || postageDialogController.getView() == null) {
            postageDialogController = new EndiciaPostageController(endiciaAccount);
        }
        return postageDialogController;
    }

    private EndiciaPassPhraseController getPassPhraseDialogController() {
        if (passPhraseController == null || passPhraseController.getView() == null) {
            passPhraseController = new EndiciaPassPhraseController();
        }
        return passPhraseController;
    }

    private EndiciaResetPassPhraseController getResetPassPhraseDialogController(@NotNull final String accountNumber,
                                                                                   boolean isTestEnvironment) {
        // Reused under the same null-view rule as the other dialog getters.
        if (resetPassPhraseController == null || resetPassPhraseController.getView() == null) {
            resetPassPhraseController = new EndiciaResetPassPhraseController();
        }
        resetPassPhraseController.setAccountNumber(accountNumber);
        resetPassPhraseController.setTestEnviroment(isTestEnvironment);
        return resetPassPhraseController;
    }

    public void setPostageDialogController(EndiciaPostageController postageDialogController) {
        this.postageDialogController = postageDialogController;
    }

    public EndiciaPassPhraseController getPassPhraseController() {
        return passPhraseController;
    }

    public void setPassPhraseController(EndiciaPassPhraseController passPhraseController) {
        this.passPhraseController = passPhraseController;
    }

    public EndiciaResetPassPhraseController getResetPassPhraseController() {
        return resetPassPhraseController;
    }

    public void setResetPassPhraseController(EndiciaResetPassPhraseController resetPassPhraseController) {
        this.resetPassPhraseController = resetPassPhraseController;
    }

    @Override
    public void showTrackingWindow(String[] trackingNumbers, Long[] orders) {
        // Tracking goes through another plugin, found by its id string and cast to ShippingModule.
        ShippingModule usps = (ShippingModule)PluginManagerProvider.getInstance().getPluginManager()
                .getPluginInstanceById("USPS API Shipping Module V1");

        // Without that plugin the user sees an error dialog instead, and nothing is tracked.
        if (usps == null) {
            CoreApplication.getInstance().displayErrorMessageDialog("USPS Shipping Module is required to track Endicia orders", true);
        } else {
            usps.getShippingModuleUIProvider().showTrackingWindow(trackingNumbers, orders);
        }
    }
}
