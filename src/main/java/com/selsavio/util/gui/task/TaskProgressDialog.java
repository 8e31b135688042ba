package com.selsavio.util.gui.task;

import com.selsavio.base.Application;
import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.controllers.ShellController;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.base.ExceptionHandler;
import com.selsavio.cordage.util.CallbackTarget;
import com.selsavio.cordage.util.CoreTaskProgressHandler;
import com.selsavio.cordage.util.CoreUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows a progress shell for a BackgroundTask, refreshing it from the SWT thread until the task is
 * done. Configuration setters work only before execute().
 */
public class TaskProgressDialog extends ShellController implements CoreTaskProgressHandler {
    public static enum ProgressDialogStyle {
            
        PROGRESS_BAR,
        SPINNER
    }
    
    
    /**
     * The PROGRESS_BAR style dialog
     */
    public static final ProgressDialogStyle PROGRESS_BAR = ProgressDialogStyle.PROGRESS_BAR;
    /**
     * The SPINNER style dialog.
     * For tasks where the duration of the task is unknown.
     */
    public static final ProgressDialogStyle SPINNER = ProgressDialogStyle.SPINNER;
    
    
    /**
     * Refresh poll interval in milliseconds passed to timerExec.
     */
    private static final int REFRESH_DELAY = 50;
    
    /**
     * Static, so it is shared by all dialogs; two tasks starting together overwrite each other's
     * start time used for the threshold check.
     */
    private static long startTime;
    
    private boolean started = false;
    
    @Nullable
    private final BackgroundTask task;
    
    private boolean modal;
    
    private boolean mayUseSheet = true;
    
    private ProgressDialogStyle style = PROGRESS_BAR;
    
    @Nullable
    private TaskProgressDialogShell shell;
    
    private boolean isShutDownTask;
    
    private int threshold;
    
    

