/*
 * Wraps a ContentProposalAdapter around a control and adds Tab handling that moves focus to a
 * given next control. It then forwards listener, acceptance-style and enabled settings to that
 * adapter.
 */
package com.selsavio.ui.createorder;

import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.IContentProposalListener;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.jface.fieldassist.IControlContentAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;

public class ContentProposalAdapterWrapper {
    ContentProposalAdapter adapter;
    
    public ContentProposalAdapterWrapper (@NotNull Control control, final Control nextControl, IControlContentAdapter controlContentAdapter, IContentProposalProvider proposalProvider, KeyStroke keyStroke, char [] autoActivationCharacters) {
        // Tab moves the focus on to the next control
        Listener listener = new Listener () {
            public void handleEvent (Event e) {
                // Only plain Tab is handled, and Shift+Tab passes through untouched. After focus
                // moves, the event type is rewritten to Traverse, and nextControl must be non-null
                // whenever Tab is pressed.
                if (e.keyCode == SWT.TAB && (e.stateMask & SWT.SHIFT) == 0) {
                    nextControl.forceFocus ();
                    e.type = SWT.Traverse;
                }
            }
        };
        // Both KeyDown and Traverse are watched. These listeners are registered before the adapter
        // is built, so they come ahead of any listeners the adapter attaches to the same control.
        control.addListener (SWT.KeyDown, listener);
        control.addListener (SWT.Traverse, listener);
        adapter = new  ContentProposalAdapter (control, controlContentAdapter, proposalProvider, keyStroke, autoActivationCharacters);
    }
    
    public void addContentProposalListener (IContentProposalListener listener) {
        adapter.addContentProposalListener (listener);
    }
    
    public void setProposalAcceptanceStyle (int acceptance) {
        adapter.setProposalAcceptanceStyle (acceptance);
    }
    
    public void setEnabled (boolean enabled) {
        adapter.setEnabled (enabled);
    }
}
