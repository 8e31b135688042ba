/*
 * Wraps an SWT Text as a table cell editor: the constructor creates the Text on the given parent
 * at once, getValue returns its current text as a String, getControl hands out the widget itself,
 * and release disposes it, after which the other methods work on a disposed widget.
 */
package com.selsavio.util.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

public class TextTableCellEditor implements TableCellEditor {
    private Text control;
    private Composite parent;


    public TextTableCellEditor(Composite parent) {
        this.parent = parent;
        createControl();
    }
    /**
     * @see com.selsavio.util.gui.TableCellEditor#createControl()
     */
    @Override
    public void createControl() {
        control = new Text(parent, SWT.NONE);
    }

    /**
     * @see com.selsavio.util.gui.TableCellEditor#release()
     */
    @Override
    public void release() {
        control.dispose();
    }

    /**
     * @see com.selsavio.util.gui.TableCellEditor#getValue()
     */
    @Override
	@NotNull
    public Object getValue() {
        return control.getText();
    }

    /**
     * @see com.selsavio.util.gui.TableCellEditor#getControl()
     */
    @Override
	@NotNull
    public Control getControl() {
        return control;
    }

}
