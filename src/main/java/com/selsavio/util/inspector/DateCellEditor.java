/*
 * JFace cell editor that edits a Date through a DateEditorWithPicker. Editing ends only through
 * the picker's commitAction, which applies the value, deactivates the editor and hides the picker
 * window. focusLost is overridden so that focus moving elsewhere, such as into the picker window,
 * does not end editing.
 */
package com.selsavio.util.inspector;

import java.util.Date;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.Nullable;

public class DateCellEditor extends CellEditor {

    @Nullable
    private DateEditorWithPicker dateEditor;

    @Nullable
    private Shell inspectorShell;

    public DateCellEditor(Composite parent, @Nullable Shell inspectorShell) {
        // Fails fast with AssertionError when no shell is given, before any control is created.
        if (inspectorShell == null) {
            throw new AssertionError("Inspector shell should be set");
        }
        // This has to come before create, because createControl reads inspectorShell.
        this.inspectorShell = inspectorShell;
        create(parent);
    }

    @Override
    protected Control createControl(Composite parent) {
        dateEditor = new DateEditorWithPicker(parent, inspectorShell, SWT.NONE);
        // The editor widget runs this on Enter, Escape, Backspace/Delete and double-click in the
        // calendar.
        dateEditor.commitAction = new Runnable() {
            public void run() {
                fireApplyEditorValue();
                deactivate();
                dateEditor.finish();
            }
        };
        return dateEditor;
    }

    @Override
    protected void doSetFocus() {
        dateEditor.setFocus();
    }

    @Override
    protected void doSetValue(Object value) {
        // null passes the cast and marks the editor value as empty; any non-Date value throws
        // ClassCastException.
        dateEditor.setDate((Date) value);
    }

    @Override
    protected Object doGetValue() {
        // Returns null after the value was cleared.
        return dateEditor.getDate();
    }

    @Override
    protected void focusLost() {
        // Losing focus does not end editing.
    }

}
