/*
 * Builds a progress dialog laid out as a two-column grid: a "working" system icon, a wrapping
 * status label, a progress bar and a Cancel button that starts out disabled. The base class
 * constructor calls createContents, so every widget exists before the other methods can run.
 * updateProgress switches the bar between indeterminate and percent mode, then re-lays out the
 * shell so changed status text wraps correctly.
 */
package com.selsavio.util.gui.task;

import com.selsavio.util.gui.SProgressBar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProgressBarTaskProgressDialogShell extends TaskProgressDialogShell {

    
    /**
     * These fields are assigned in createContents, which runs from the base constructor before
     * this class's field initializers. Adding an initializer such as "= null" here would wipe the
     * widgets.
     */
    private SProgressBar progressBar;
    private Button cancelButton;
    private Label workingLabel;
    
    

    /**
     * Create the shell.
     */
    public ProgressBarTaskProgressDialogShell(Display display, int style) {
        super(display, style);
    }

    public ProgressBarTaskProgressDialogShell(Shell parent, int style) {
        super(parent, style);
    }

    /**
     * Create contents of the shell.
     */
    @Override
    protected void createContents() {
        setText("Progress");
        
        GridLayout gridLayout = new GridLayout();
        gridLayout.marginHeight = 15;
        gridLayout.marginWidth = 15;
        // The icon takes the left cell of the first row. The empty labels created below fill the
        // left cell of each later row, so the bar and the button line up under the text.
        gridLayout.numColumns = 2;
        setLayout(gridLayout);
        
        Label label = new Label(this, SWT.NONE);
        label.setImage(getDisplay().getSystemImage(SWT.ICON_WORKING));
        
        workingLabel = new Label(this, SWT.WRAP);
        GridData gd_workingLabel = new GridData(SWT.FILL, SWT.CENTER, true, false);
        // The width hint limits the label's preferred width, so long text wraps at about 250
        // pixels instead of widening the shell.
        gd_workingLabel.widthHint = 250;
        workingLabel.setLayoutData(gd_workingLabel);
        workingLabel.setText("Working...");
        new Label(this, SWT.NONE);
        
        progressBar = new SProgressBar(this, SWT.NONE);
        progressBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        new Label(this, SWT.NONE);
        
        cancelButton = new Button(this, SWT.NONE);
        GridData gd_cancelButton = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
        gd_cancelButton.widthHint = 90;
        cancelButton.setLayoutData(gd_cancelButton);
        cancelButton.setEnabled(false);
        cancelButton.setText("Cancel");
        
        // Sizes the shell to the preferred sizes of its children.
        pack(true);
    }

    
    @Override
    protected void setCancelCallback(@Nullable final Runnable action) {
        // A null action adds no listener, so an enabled Cancel button then does nothing. Each
        // non-null call adds another listener and keeps the earlier ones.
        if (action == null) {
            return;
        }
        cancelButton.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                action.run();
            }
        });
    }

    
    @Override
    protected void setCancelAllowed(boolean allowed) {
        cancelButton.setEnabled(allowed);
    }


    @Override
    protected void updateProgress(@NotNull String workLabel, long totalWork, int percentDone) {
        // A total of -1 means the amount of work is unknown, so the bar animates and percentDone
        // is ignored. With a total of 200 and percentDone 40, the bar shows 40.
        if (totalWork == -1) {
            progressBar.setIndeterminate(true);
        } else {
            progressBar.setIndeterminate(false);
            progressBar.setSelection(percentDone);
        }
        this.workingLabel.setText(workLabel);
        // The new text may wrap to a different number of lines, so the layout is redone. The shell
        // itself is not resized.
        this.workingLabel.getParent().layout();
    }
    
}
