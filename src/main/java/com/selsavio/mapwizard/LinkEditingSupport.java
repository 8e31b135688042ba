/*
 * Editing support for the source-header column: a read-only dropdown of the given headers preceded
 * by a don't-import entry. The combo works in indexes into that list, so getValue and setValue
 * translate between a Link's header string and an index, with 0 standing for no header (null).
 * Each edit recolours the rows and refreshes the edited one.
 */
package com.selsavio.mapwizard;

import com.selsavio.util.SUtility;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Event;
import org.jetbrains.annotations.NotNull;

public class LinkEditingSupport extends EditingSupport {

    protected static final String NONE_CHOICE = "[Don't Import]";
    @NotNull
    private final CellEditor editor;
    private final List<String> choices;

    public LinkEditingSupport(ColumnViewer viewer, int column, final String[] choices) {
        super(viewer);

        final String[] prepend = new String[]{NONE_CHOICE};

        // E.g. headers {"Name", "Zip"} give ["[Don't Import]", "Name", "Zip"], so index 2 maps to
        // "Zip" and index 0 to null.
        String[] ch = SUtility.join(prepend, choices);
        this.choices = Arrays.asList(ch);

        // The viewer must be a TableViewer; the cast fails otherwise.
        editor = new ComboBoxCellEditor(((TableViewer) viewer).getTable(), ch, SWT.DROP_DOWN
                | SWT.READ_ONLY);
        ((CCombo) editor.getControl()).setVisibleItemCount(20);
    }

    @Override
    protected boolean canEdit(Object element) {
        return true;
    }

    @Override
    protected CellEditor getCellEditor(Object element) {
        return editor;
    }

    @Override
    protected Object getValue(Object element) {
        LinkPageController.Link link = (LinkPageController.Link) element;
        if ((link.getSourceHeader() == null))
            return 0;
        // A stored header missing from the choices also shows as index 0.
        return choices.indexOf(link.getSourceHeader()) < 0 ? 0 : choices.indexOf(link.getSourceHeader());
    }

    @Override
    protected void setValue(Object element, Object value) {
        LinkPageController.Link link = (LinkPageController.Link) element;

        Integer choice = (Integer) value;

        link.setSourceHeader(choice == 0 ? null : choices.get(choice));
        LinkPageController.markTableCell((TableViewer) getViewer(), choices);
        getViewer().update(element, null);
    }

    public void deactivate() {
        if (editor.getControl() != null && !editor.getControl().isDisposed()) { //the control can already be disposed automatically (if clicking on another cell)
            // Sending FocusOut makes the combo editor apply its pending selection before the page
            // reads the links.
            editor.getControl().notifyListeners(SWT.FocusOut, new Event());
        }
    }
}