    /**
     * TaskProgressDialog constructor.
     * 
     * @param task The task for which the dialog is to be shown
     */
    public TaskProgressDialog(@Nullable BackgroundTask task) {
        // The null check runs after super(), so the controller name uses a placeholder when task
        // is null before the exception is thrown.
        super("com.selsavio.util.gui.task.TaskProgressDialog_" + (task != null ? task.getName() : "null_task"));
        if (task == null) {
            throw new IllegalArgumentException("Task can\'t be null!");
        }
        this.task = task;
    }
    
    
    @Override
    protected void destroyView() {
        if (shell != null) {
            shell.dispose();
            shell = null;
        }
        
        setView(null);
    }
    
    
    @Override
    protected void initView() {
        // On macOS, a modal dialog may become a sheet, which replaces the close/title flags
        // instead of adding to them.
        int flags = SWT.CLOSE | SWT.TITLE;
        
        if (modal && mayUseSheet && CoreUtil.isMac()) {
            flags = SWT.SHEET;
        }
        
        if (modal) {
            flags |= SWT.APPLICATION_MODAL;
        } else {
            flags |= SWT.MIN;
        }
        
        // A disposed parent cannot own a new shell, so the dialog falls back to a top-level shell
        // on the display.
        if (getParent() == null || getParent().isDisposed()) {
            shell = createWithDisplay(flags);
        } else {
            shell = createWithParentShell(getParent(), flags);
        }
        shell.setCancelCallback(new Runnable() {
            
            @Override
            public void run() {
                doCancel();
            }
        });
        
        setView(shell);
        
        resetViewBounds();
        setDefaultViewBounds();
    }
    
    
    /**
     * If the task takes a shorter time than the threshold time,
     * the dialog will not get shown.
     * 
     * @param aThreshold The threshold time in milliseconds
     * @return self
     */
    @NotNull
    public TaskProgressDialog setThreshold(int aThreshold) {
        // Setting the same value is allowed even after start; only a real change throws.
        if (threshold == aThreshold) {
            return this;
        }
        if (started) {
            throw new IllegalStateException("Can\'t alter task progress dialog after start");
        }
        
        this.threshold = aThreshold;
        return this;
    }
    
    
    @Override
    public void setVisible(boolean visibility) {
        super.setVisible(visibility);
        if (visibility) {
            // Showing the dialog restarts the polling loop, which stops once the shell becomes
            // visible.
            refresh();
        }
    }
    
    
    @NotNull
    private TaskProgressDialogShell createWithParentShell(Shell parentShell, int flags) {
        if (style == SPINNER) {
            return new SpinnerTaskProgressDialogShell(parentShell, flags);
        } else {
            return new ProgressBarTaskProgressDialogShell(parentShell, flags);
        }
    }
    
    
    @Nullable
    private TaskProgressDialogShell createWithDisplay(int flags) {
        if (style == SPINNER) {
            return new SpinnerTaskProgressDialogShell(SwtThread.getDisplay(), flags);
        } else {
            return new ProgressBarTaskProgressDialogShell(SwtThread.getDisplay(), flags);
        }
    }
    
    
    private void refresh() {
        // Closes as soon as the task is done, before checking the shell, so a finished task never
        // leaves the dialog open.
        if (task.isDone()) {
            close();
            return;
        }
        
        if (shell == null || shell.isDisposed()) {
            return;
        }
        
        shell.setCancelAllowed(task.isCancelAllowed());
        shell.setText(task.getName());
        shell.updateProgress(task.getCurrentWorkTask(), task.getTotalWork(), task.getPercentDone());
        
        long duration = System.currentTimeMillis() - startTime;
        // Stays hidden until threshold ms have passed; for example with threshold 500 the shell
        // appears on the first poll at or after 500 ms. Making it visible ends this timer chain
        // and setVisible starts a new one.
        if (!shell.isVisible() && duration >= threshold) {
            setVisible(true);
        } else {
            shell.getDisplay().timerExec(REFRESH_DELAY, new Runnable() {
                
                @Override
                public void run() {
                    refresh();
                }
            });
        }
    }
    
    
    private void doCancel() {
        // Ignores cancel requests that arrive after the shell is gone.
        if (shell == null || shell.isDisposed()) {
            return;
        }
        
        if (task.isCancelAllowed()) {
            task.cancel();
        }
    }
    
    
    @Override
    @CallbackTarget
    public void handleShutdown() {
        // A shutdown dialog does not close on shutdown, so it can keep the application open until
        // its task finishes.
        if (!isShutDownTask) {
            super.handleShutdown();
        }
    }
    
    
    /**
     * Set if the task progress dialog displays itself modal.
     * 
     * This can only be set before the dialog has started.
     * 
     * @param aFlag  Whether the task progress dialog displays itself modal
     * @return self
     */
    @NotNull
    public TaskProgressDialog setModal(boolean aFlag) {
        if (modal == aFlag) {
            return this;
        }
        if (started) {
            throw new IllegalStateException("Can\'t alter task progress dialog after start");
        }
        
        modal = aFlag;
        return this;
    }
    
    
    /**
     * <b>Usage: </b>
     * In the case when the {@link TaskProgressDialog} 
     * is modal we can use sheets on the mac platforms.
     * 
     * <b>Note: </b>
     * This property must be set before the dialog is started.
     * 
     * @return self
     */
    @NotNull
    public TaskProgressDialog setMayUseSheet(boolean aFlag) {
        if (mayUseSheet == aFlag) {
            return this;
        }
        if (started) {
            throw new IllegalStateException("Can\'t alter task progress dialog after start");
        }
        
        mayUseSheet = aFlag;
        return this;
    }
    
    
    @NotNull
    public TaskProgressDialog setStyle(ProgressDialogStyle aStyle) {
        if (style == aStyle) {
            return this;
        }
        if (started) {
            throw new IllegalStateException("Can\'t alter task progress dialog after start");
        }
        
        style = aStyle;
        return this;
    }
    
    
    /**
     * Sets the parent shell.
     * 
     * Note: If the parent shell has become disposed, by the
     * time the task progress dialog is started, the dialog is
     * created without a parent shell.
     * 
     * @see ShellController#setParent(Shell)
     * 
     * @param aParent The parent shell
     * @return self
     */
    @Override
    @NotNull
    public TaskProgressDialog setParent(Shell aParent) {
        if (getParent() == aParent) {
            return this;
        }
        if (started) {
            throw new IllegalStateException("Can\'t alter task progress dialog after start");
        }
        
        return (TaskProgressDialog) super.setParent(aParent);
    }
    
    
    /**
     * <b>Note: </b>
     * This property must be set before the dialog is started.
     * 
     * @return self
     */
    @NotNull
    public TaskProgressDialog setShutdownDialog(boolean aFlag) {
        if (isShutDownTask == aFlag) {
            return this;
        }
        if (started) {
            throw new IllegalStateException("Can\'t alter task progress dialog after start");
        }
        
        isShutDownTask = aFlag;
        return this;
    }
    
    
    /**
     * Execute the task and display the dialog.
     * 
     * This method returns immediately and doesn't block the calling thread.
     * 
     * To wait until the task is finished and the dialog is closed, call 
     * {@link TaskProgressDialog#waitToFinish()} on the returned instance.
     * 
     * @return self
     */
    @NotNull
    public TaskProgressDialog execute() {
        if (started) {
            throw new IllegalStateException("Can only execute task progress dialog once");
        }
        // Set first so every setter rejects changes from here on.
        started = true;
        
        
        // The task's own finish callback is wrapped so it still runs after the dialog schedules
        // its close.
        final Runnable finishCallback = this.task.getOnFinishCallback();
        Runnable dialogCallback = new Runnable() {
            
            @Override
            public void run() {
                // Without a UI there is no shell to close; the original callback still runs.
                if (!Application.isHeadless()) {
                    SwtThread.asyncExec(new Runnable() {
                        
                        @Override
                        public void run() {
                            close();
                        }
                    });
                }
                if (finishCallback != null) {
                    finishCallback.run();
                }
            }
        };
        
        this.task.setOnFinishCallback(dialogCallback);
        
        this.task.setOnBeforeStartedCallback(new Runnable() {
            
            @Override
            public void run() {
                // Recorded just before the task starts, so the threshold counts from the real
                // start.
                startTime = System.currentTimeMillis();
                
                if (!Application.isHeadless()) {
                    // syncExec builds the shell on the SWT thread before the task continues, so
                    // refresh has a view to update.
                    SwtThread.syncExec(new Runnable() {
                        
                        @Override
                        public void run() {
                            _initView();
                            refresh();
                        }
                    });
                }
            }
        });
        
        this.task.start();
        
        return this;
    }
    
