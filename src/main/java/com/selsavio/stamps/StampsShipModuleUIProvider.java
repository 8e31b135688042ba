/*
 * Supplies the Stamps module's UI pieces: per-order and per-package inspector rows, the logo, SCAN
 * form generation as a background task, the buy-postage dialog and a tracking window. It keeps the
 * module given at construction and one postage dialog controller. That controller is created
 * lazily and rebuilt when its view is null. Buying postage is only offered once the Stamps account
 * has both a username and a password.
 */
package com.selsavio.stamps;

import com.selsavio.base.MainFrame;
import com.selsavio.cordage.base.ApplicationProvider;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.base.ConsoleErrorMessageExceptionHandler;
import com.selsavio.cordage.data.OrderInspectorRowFromFieldDescription;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.plugins.ShippingModule;
import com.selsavio.cordage.stamps.StampsOrder;
import com.selsavio.cordage.stamps.StampsShipModule;
import com.selsavio.cordage.stamps.StampsShipModuleRules;
import com.selsavio.cordage.stamps.StampsTrackingInformationProvider;
import com.selsavio.cordage.util.TaskProgressHandlerFactoryProvider;
import com.selsavio.cordage.util.inspector.OrderInspectorBoxRow;
import com.selsavio.cordage.util.inspector.OrderInspectorRow;
import com.selsavio.data.inspector.OrderInspectorBoxRowCustomBooleanField;
import com.selsavio.orders.OrderAddress;
import com.selsavio.orders.OrderFieldDescriptions;
import com.selsavio.plugins.ShippingModuleUI;
import com.selsavio.stamps.ui.StampsPostageController;
import com.selsavio.tracking.TrackingDialog;
import com.selsavio.ui.Images;

import org.eclipse.swt.graphics.Image;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * UI related functionality of stamps
 */
public class StampsShipModuleUIProvider extends ShippingModuleUI {
    protected @NotNull StampsShipModule shipModule;
    private @Nullable StampsPostageController postageDialogController;

    public StampsShipModuleUIProvider(@NotNull ShippingModule shipModule) {
        super(new StampsShipModuleRules());
        // A module that is not a StampsShipModule fails here with a ClassCastException.
        this.shipModule = (StampsShipModule) (Object) shipModule;
    }

    @Override
    public @NotNull OrderInspectorRow[] getPerOrderOptions(@NotNull Order order) {
        // Four rows: bypass validation, hidden postage, content type, and the APO/FPO form type.
        // The last is editable only when the order's shipping address is APO/FPO.
        return new OrderInspectorRow[] { new ConfigPerOrderRows.OrderInspectorRowBypassValidation(),
                OrderInspectorRow.orderRow(OrderFieldDescriptions.hiddenPostageFieldDescription),
                OrderInspectorRow.orderRow(StampsOrder.getContentTypeFieldDescription()),
                new OrderInspectorRowFromFieldDescription(StampsOrder.getEffectiveApoFpoFormTypeFieldDescription()) {
                    // Returns false instead of failing when there is no order or no shipping
                    // address.
                    public boolean isEditableSpecific() {
                        final Order order = getOrder();
                        if (order == null)
                            return false;
                        OrderAddress address = order.getShippingAddress();
                        if (address == null)
                            return false;
                        return address.isAPOFPO();
                    }
                }
        };
    }

    @Override
    public @NotNull OrderInspectorBoxRow[] getPerPackageOptions(@NotNull Order order) {
        // The delivery confirmation and package type rows share this module. The weekend row is a
        // plain boolean field stored under STAMPS_NO_WEEKEND_DELIVERY.
        return new OrderInspectorBoxRow[] { new ConfigPerPackageRows.OrderInspectorBoxRowDeliveryConfirmationStamps(shipModule),
                new OrderInspectorBoxRowCustomBooleanField("STAMPS_NO_WEEKEND_DELIVERY", "No Weekend Delivery"),
                new ConfigPerPackageRows.OrderInspectorBoxRowPackageTypeStamps(shipModule) };
    }

    public @Nullable Image getLogoImage() {
        return Images.imageWithName("/com/selsavio/images/icons/PoweredByStamps.png");
    }

    /**
     * Runs GenerateScanFormTask as a background task. Errors it throws are shown in the console
     * under a ScanForm Generation Error heading.
     */
    public void generateScanForm() {
        final GenerateScanFormTask t = new GenerateScanFormTask(shipModule);

        final BackgroundTask bt = t.asBackgroundTask();

        TaskProgressHandlerFactoryProvider.getInstance().getTaskProgressHandlerFactory().makeTaskProgressHandler(bt)
                .executeTask(true, new ConsoleErrorMessageExceptionHandler("ScanForm Generation Error"));
    }

    @Override
    public void openBuyPostageDialog() {
        // test whether we have our stamps account secrets in order to proceed.
        // The user may need to enter them.
        final String username = shipModule.getStampsAccount().getUsername();
        final String password = shipModule.getStampsAccount().getPassword();
        // Only null counts as a missing credential here; otherwise an error dialog asks the user
        // to enter account information.
        if (username != null && password != null) {
            // show dialog
            getPostageDialogController().setVisible(true);
        } else
            ApplicationProvider.getInstance().getApplication()
                    .displayErrorDialog("You must enter your account information before you can buy postage.", false);
    }

    @Nullable
    private StampsPostageController getPostageDialogController() {
        // A controller with no view is replaced, so the dialog is rebuilt on the next open.
        if (postageDialogController == null || postageDialogController.getView() == null)
            postageDialogController = createPostageDialogController();
        return postageDialogController;
    }

    /**
     * Can be overridden for return custom dialogs.
     */
    protected @Nullable StampsPostageController createPostageDialogController() {
        // Each call makes a new controller bound to the module's current Stamps account.
        return new StampsPostageController(shipModule.getStampsAccount(), shipModule);
    }

    @Override
    public void showTrackingWindow(final String[] trackingNumbers, final Long[] orders) {
        // syncExec runs the dialog on the SWT display thread and blocks the caller until run
        // returns, so this method can be called from a background thread.
        MainFrame.getDisplay().syncExec(new Runnable() {

            @Override
            public void run() {
                // The notice text comes from the module's own tracking provider, while lookups use
                // a new StampsTrackingInformationProvider for this module.
                final TrackingDialog d = new TrackingDialog(MainFrame.getShell(),
                        "NOTICE: " + shipModule.getTrackingInformationProvider().getNotice(),
                        getLogoImage(), trackingNumbers, orders,
                        new StampsTrackingInformationProvider(shipModule));
                d.open();
            }
        });
    }
}
