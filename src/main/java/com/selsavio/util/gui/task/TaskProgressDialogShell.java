package com.selsavio.util.gui.task;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * No need to build on top of this class.
 * 
 * Instead use the {@link TaskProgressDialog}
 * 
 * <b>Description:</b>
 * The TaskProgressDialogShell is a base class
 * for {@link TaskProgressDialog} shells.
 */
public abstract class TaskProgressDialogShell extends Shell {

    
    /**
     * createContents runs inside the constructor, before subclass field initializers and
     * constructor bodies, so subclasses must not rely on those there.
     */
    public TaskProgressDialogShell(Display display, int style) {
        super(display, style);
        
        createContents();
    }
    
    
    public TaskProgressDialogShell(Shell parentShell, int style) {
        super(parentShell, style);
        
        createContents();
    }
    
    
    @Override
    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }
    
    
    /**
     * Method responsible for creating all shell content.
     */
    protected abstract void createContents();
    
    
    /**
     * Called once by TaskProgressDialog with a runnable that asks the task to cancel.
     */
    protected abstract void setCancelCallback(Runnable actions);


    protected abstract void setCancelAllowed(boolean b);
    
    
    protected abstract void updateProgress(String currentWorkTask, long totalWork, int percentDone);
    
}
