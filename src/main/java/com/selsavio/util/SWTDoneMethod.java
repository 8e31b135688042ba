/*
 * Turns a completion callback into SWT UI-thread work: done() hands this object's run() to the
 * default Display, either waiting for it or queuing it.
 */
package com.selsavio.util;

import com.selsavio.cordage.util.DoneMethod;

import org.eclipse.swt.widgets.Display;

public abstract class SWTDoneMethod implements DoneMethod, Runnable {
	private boolean syncThread;

	public SWTDoneMethod(boolean syncThread) {
		this.syncThread = syncThread;
	}

    @Override
    public final void done() {
        // syncExec blocks the caller until run() finishes on the UI thread; asyncExec returns at
        // once.
        if (syncThread)
            Display.getDefault().syncExec(this);
        else
            Display.getDefault().asyncExec(this);
    }

	@Override public abstract void run();
}
