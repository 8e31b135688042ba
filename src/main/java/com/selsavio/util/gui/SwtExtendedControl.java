/*
 * Base composite that holds one wrapped control through a zero-margin FillLayout and forwards
 * enablement, font, tooltip and focus to it. Subclasses must assign control before calling
 * initialize or any of the forwarding methods, since those dereference it. initialize clears the
 * background and routes focus received by the composite to the control.
 */
package com.selsavio.util.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Abstract base class for extended controls wrapping a single underlying control
 */
public abstract class SwtExtendedControl extends Composite {
    protected Control control;

    public SwtExtendedControl(Composite parent, int style) {
        // The style argument is not passed on; the composite is always created with SWT.NONE.
        super(parent, SWT.NONE);

        FillLayout myLayout = new FillLayout();
        myLayout.marginHeight = 0;
        myLayout.marginWidth = 0;
        this.setLayout(myLayout);
    }

    protected void initialize() {
        // don't draw back ground
        super.setBackground(null);
        this.addListener(SWT.FocusIn, new Listener() {
            @Override
            public void handleEvent(Event e) {
                focusReceived();
            }
        });
    }

    @Override
    public Point computeSize(int wHint, int hHint) {
        return computeSize(wHint, hHint, true);
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        return super.computeSize(wHint, hHint, changed);
    }

    void controlResized() {}

    /**
     * Runs from the FocusIn listener, which is only registered once initialize has been called.
     */
    void focusReceived() {
        control.setFocus();
    }

    @Override
    public void setEnabled(boolean enabled) {
        control.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    @Override
    public void setFont(Font font) {
        // The composite's font is set first, then the same font is given to the wrapped control.
        super.setFont(font);
        control.setFont(font);
    }

    @Override
    public void setLayoutData(Object layoutData) {
        super.setLayoutData(layoutData);
    }

    @Override
    public void setToolTipText(String string) {
        // Only the wrapped control receives the tooltip; the composite's own tooltip is never set
        // here.
        control.setToolTipText(string);
    }
}
