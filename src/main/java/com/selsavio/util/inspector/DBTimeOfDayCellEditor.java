/*
 * JFace cell editor that edits a DBTimeOfDay through a DBTimeOfDayEditor widget. It listens to the
 * widget only while active. Any of the widget's cancel, apply or clear events applies the widget's
 * current value and deactivates the editor. On cancel the widget has already reverted to its
 * initial value, and on clear it has already unset it.
 */
package com.selsavio.util.inspector;

import com.selsavio.cordage.util.dbtypes.DBTimeOfDay;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class DBTimeOfDayCellEditor extends CellEditor implements DBTimeOfDayEditor.EditListener {

    private DBTimeOfDayEditor timeEditor;

    public DBTimeOfDayCellEditor(Composite parent) {
        // create calls createControl, so timeEditor is set by the time the constructor returns.
        create(parent);
    }

    @Override
    protected Control createControl(Composite parent) {
        timeEditor = new DBTimeOfDayEditor(parent, SWT.TIME);
        return timeEditor;
    }

    @Override
    public void activate() {
        super.activate();
        // The listener is added on activation and removed on deactivation, so an inactive editor
        // ignores widget events.
        timeEditor.addEditListener(this);
    }

    @Override
    public void deactivate() {
        timeEditor.removeEditListener(this);
        super.deactivate();
    }

    /**
     * Applies the value before deactivating. deactivate removes this listener while the widget is
     * notifying, which works because the widget loops over a copy of its list.
     */
    private void finishedEdition() {
        fireApplyEditorValue();
        deactivate();
    }

    @Override
    protected Object doGetValue() {
        return timeEditor.getValue();
    }

    @Override
    protected void doSetFocus() {
        timeEditor.setFocus();
    }

    @Override
    protected void doSetValue(Object value) {
        // Any non-DBTimeOfDay value fails this cast with ClassCastException.
        timeEditor.setValue((DBTimeOfDay) value);
    }

    // DBTimeOfDayEditor.EditListener implementation

    public void cancelled() {
        finishedEdition();
    }

    public void applied() {
        finishedEdition();
    }

    public void cleared() {
        finishedEdition();
    }


}
