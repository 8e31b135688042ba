package com.selsavio.util.gui;

import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface for a Table Cell Editor.
 */
public interface TableCellEditor {

    /**
     * Create the control for this editor.
     */
    void createControl();

    /**
     * Dispose of this control.
     */
    void release();

    /**
     * Get the value from this cell editor
     *
     * @return value as a string.
     */
    @Nullable
    Object getValue();

    /**
     * Get the control for this TableCellEditor
     * @return Control
     */
    @NotNull
    Control getControl();

}
