/*
 * Replaces the shown child of a parent composite: the previous child is disposed, then the parent
 * re-lays out so the new one appears.
 */
package com.selsavio.util.gui.inplace;

import org.eclipse.swt.widgets.Composite;

public class InPlaceViewController {
    private Composite parent;
    private Composite currentView;

    public InPlaceViewController(Composite parent) {
        this.parent = parent;
    }

    public void setView(Composite newView) {
        if (currentView != null) {
            currentView.dispose();
        }

        currentView = newView;
        parent.layout(true, true);
    }
}
