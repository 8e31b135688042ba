/*
 * Demonstration task whose call shows a void-confirmation dialog for one fixed id and returns null
 * once it closes. main launches two such tasks in the debug environment, each wrapped in a
 * progress dialog.
 */
package com.selsavio.base;

import com.selsavio.cordage.base.Task;
import com.selsavio.util.gui.task.TaskProgressDialog;
import com.selsavio.voiding.ConfirmationForVoidDialog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SampleTaskWithDialog extends Task {

  public SampleTaskWithDialog(String name) {
    super(name);
  }

  @Override
  @NotNull
  public String getWorkTask() {
    return "Working...";
  }

  @Override
  @Nullable
  public Object call() throws Exception {
    // syncExec builds the dialog on the SWT thread and keeps call waiting until the dialog closes.
    SwtThread.syncExec(new Runnable() {
      public void run() {
        ConfirmationForVoidDialog voidDialog = new ConfirmationForVoidDialog();
        voidDialog.setTarget(new long[]{123L});
        voidDialog.openAndWaitUntilClosed();
      }
    });
    return null;
  }

  /**
   * Runs two sample tasks with progress dialogs in a debug environment.
   * <p/>
   * @param args unused
   */
  public static void main(String[] args) {
    SwtThread.launchInDebugEnvironment(new Runnable() {
      public void run() {
        TaskProgressDialog.execute(new SampleTaskWithDialog("Sample task 1").asBackgroundTask());
        TaskProgressDialog.execute(new SampleTaskWithDialog("Sample task 2").asBackgroundTask());
      }
    });
  }

}
