/*
 * A cancellable task that deletes the given order ids from the table model in about twenty
 * batches, walking backward from the end of the array. While it works, every inspector of the
 * controller has updates held through a push/pop pair. totalWork is the number of ids and workDone
 * grows by one batch per step to report progress. Afterward it queues a reset of the table
 * selection if the controller is still visible. runWithConfirmation asks the user first and only
 * then runs the task in a progress dialog.
 */
package com.selsavio.ui.orders;

import com.selsavio.base.SwtThread;
import com.selsavio.cordage.base.Task;
import com.selsavio.data.BufferedOrderTableModel;
import com.selsavio.util.SUtility;
import com.selsavio.util.gui.SStandardDialog;
import com.selsavio.util.gui.task.TaskProgressDialog;

import org.eclipse.swt.SWT;
import org.jetbrains.annotations.NotNull;

public class OrderDeletedThread extends Task {
    private final BufferedOrderTableModel model;
    @NotNull private final long[]                 ids;
    private final OrdersController ordersController;

    public OrderDeletedThread(OrdersController ordersController, BufferedOrderTableModel model,
                                 @NotNull long[] ids) {
        // Title example: one id gives "Deleting 1 order" and three give "Deleting 3 orders".
        super(String.format("Deleting %d order%s", ids.length, ids.length > 1 ? "s" : ""));
        this.ordersController = ordersController;
        this.model = model;
        this.ids = ids;
        totalWork = ids.length;
    }

    @Override
    public Object call() {
        // Batch size is ceil(n / 20). For 45 ids it is 3, giving 15 batches. For an empty array it
        // is 0, and the loop never runs because 0 < 0 is false.
        final int batchSize = (int) Math.ceil((double) totalWork / 20.0);

        for (final OrderInspector inspector : ordersController.inspectors) {
            // Pushed before the try, and each push is matched by a pop in the finally block, so
            // the inspectors are restored even when a removal throws or the loop is cancelled.
            inspector.pushUpdateOverride();
        }

        try {
            // remove ids in batches, starting from the end of the array
            int start = ids.length - batchSize;
            int end = ids.length - 1;
            workDone = 0L;
            // Each step's range ends just before the previous start, and start is clamped at 0.
            // For 25 ids (batch size 2) the ranges are 23..24, 21..22, down to 1..2, then 0..0,
            // and workDone reaches 26.
            while (workDone < totalWork) {
                if (isCancelling()) {
                    // After a cancel the finally block still pops the inspectors and the selection
                    // reset below is still queued.
                    acknowledgeCancel();
                    break;
                }
                model.removeTrueIds(SUtility.subArray(start, end, ids));
                end = start - 1;
                start = Math.max((end - batchSize) + 1, 0);
                workDone = workDone + batchSize;
            }
            // Clamps the overshoot from the last partial batch, for example 26 back down to 25.
            workDone = workDone > totalWork ? totalWork : workDone;
        } finally {
            for (final OrderInspector inspector : ordersController.inspectors) {
                inspector.popUpdateOverride();
            }
        }

        // SWT widgets may only be touched on the display thread, so the selection reset is queued
        // instead of being run here.
        SwtThread.asyncExec(new Runnable() {
            @Override
            public void run() {
                // Skipped when the controller is not visible.
                if (!ordersController.isVisible()) {
                    return;
                }
                // An empty index array clears the table selection.
                ordersController.toolView.table.setSelection(new int[0]);
            }
        });

        return null;
    }

    public boolean isCancelAllowed() {
        return true;
    }

    @NotNull
    @Override
    public String getWorkTask() {
        return "Deleting orders...";
    }

    /**
     * Runs only when the confirmation dialog returns SWT.YES. Any other answer does nothing.
     */
    public void runWithConfirmation() {
        if (SStandardDialog.displayConfirmDialog(getDeleteConfirmationMessage()) == SWT.YES) {
            TaskProgressDialog.execute(asBackgroundTask(), true);
        }
    }

    private String getDeleteConfirmationMessage() {
        if (ids.length == 1) {
            return "Delete selected order?";
        } else {
            return String.format("Delete %d selected orders?", ids.length);
        }
    }
}
