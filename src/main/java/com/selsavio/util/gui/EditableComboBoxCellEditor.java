/*
 * A JFace combo cell editor whose value is the combo's free text instead of a selection index, so
 * a cell can hold strings that are not among the listed items. Picking an entry from the drop-down
 * commits the value and closes the editor at once, by calling the superclass's private commit
 * method.
 */
package com.selsavio.util.gui;

import java.lang.reflect.Method;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;

public class EditableComboBoxCellEditor extends ComboBoxCellEditor {
    public EditableComboBoxCellEditor(Composite parent, String[] items) {
        super(parent, items, SWT.DROP_DOWN);
        CCombo comboBox = (CCombo)getControl();
        comboBox.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                callApplyEditorValueAndDeactivate();
            }
        });
    }
    
    @Override
    protected Object doGetValue() {
        CCombo comboBox = (CCombo)getControl();
        Assert.isTrue(comboBox != null);
        // Returning the raw text keeps typed values that match no item.
        return comboBox.getText();
    }
    
    @Override
    protected void doSetValue(Object value) {
        CCombo comboBox = (CCombo)getControl();
        Assert.isTrue(comboBox != null && (value instanceof String));
        int i = comboBox.indexOf((String)value);
        // A listed string is selected by its index; any other string, e.g. "foo" with indexOf
        // giving -1, is written into the text field.
        if (i != -1) {
            comboBox.select(i);
        } else {
            comboBox.setText((String)value);
        }
    }
    
    // invokes the inaccessible superclass method via reflection, falls back to deactivate()
    private void callApplyEditorValueAndDeactivate(){
        try{
            // getDeclaredMethod searches only ComboBoxCellEditor itself, not its superclasses.
            Method m = ComboBoxCellEditor.class.getDeclaredMethod("applyEditorValueAndDeactivate");
            m.setAccessible(true);
            m.invoke(this);
        } catch (Exception e){
            deactivate();
        }
    }
}
