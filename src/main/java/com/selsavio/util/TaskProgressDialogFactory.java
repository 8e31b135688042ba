/*
 * Supplies a new TaskProgressDialog as the progress handler for each background task by overriding
 * the factory method of CoreTaskProgressHandlerProvider.
 */
package com.selsavio.util;

import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.util.CoreTaskProgressHandler;
import com.selsavio.cordage.util.CoreTaskProgressHandlerProvider;
import com.selsavio.util.gui.task.TaskProgressDialog;

import org.jetbrains.annotations.NotNull;

public class TaskProgressDialogFactory extends CoreTaskProgressHandlerProvider {
    @Override
    public CoreTaskProgressHandler makeTaskProgressHandler(@NotNull BackgroundTask task) {
        return new TaskProgressDialog(task);
    }
}
