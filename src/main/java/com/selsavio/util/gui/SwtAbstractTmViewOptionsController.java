/*
 * Presents the columns of a SemiAbstractTableModel as view options. Each column is wrapped in a
 * ColumnOption whose name is the column description. The available and active lists are rebuilt
 * from the model on every call. Choosing active options unwraps them and writes the columns back
 * to the model.
 */
package com.selsavio.util.gui;

import com.selsavio.data.SemiAbstractTableColumn;
import com.selsavio.model.SemiAbstractTableModel;
import com.selsavio.ui.viewoptions.ViewOptionsController;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * Class for controlling the view options of a table
 */
public class SwtAbstractTmViewOptionsController extends ViewOptionsController {

    // the model
    SemiAbstractTableModel model;

    /**
     * Carries one column through the option lists, so a chosen option can be mapped back to its
     * column when options are applied.
     */
    protected class ColumnOption extends ViewOptionsController.ViewOption {
        SemiAbstractTableColumn column;
        public ColumnOption(SemiAbstractTableColumn column) {
            this.column = column;
        }

        @Override
        public String getName() {
            return column.getColumnDescription();
        }
    }

    /**
     * Create a view options controller for viewing the view options on model
     */
    public SwtAbstractTmViewOptionsController(SemiAbstractTableModel model) {
        super(null);
        this.model = model;
    }

    @Override
    @NotNull
    public ArrayList<ViewOptionsController.ViewOption> getAvailableViewOptions() {
        final ArrayList<ViewOptionsController.ViewOption> r = new ArrayList<ViewOptionsController.ViewOption>();
        // A new list and new wrappers are built on each call, so options from separate calls are
        // distinct objects.
        for(SemiAbstractTableColumn column : model.getAvailableColumns())
            r.add(new ColumnOption(column));

        return r;
    }

    @Override
    public ArrayList<ViewOptionsController.ViewOption> getActiveViewOptions() {
        final ArrayList<ViewOptionsController.ViewOption> r = new ArrayList<ViewOptionsController.ViewOption>();
        for(SemiAbstractTableColumn column : model.getActiveColumns())
            r.add(new ColumnOption(column));

        return r;
    }

    @Override
    protected void setActiveViewOptions(@NotNull ArrayList<ViewOptionsController.ViewOption> options) {
        // Keeps the order of the options list. Every entry must be a ColumnOption, since any other
        // ViewOption makes the cast below throw ClassCastException. An empty list passes an empty
        // array to the model.
        SemiAbstractTableColumn[] selected = new SemiAbstractTableColumn[options.size()];
        for (int i = 0; i < options.size(); i++) {
            selected[i] = ((ColumnOption) options.get(i)).column;
        }

        this.model.setActiveColumns(selected);
    }
}
