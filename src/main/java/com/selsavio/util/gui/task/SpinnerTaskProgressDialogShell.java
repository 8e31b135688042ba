/*
 * Builds a fixed-size 320x80 progress dialog that shows a feedback label in its in-progress state
 * next to a Cancel button, with no progress bar. Only the work label from each update is shown.
 * The cancel callback runs both when Cancel is clicked and when the shell is closed.
 */
package com.selsavio.util.gui.task;

import com.selsavio.util.gui.FeedbackLabel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

public class SpinnerTaskProgressDialogShell extends TaskProgressDialogShell {

    
    private Button cancelButton;
    private FeedbackLabel workingLabel;
    
    

    /**
     * Create the shell.
     */
    public SpinnerTaskProgressDialogShell(Display display, int style) {
        super(display, style);
    }

    public SpinnerTaskProgressDialogShell(Shell parent, int style) {
        super(parent, style);
    }

    /**
     * Create contents of the shell.
     */
    @Override
    protected void createContents() {
        setText("Progress");
        // No pack is called afterwards, so this size stays fixed and long text wraps within the
        // label's 220-pixel width hint.
        setSize(320, 80);
        
        GridLayout gridLayout = new GridLayout(2, false);
        gridLayout.marginHeight = 15;
        gridLayout.marginWidth = 15;
        gridLayout.horizontalSpacing = 10;
        setLayout(gridLayout);
        
        workingLabel = new FeedbackLabel(this, SWT.WRAP);
        GridData gd_workingLabel = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gd_workingLabel.widthHint = 220;
        workingLabel.setLayoutData(gd_workingLabel);
        
        cancelButton = new Button(this, SWT.NONE);
        GridData gd_cancelButton = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
        gd_cancelButton.widthHint = 80;
        cancelButton.setLayoutData(gd_cancelButton);
        // The button stays disabled until setCancelAllowed(true).
        cancelButton.setEnabled(false);
        cancelButton.setText("Cancel");
    }

    
    @Override
    protected void setCancelCallback(@NotNull final Runnable callback) {
        // A single listener serves both the button's Selection event and the shell's Close event,
        // so closing the window runs the same callback as Cancel. A null callback is not checked
        // here and fails only when one of those events fires.
        Listener listener = new Listener() {
            @Override
            public void handleEvent(Event event) {
                callback.run();
            }
        };
        cancelButton.addListener(SWT.Selection, listener);
        addListener(SWT.Close, listener);
    }

    
    @Override
    protected void setCancelAllowed(boolean allowed) {
        cancelButton.setEnabled(allowed);
    }


    @Override
    protected void updateProgress(String workLabel, long totalWork, int percentDone) {
        // totalWork and percentDone are ignored.
        this.workingLabel.setFeedback(FeedbackLabel.FeedbackStatus.IN_PROGRESS, workLabel);
    }
    
}
