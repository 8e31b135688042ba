/*
 * Builds an update progress dialog with two progress-bar-and-label pairs, one for overall progress
 * and one for the current job, above a single Cancel button. Cancelling, or closing the window
 * while Cancel is enabled, hides the dialog and quits the application. The public setters marshal
 * each change through SwtThread.syncExec, so a worker thread can drive the dialog, and each call
 * blocks until the change is applied.
 */
package com.selsavio.ui;

import com.selsavio.base.Application;
import com.selsavio.base.SwtThread;
import com.selsavio.util.Native;
import com.selsavio.util.gui.SwtIconComponentButtonsDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.jetbrains.annotations.NotNull;

public class UpdaterDialog extends SwtIconComponentButtonsDialog
{
    @NotNull
    private static String instructions = "ReadyShipper is performing an update. Please wait. If you cancel this operation, " +
            "ReadyShipper will quit.";

    /**
     * These widget fields stay null until the superclass invokes the init hooks below, and the
     * setters rely on them being built first.
     */
    private ProgressBar overallBar;
    private Label overallMsg;
    private ProgressBar jobBar;
    private Label jobMsg;
    private Button cancelButton;
    private Composite barGroup;
    
    public UpdaterDialog()
    {
        super("ReadyShipper Updater", "/com/selsavio/images/icons/Harddisk (Download) 60.png", instructions);
    }

    @Override
    protected void initSpecialComposite(Composite specialComposite)
    {
        // The superclass-supplied composite is kept as barGroup so the message setters can re-lay
        // it out after a label's text changes.
        barGroup = specialComposite;
        GridLayout gLayout = new GridLayout(1, false);
        gLayout.verticalSpacing = 0;
        gLayout.marginWidth = 0;
        gLayout.marginHeight = 0;
        barGroup.setLayout(gLayout);
        
        // Bars fill the width and labels sit left-aligned beneath them; zero spacing and margins
        // keep each label tight against its bar.
        overallBar = new ProgressBar(barGroup, SWT.HORIZONTAL);
        GridData gData = new GridData(SWT.FILL, SWT.BOTTOM, true, false);
        gData.verticalIndent = 0;
        overallBar.setLayoutData(gData);
        
        overallMsg = new Label(barGroup, SWT.WRAP);
        overallMsg.setText("Initializing...");
        gData = new GridData(SWT.LEFT, SWT.TOP, true, false);
        gData.verticalIndent = 0;
        overallMsg.setLayoutData(gData);
        
        
        jobBar = new ProgressBar(barGroup, SWT.HORIZONTAL);
        gData = new GridData(SWT.FILL, SWT.BOTTOM, true, false);
        // Only the job bar gets an indent, which separates the job pair from the overall pair.
        gData.verticalIndent = Native.V_SPACING;
        jobBar.setLayoutData(gData);
        
        jobMsg = new Label(barGroup, SWT.WRAP);
        jobMsg.setText("");
        gData = new GridData(SWT.LEFT, SWT.TOP, true, false);
        gData.verticalIndent = 0;
        jobMsg.setLayoutData(gData);
        
    }

    @Override
    protected void initButtons(Composite buttonComp)
    {
        cancelButton = new Button(buttonComp, SWT.PUSH);
        cancelButton.setText("Cancel");
        cancelButton.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                doCancelPressed();
            }
        });
       
        // Closing the window is treated the same as pressing Cancel; while Cancel is disabled the
        // close is refused, and the event type is cleared so no later Close listener disposes the
        // shell.
        getShell().addListener(SWT.Close, new Listener()
        {
            public void handleEvent(Event e)
            {
                if (!cancelButton.isEnabled())
                {
                    e.doit = false;
                    e.type = SWT.None;
                    return;
                }
                doCancelPressed();
            }
        });

    }
    
    private void doCancelPressed()
    {
        // Hidden first, so the dialog disappears before Application.quitNow runs.
        setVisible(false);
        Application.quitNow();
    }
    
    public void setJobMessage(final String msg)
    {
        SwtThread.syncExec(new Runnable()
        {
            public void run()
            {
                jobMsg.setText(msg);
                // A wrapped label may need a different height for new text, so the group is laid
                // out again with caches flushed rather than only repainted.
                barGroup.layout(true);                
            }
        });
    }

    public void setOverallMessage(final String msg)
    {
        SwtThread.syncExec(new Runnable()
        {
            public void run()
            {
                overallMsg.setText(msg);
                barGroup.layout(true);
            }
        });
    }

    public void setJobProgress(final int perc)
    {
        SwtThread.syncExec(new Runnable()
        {
            public void run()
            {
                // perc is applied directly as the bar selection; with the ProgressBar default
                // range of 0 to 100, a value of 50 fills half the bar.
                jobBar.setSelection(perc);
            }
        });
    }
    
    public void setOverallProgress(final int perc)
    {
        SwtThread.syncExec(new Runnable()
        {
            public void run()
            {
                overallBar.setSelection(perc);
            }
        });
    }

    public void setCancelEnabled(final boolean b)
    {
        SwtThread.syncExec(new Runnable()
        {
            public void run()
            {
                // While Cancel is disabled, the Close listener also refuses window closing, so the
                // user cannot leave the dialog by any route.
                cancelButton.setEnabled(b);
            }
        });
    }
}
