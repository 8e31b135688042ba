/*
 * Applies one value to every row of an inspector source as a cancellable background task. batchSet
 * does nothing when there are no rows. Otherwise it converts the value once, builds the task, and
 * runs it under a modal progress dialog when there are several rows or starts it directly for one
 * row. call walks the rows in order inside an OrderBuffer batch. For each row it runs the before
 * hook, sets the value, then runs the after hook.
 */
package com.selsavio.util.inspector;

import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.util.inspector.InspectorRowProvider;
import com.selsavio.cordage.util.inspector.InspectorRowProviderWrapper;
import com.selsavio.cordage.util.inspector.OrderInspectorRow;
import com.selsavio.data.OrderBuffer;
import com.selsavio.ui.orders.InspectorRowEditing;
import com.selsavio.util.gui.task.TaskProgressDialog;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This is a batch edit task using background thread for processing.
 */
public class BatchEditTask extends BackgroundTask<Long> {

    /**
     * Hook run on each row just before its value is set.
     */
    private final InspectorRowProviderRunnable beforeSetValue;

    /**
     * Hook run on each row after its value is set, including when setting it throws.
     */
    private final InspectorRowProviderRunnable afterSetValue;

    /**
     * Rows are read from this once, at the start of call, through getActual.
     */
    private final InspectorRowProviderWrapper source;

    /**
     * Already converted by batchSet; the constructor stores it without converting it again.
     */
    private final Object value;

    @NotNull
    private final Shell parentControl;

    @Nullable
    private final Control editorControl;

    /**
     * Starts a batch edit task setting the value on every row of the source.
     * A progress dialog is shown when more than one row is edited.
     */
    @Nullable
    public static BatchEditTask batchSet(@NotNull Shell parent,
        @Nullable Control editorControl,
        @NotNull InspectorRowProviderRunnable before,
        @NotNull InspectorRowProviderRunnable after,
        @NotNull InspectorRowProviderWrapper source,
        @Nullable Object value) {

        // With no rows there is nothing to edit, so no task is made and callers must handle a null
        // result.
        if (source.getActual().size() == 0) {
            return null;
        }

        // Doing the value conversion for the source prior to batch edit.
        value = InspectorRowEditing.transformValueForSource(source, value);

        // The task is returned in both branches, so the caller keeps a handle whether or not a
        // dialog was shown.
        BatchEditTask task = new BatchEditTask(parent, editorControl, before, after, source, value);
        // Only multi-row edits get the modal progress dialog. A single row runs through start
        // without any dialog.
        if (source.getActual().size() > 1) {
            new TaskProgressDialog(task)
                .setModal(true)
                .setParent(parent)
                .setThreshold(100)
                .execute();
        } else {
            task.start();
        }
        return task;
    }

    public BatchEditTask(@NotNull Shell parentControl,
        @Nullable Control editorControl,
        @NotNull InspectorRowProviderRunnable beforeSetValue,
        @NotNull InspectorRowProviderRunnable afterSetValue,
        @NotNull InspectorRowProviderWrapper source,
        @Nullable Object value) {

        super("Batch Edit");
        this.parentControl = parentControl;
        this.editorControl = editorControl;
        this.beforeSetValue = beforeSetValue;
        this.afterSetValue = afterSetValue;
        this.source = source;
        this.value = value;
    }

    @Override
    public Long call() throws Exception {
        // The batch is opened before any row is touched, and the finally below always closes it.
        // That happens on normal end, on cancel and when a row throws.
        OrderBuffer.getInstance().beginBatch();
        try {
            ArrayList<InspectorRowProvider> providers = source.getActual();
            // These are the inherited progress counters, reset here so the dialog sees done/total
            // rows.
            workDone = 0;
            totalWork = providers.size();

            while (workDone < totalWork) {
                // Cancellation is checked only between rows, so a row in progress always finishes.
                // For example, with 3 rows cancelled during the second, the result is 2.
                if (isCancelling()) {
                    acknowledgeCancel();
                    return workDone;
                }

                // The int cast is needed because the counter is also the list index.
                InspectorRowProvider provider = providers.get((int) workDone);
                if (provider instanceof OrderInspectorRow) {
                    // Only order rows get a progress label; other providers keep the previous
                    // label.
                    setWorkTask("Updating " + ((OrderInspectorRow) provider).getOrder() + "...");
                }

                if (beforeSetValue != null) {
                    beforeSetValue.run(provider);
                }

                // The after hook sits in finally so it pairs with the before hook even on failure.
                // The exception still propagates, the counter is not incremented and the batch is
                // closed.
                try {
                    InspectorRowEditing.setValueForSource(parentControl, editorControl,
                        provider, value);
                } finally {
                    if (afterSetValue != null) {
                        afterSetValue.run(provider);
                    }
                }

                workDone++;
            }
            return workDone;
        } finally {
            OrderBuffer.getInstance().endBatch();
        }
    }

    @Override
    public boolean isCancelAllowed() {
        // Allows cancellation requests, which call polls before each row.
        return true;
    }

}
