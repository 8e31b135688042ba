package com.selsavio.util.gui;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;

/**
 * Subclass of the SWT Table which allows for subclassing
 */
public class SwtTable extends Table {

    public SwtTable(Composite parent, int style) {
        // SwtTable exists only so Table can be subclassed; the no-op checkSubclass below is
        // required by SWT.
        super(parent, style);
    }

    @Override
    protected void checkSubclass() {
        /* allow table subclassing */
    }
}
