/*
 * Adapts a read-only, single-selection JFace ComboBoxCellEditor to the TableCellEditor interface.
 * The constructor creates the control at once. getValue turns the editor's selected index back
 * into the chosen item, and release disposes the control.
 */
package com.selsavio.util.gui;

import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ICellEditorListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.Nullable;

public class ComboTableCellEditor implements TableCellEditor {
    private ComboBoxCellEditor control;
    private Composite parent;
    private String[] choices;
    
    public ComboTableCellEditor(Composite parent, String[] choices){
        this.parent = parent;
        this.choices = choices;
        createControl();
    }

    @Override
    public void createControl() {
        control = new ComboBoxCellEditor(parent, choices, SWT.READ_ONLY | SWT.SINGLE);
    }

    @Override
    public void release() {
        try{
            // Any exception thrown while disposing is ignored.
            control.dispose();
        }catch(Exception e){}
    }

    @Nullable
    @Override
    public Object getValue() {
        Object[] items = control.getItems();
        // ComboBoxCellEditor reports the selection as an index, not as text; for choices
        // {"a","b"}, index 1 gives "b", while -1 or 2 fails the range check and gives null.
        Integer value = (Integer) control.getValue();
        if(control.getItems() == null || control.getItems().length <= value || value < 0){
            return null;
        }
        return items[value];
    }

    @Override
    public Control getControl() {
        return control.getControl();
    }

    public void addListener(ICellEditorListener listener) {
        control.addListener(listener);
    }
}
