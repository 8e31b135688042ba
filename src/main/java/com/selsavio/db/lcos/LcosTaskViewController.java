/*
 * Binds an LcosTaskView to an LcosTaskController. Button clicks start or stop the task and change
 * the running task's pause. A timer posts a refresh to the SWT thread every 500 ms; each refresh
 * shows the task state and enables the buttons that fit it. The timer stops on destroy or when the
 * view is disposed. When hasSpeedControl is true, the view must have been built with
 * HAS_SPEED_CONTROL_BUTTONS, because normalSpeed and fastSpeed are null otherwise.
 */
package com.selsavio.db.lcos;

import com.selsavio.base.SwtThread;

import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;

public class LcosTaskViewController {
    private LcosTaskView view;
    private LcosTaskController taskController;
    private Timer timer;

    public LcosTaskViewController(@NotNull LcosTaskView view, @NotNull LcosTaskController taskController) {
        this.view = view;
        this.taskController = taskController;

        // Disposing the widget cancels the refresh timer through dispose.
        view.addListener(SWT.Dispose, new Listener() {
            @Override
            public void handleEvent(Event e) {
                dispose();
            }
        });

        view.startButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doStartFieldsConversion();
            }
        });

        view.stopButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doStopFieldsConversion();
            }
        });

        if (taskController.hasSpeedControl()) {
            view.normalSpeed.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    doClickNormalSpeed();
                }
            });

            view.fastSpeed.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    doClickFastSpeed();
                }
            });
        }

        // The timer's first refresh comes only after 500 ms, so refresh is also called directly
        // below to fill the view at once.
        doRefreshOnTimer();
        setSpeedButtonsFromModel();

        refresh();
    }

    private void doStartFieldsConversion() {
        taskController.start();
        // start creates the task synchronously, so its default NORMAL_SPEED is already readable
        // here. If a task was already running, the radios show its current speed.
        setSpeedButtonsFromModel();
    }

    private void doStopFieldsConversion() {
        taskController.stop();
    }

    private void setSpeedButtonsFromModel() {
        if (!taskController.hasSpeedControl()) return;

        // With no task, the radios show normal speed.
        long speed = taskController.getTask() != null
            ? taskController.getTask().perFieldPause : LcosTask.NORMAL_SPEED;
        boolean isNormal = speed == LcosTask.NORMAL_SPEED;
        view.normalSpeed.setSelection(isNormal);
        view.fastSpeed.setSelection(!isNormal);
    }

    private void doClickNormalSpeed() {
        taskController.getTask().setNormalSpeed();
    }

    private void doClickFastSpeed() {
        taskController.getTask().setFastSpeed();
    }

    private void updateButtons() {
        boolean fieldsConversionRunning = taskController.isRunning();
        view.startButton.setEnabled(!fieldsConversionRunning);
        view.stopButton.setEnabled(fieldsConversionRunning);

        if (taskController.hasSpeedControl()) {
            // The speed radios are enabled only while a task runs, because their handlers change
            // that running task's pause.
            view.normalSpeed.setEnabled(fieldsConversionRunning);
            view.fastSpeed.setEnabled(fieldsConversionRunning);
        }
    }

    private void updateConversionState() {
        view.convertionStateValue.setText(taskController.getTaskState());
        view.layout(true, true);
    }

    private void refresh() {
        // A refresh posted by the timer can arrive after the view has been disposed.
        if (view == null || view.isDisposed()) {
            return;
        }

        updateConversionState();
        updateButtons();
    }

    private void doRefreshOnTimer() {
        // Replaces any earlier timer so that only one refresh loop exists.
        if (timer != null) {
            timer.cancel();
        }

        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer thread, and SWT widgets may be touched only on the
                // UI thread, so the refresh is posted there.
                SwtThread.asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                    }
                });
            }
        }, 500, 500);
    }

    public void destroy() {
        // Timer.cancel may be called more than once; later calls have no effect. This lets both
        // destroyView and the dispose listener call it.
        timer.cancel();
    }

    private void dispose() {
        destroy();
    }
}