    /**
     * Waits to finish.
     * 
     * <b>Usage: </b>
     * Blocks the calling thread until the task completes and the dialog closes.
     * <b>Blocking: </b>
     * Yes
     * 
     * @return self
     */
    @NotNull
    public TaskProgressDialog waitToFinish() {
        // Blocks until the task completes.
        SwtThread.waitForTask(task);
        return this;
    }
    
    
    /**
     * Non-blocking execution.
     */
    public static void execute(BackgroundTask task) {
        // Modal and parented to the main frame shell.
        new TaskProgressDialog(task).setModal(true).setParent(MainFrame.getShell()).execute();
    }
    
    
    /**
     * Non-blocking execution.
     */
    public static void execute(BackgroundTask task, boolean modal) {
        new TaskProgressDialog(task).setModal(modal).setParent(MainFrame.getShell()).execute();
    }
    
    
    /**
     * Non-blocking execution.
     */
    public static void execute(@NotNull BackgroundTask task, boolean modal, ExceptionHandler handler) {
        new TaskProgressDialog(task.setExceptionHandler(handler))
        .setModal(modal)
        .setParent(MainFrame.getShell())
        .execute();
    }
    
    /**
     * This method can be executed in NoUIMode.
     * It waits for the task until it is done.
     * 
     * 
     * @param task The task
     * @param modal Make the progress dialog modal
     * @param handler {@link ExceptionHandler}
     * @param isShutdownTask Shall this dialog prevent the system from closing
     * @param parentShell The parent Shell. The dialog will be centered to the parentShell
     * @param shellStyle SPINNER or PROGRESS_BAR
     */
    public static void executeAndWait(
            @NotNull BackgroundTask task, 
            boolean modal,
            ExceptionHandler handler,
            boolean isShutdownTask,
            Shell parentShell,
            ProgressDialogStyle shellStyle) {
        new TaskProgressDialog(task.setExceptionHandler(handler))
        .setModal(modal)
        .setShutdownDialog(isShutdownTask)
        .setParent(parentShell)
        .setStyle(shellStyle)
        .execute()
        .waitToFinish();
    }
    
    
    public static void executeAndWait(
            @NotNull BackgroundTask task,
            boolean modal,
            ExceptionHandler handler,
            boolean isShutdownTask) {
        executeAndWait(task, modal, handler, isShutdownTask, MainFrame.getShell(), PROGRESS_BAR);
    }
    
    public static void executeAndWait(
            @NotNull BackgroundTask task,
            boolean modal,
            ExceptionHandler handler) {
        executeAndWait(task, modal, handler, false);
    }
    
    
    public static void executeAndWait(
            @NotNull BackgroundTask task,
            boolean modal,
            ExceptionHandler handler,
            Shell parent) {
        executeAndWait(task, modal, handler, false, parent, PROGRESS_BAR);
    }


    @Override
    public void executeTask(boolean modal, ExceptionHandler handler) {
        execute(task, modal, handler);
    }
    
    
    public void executeTask() {
        execute(task);
    }
    
}
