/*
 * Background task that voids the selected orders that have already shipped, once the user
 * confirms. call gathers the shipped ids from the current selection, opens the confirmation dialog
 * through syncExec and waits for it, and only on RESULT_VOID goes on to voidOrders. voidOrders
 * warns at most once when an order uses an unknown shipping module, then hands all ids to a
 * VoidingProcess through call. The voidDialog field is written inside the syncExec runnable and
 * read by call afterwards.
 */
package com.selsavio.voiding;

import com.selsavio.base.SwtThread;
import com.selsavio.cordage.base.Task;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.plugins.ShippingModule;
import com.selsavio.data.OrderBuffer;
import com.selsavio.orders.OrderService;
import com.selsavio.ui.orders.OrderSelectionState;
import com.selsavio.util.gui.SStandardDialog;

import java.util.concurrent.CancellationException;

import org.jetbrains.annotations.NotNull;

public class OrdersVoidTask extends Task<Object> {
    private ConfirmationForVoidDialog voidDialog;

    @Override
    public String getName() {
        return "Void Orders";
    }

    public Object call() throws Exception {
        setWorkTask("Finding selected and shipped orders...");

        // May be empty, and the dialog is still shown in that case.
        final long[] targetIds = getSelectedShippedOrderPKs();

        setWorkTask("Voiding orders...");

        // Begin by opening the dialog, which will require user interaction.
        SwtThread.syncExec(
            new Runnable() {
                public void run() {
                    openVoidDialog(targetIds);
                }
            }
        );

        // syncExec has returned after openVoidDialog ran, so voidDialog is set here.
        if (voidDialog.getResult() == ConfirmationForVoidDialog.RESULT_VOID) {
            voidOrders(targetIds);
        }

        return null;
    }

    private void voidOrders(@NotNull long[] selectedIds) throws Exception {
        // Limits the warning to one dialog per run, so three orders with unknown modules still ask
        // only once.
        boolean asked = false;
        for (long id : selectedIds) {
            Order o = OrderBuffer.getInstance().getOrderByPK(id);
            // Ids with no order in the buffer are skipped by this check but are still passed to
            // VoidingProcess.
            if (o != null) {
                final ShippingModule shipper = OrderService.getShippingModule(o);
                if (shipper.isUnknown() && !asked) {
                    asked = true;
                    // A false answer returns before any order is voided, and a
                    // CancellationException from the dialog propagates out of call.
                    if (!shouldContinueIfShipModuleIsDeactivated()) {
                        return;
                    }
                }
            }
        }
        VoidingProcess voider = new VoidingProcess(selectedIds);
        call(voider);
    }

    private boolean shouldContinueIfShipModuleIsDeactivated() {
        SStandardDialog dialog = new SStandardDialog(
                "Deactivated Shipping Module",
                "One or more of the selected orders may not be correctly voided because the shipping method used is no longer installed. Do you still wish to void the order(s)?",
                SStandardDialog.Icon.WARNING,
                SStandardDialog.Options.YES_NO_CANCEL,
                true
        );
        dialog.open();
        // A return value of 128 gives false, 256 throws CancellationException, and any other value
        // gives true.
        switch (dialog.getReturnValue()) {
            case 128: // No
                return false;
            case 256: // Cancel
                throw new CancellationException();
        }
        return true;
    }

    private void openVoidDialog(long[] targetIds) {
        voidDialog = new ConfirmationForVoidDialog();
        voidDialog.setTarget(targetIds);
        voidDialog.openAndWaitUntilClosed();
    }

    /**
     * Get the ids of the selected orders that have been shipped.  Returns an
     * empty array if no order rows are selected.
     */
    @NotNull
	public long[] getSelectedShippedOrderPKs() {
		long[] orderIds = OrderSelectionState.getInstance().getSelectedOrderPKs();
		// An empty selection returns a new empty array without querying the order buffer.
		if (orderIds.length == 0) {
			return new long[0];
        } else {
            return OrderBuffer.getInstance().filterOrders(orderIds, OrderBuffer.SEARCH_SET_SHIPPED);
		}
	}

	@NotNull
	public long[] getAllShippedOrdersID() {
		// Covers every shipped order in the buffer, regardless of the selection.
		return OrderBuffer.getInstance().getOrderIds(OrderBuffer.SEARCH_SET_SHIPPED);
	}
}
