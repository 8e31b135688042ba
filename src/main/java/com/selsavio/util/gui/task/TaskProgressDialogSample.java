/*
 * Demonstrates the progress dialog: it starts a debug SWT environment, opens a plain window, and
 * runs a non-modal dialog for a task that always throws. This shows the failure reaching the
 * exception handler, which prints it.
 */
package com.selsavio.util.gui.task;

import com.selsavio.base.SwtThread;
import com.selsavio.cordage.base.ExceptionHandler;
import com.selsavio.cordage.base.Task;

import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

public class TaskProgressDialogSample {
    
    
    /**
     * Prints the message to standard output instead of rethrowing it.
     */
    @NotNull public ExceptionHandler printExceptionHandler = new ExceptionHandler() {
        
        @Override
        public void handleException(@NotNull Throwable exception) {
            System.out.println("Exception handler works! Exception occurred: " + exception.getMessage());
        }
    };
    
    
    public static class Aaa extends Task {
        
        @Override
        @NotNull
        public Object call() throws Exception {
            System.out.println("Finished");
            // The task always throws, so it never returns a value and always takes the
            // exception-handler path.
            throw new Exception("Error");
        }
    }
    

    public TaskProgressDialogSample() {
        super();
    }
    
    
    
    public void run() {
        SwtThread.launchInDebugEnvironment(new Runnable() {
            
            @Override
            public void run() {
                Aaa task = new Aaa();
                Shell sh = new Shell();
                sh.setText("Window");
                sh.setSize(320, 200);
                sh.open();
                // This overload parents the dialog to the main frame shell, not to sh. It returns
                // at once without waiting for the task.
                TaskProgressDialog.execute(task.asBackgroundTask(), false, printExceptionHandler);
            }
        });
    }
    
    
    public static void main(String[] args) {
        TaskProgressDialogSample app = new TaskProgressDialogSample();
        app.run();
    }

}
