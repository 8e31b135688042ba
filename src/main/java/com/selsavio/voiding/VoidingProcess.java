/*
 * Task that voids a list of orders one at a time and reports progress against the number of ids.
 * Each order is locked, checked for cancellation and passed to voidOrder. voidOrder asks about
 * unshipped orders and opens ResetVoidDialog when the module's active account is not configured;
 * otherwise it calls doVoidOrder. doVoidOrder posts a will-void notification, runs the module's
 * own void unless the module is unknown, and then calls ShipHandler.voidOrder.
 */
package com.selsavio.voiding;

import com.selsavio.base.SwtThread;
import com.selsavio.cordage.base.Task;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.plugins.ShippingModule;
import com.selsavio.cordage.voiding.VoidException;
import com.selsavio.data.OrderBuffer;
import com.selsavio.orders.OrderService;
import com.selsavio.shipping.ShipHandler;
import com.selsavio.ui.messageconsole.MessageConsole;
import com.selsavio.util.gui.SStandardDialog;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class VoidingProcess extends Task<Object> {
    private final Logger log = Logger.getLogger(VoidingProcess.class);
    @NotNull
    private final long[] target;
    private ResetVoidDialog resetVoidDialog;

    public VoidingProcess(@NotNull long[] targetIds) {
        super("Void Order(s)");
        this.target = targetIds;
        // Progress counts ids, not found orders: workDone rises once per id in the finally block,
        // including ids that have no order.
        this.totalWork = targetIds.length;
        this.workDone = 0;
    }

    public Object call() throws Exception {
        for (long id : target) {
            // The lock is taken before the try, so the finally releases it even when the loop
            // breaks for cancellation or voidOrder throws.
            Order o = OrderBuffer.getInstance().getAndLockOrderByPk(id);
            try {
                if (isCancelling()) {
                    acknowledgeCancel();
                    break;
                }
                if (o != null) voidOrder(o);
            } finally {
                OrderBuffer.getInstance().releaseOrderLock(o);
                workDone++;
            }
        }
        return null;
    }

    public boolean shouldContinueIfOrderIsUnshipped(Order o) {
        SStandardDialog dialog = new SStandardDialog(
                ShipHandler.getShippingModuleForOrder(o).getShipName() + " Void",
                o + " doesn't appear to have been shipped at all. Do you still want to try to void it?",
                SStandardDialog.Icon.QUESTION,
                SStandardDialog.Options.YES_NO_CANCEL,
                true
        );
        dialog.open();
        // A return value of 128 gives false, and 256 also calls cancel(), which the isCancelling
        // check in voidOrder then sees; any other value gives true.
        switch (dialog.getReturnValue()) {
            case 128: // No
                return false;
            case 256: // Cancel
                cancel();
                return false;
        }
        return true;
    }

    public void voidOrder(@NotNull final Order o) {
        setWorkTask("Voiding " + o + "...");

        // Shipped orders skip the question.
        if (!o.hasShipped() && !shouldContinueIfOrderIsUnshipped(o)) return;
        if (isCancelling()) {
            acknowledgeCancel();
            return;
        }

        ShippingModule sm = ShipHandler.getShippingModuleForOrder(o);
        // With no configured account the carrier is not contacted, and the user can only reset the
        // order.
        if (!sm.getActiveAccount().isConfigured()) {
            showResetVoidDialog(o, sm);
            return;
        }

        try {
            doVoidOrder(o);
        } catch (VoidException e) {
            MessageConsole.addLineToHeader("Shipping Warnings", sm.getShipName() + " Void Error", o + " cannot be voided: " + e.getMessage());
        }
    }

    private void showResetVoidDialog(final Order o, final ShippingModule sm) {
        SwtThread.syncExec(
            new Runnable() {
                public void run() {
                    openResetVoidDialog(o, sm);
                }
            }
        );

        // syncExec has returned, so the dialog exists; resetting calls ShipHandler.voidOrder
        // without the notification or module void that doVoidOrder performs.
        if (resetVoidDialog.getResult() == ResetVoidDialog.RESULT_RESET_VOID) {
            ShipHandler.voidOrder(o);
        }
    }

    private void openResetVoidDialog(Order o, ShippingModule sm) {
        resetVoidDialog = new ResetVoidDialog(o, sm);
        resetVoidDialog.openAndWaitUntilClosed();
    }

    /**
     * voids an order but *doesn't* worry about the order being locked,
     * nor does it show the objects being void'd as the task's work - use voidOrder()
     * instead if working on order(s) direct from the ui
     */
    public static void doVoidOrder(@NotNull final Order order) throws VoidException {
        final ShippingModule sm = OrderService.getShippingModule(order);
        // The notification is posted before the module void, so it goes out even when voidImpl
        // then throws.
        NotificationCenter.defaultCenter().postNotification("OrderWillVoidNotification", order.getTrueIdLong());

        // An unknown module skips the carrier call, but the order still reaches
        // ShipHandler.voidOrder; a VoidException from voidImpl skips that step.
        if (!sm.isUnknown()) {
            sm.voidImpl(order);
        }

        ShipHandler.voidOrder(order);
    }

    @Override
    public boolean isCancelAllowed() {
        return true;
    }
}
