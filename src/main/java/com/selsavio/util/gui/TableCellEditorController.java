package com.selsavio.util.gui;

import com.selsavio.data.SemiAbstractTableColumn;
import com.selsavio.data.TableCellEditorType;
import com.selsavio.model.ContainerBuffer;
import com.selsavio.model.SemiAbstractTableModel;
import com.selsavio.util.SUtility;

import java.math.BigDecimal;

import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalListener;
import org.eclipse.jface.fieldassist.SimpleContentProposalProvider;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.jface.viewers.ICellEditorListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ControlEditor;
import org.eclipse.swt.custom.TableCursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Common class for handling the TableCursor in a Table. Creates the cell editor based on the column.
 */
public class TableCellEditorController {

    /**
     * The TableCursor for this CellEditor.
     */
    private TableCursor cursor;

    /**
     * The Table for this CellEditor.
     */
    private Table table;

    /**
     * The ControlEditor for this CellEditor.
     */
    private ControlEditor controlEditor;

    /**
     * The SemiAbstractTableModel for this CellEditor.
     */
    private SemiAbstractTableModel model;

    /**
     * The TableCellEditor currently being edited.
     */
    private TableCellEditor currentCellEditor;

    /**
     * The TableItem currently being edited.
     */
    private TableItem currentItem;

    // temporary store the current cell index of the table
    private int columnIndex;

    // the content proposal adapter
    @Nullable
    private ContentProposalAdapter contentProposalAdapter;

    // the current row index
    private int rowIndex;

    /**
     * Create a Table Cell Editor for a single cell, based on the column of the table.
     */
    public TableCellEditorController(TableCursor cursor, Table table, ControlEditor controlEditor, SemiAbstractTableModel model) {
        this.cursor = cursor;
        this.table = table;
        this.controlEditor = controlEditor;
        this.model = model;
    }

    /**
     * Create the editor.
     */
    public void createEditor() {

        // get the row and column indexes, and make sure those are properly set.
        this.currentItem = this.cursor.getRow();

        // No row under the cursor or a row already disposed means there is nothing to edit.
        if (this.currentItem == null || this.currentItem.isDisposed())
            return;

        // update the row index and column index of our listener.
        this.rowIndex = this.table.indexOf(this.currentItem);
        this.columnIndex = this.cursor.getColumn();

        // handle the editable cell check.
        if (!this.model.isCellEditable(this.rowIndex, this.columnIndex))
            return;

        // handle the case for checkbox, which doesn't open an editor
        if (this.model.getColumnClass(this.columnIndex) == Boolean.class) {
            // simple selection swap
            boolean value = (Boolean) this.model.getValueAt(this.rowIndex, this.columnIndex);
            // Boolean cells are toggled straight away, with no editor; the value must not be null
            // or unboxing throws.
            this.model.setValueAt(value ? Boolean.FALSE : Boolean.TRUE, this.rowIndex, this.columnIndex);

            // trigger clear for checkbox case, so it's rendered properly
            table.clear(this.rowIndex);
            // The cleared row makes the table fetch the new value; the cursor is redrawn so its
            // copy of the cell matches.
            cursor.redraw();
            return;
        }

        // create a text cell editor
        SemiAbstractTableColumn currentColumn = this.model.getColumn(this.cursor.getColumn());
        // Only TEXT and DROPDOWN columns get an editor; any other type leaves currentCellEditor
        // unchanged, and the attach below then uses the previous editor or throws if there is
        // none.
        if (currentColumn.getTableCellEditorType() == TableCellEditorType.TEXT) {
            // create a new text editor
            this.currentCellEditor = new TextTableCellEditor(cursor);

            // set the font of the new text editor.
            Text textCellEditor = (Text) currentCellEditor.getControl();
            textCellEditor.setFont(cursor.getFont());

            // set the text.
            textCellEditor.setText(this.currentItem.getText(this.columnIndex));
            textCellEditor.selectAll();

            // set up content proposals
            setupContentProposals(textCellEditor);

            // listen to focus out.
            textCellEditor.addListener(SWT.FocusOut, new Listener() {
                @Override
                public void handleEvent(Event e) {
                    handleFocusOut();
                }
            });

            // listen to returns.
            textCellEditor.addListener(SWT.Traverse, new Listener() {
                @Override
                public void handleEvent(@NotNull Event e) {
                    handleTraverse(e);
                }
            });

            // verification listener
            textCellEditor.addListener(SWT.Verify, new Listener() {
                @Override
                public void handleEvent(@NotNull Event e) {
                    handleVerify(e);
                }
            });
        } else if (currentColumn.getTableCellEditorType() == TableCellEditorType.DROPDOWN) {
            // Dropdown choices are every name in the container buffer, not values from this
            // column.
            String[] choices = SUtility.toString(ContainerBuffer.getInstance().getAllNames());
            this.currentCellEditor = new ComboTableCellEditor(cursor, choices);

            ((ComboTableCellEditor)this.currentCellEditor).addListener(new ICellEditorListener() {

                // Committing first and then resorting ensures the resort sees the newly saved
                // value.
                public void applyEditorValue() {
                    // commit through the focus out handling.
                    handleFocusOut();

                    // resort if possible.
                    resortTableIfNeeded();
                }

                public void cancelEditor() {
                    // commit through the focus out handling.
                    handleFocusOut();
                }
                public void editorValueChanged(boolean oldValidState, boolean newValidState) { }
            });
        }

        // attach control editor.
        this.controlEditor.setEditor(this.currentCellEditor.getControl());

        // set focus.
        this.currentCellEditor.getControl().setFocus();
    }

    /**
     * Handle a focusout event.
     */
    private void handleFocusOut() {
        // ignore focus out when we are in the middle of a content proposal.
        if (!this.isContentProposalOpen())
            this.commit();
    }

    /**
     * Attempt to resort the current table if all conditions are met.
     */
    private void resortTableIfNeeded() {
        // make sure we are sorting on this column.
        if (!this.model.getSortColumnIndexes().contains(this.columnIndex))
            return;

        // track the id of this row from the model
        String id = model.getId(rowIndex);

        // resort
        this.model.resort();

        // The id is taken before the resort so the edited row can be found again once its position
        // has changed.
        if (id != null) {
            // update the rowIndex to the new index of the item.
            Integer currentIndex = this.model.getRowIndex(id);

            // if our index is not null, set that.
            if (currentIndex != null) {
                // clear selection and reset it.
                this.table.deselect(this.rowIndex);
                this.table.select(currentIndex);
                // The cursor follows the row to its new index so the user stays on the cell just
                // edited.
                this.cursor.setSelection(currentIndex, this.columnIndex);
            }
        }
    }

    /**
     * Handle the traverse in the CellEditor
     */
    private void handleTraverse(@NotNull Event e) {
        // Handles keys only while the text editor has focus.
        switch (e.detail) {
            case SWT.TRAVERSE_ESCAPE:
                // ESC on our main table.
                cancel();
                // doit is cleared so ESC only closes the editor and is not passed on to the table
                // or dialog.
                e.doit = false;
                break;
            // While the proposal popup is open, RETURN is left for the popup to accept the choice;
            // proposalAccepted then commits.
            case SWT.TRAVERSE_RETURN:
                // for content proposals, return selects the proposal.
                if (hasContentProposals() && this.contentProposalAdapter.isProposalPopupOpen())
                    break;

                // otherwise we want to commit
                commit();
                resortTableIfNeeded();
                break;
            case SWT.TRAVERSE_TAB_NEXT:
                // next editor box.
                commit();
                // The resort happens before moving, so the new column is picked on the row's new
                // position.
                resortTableIfNeeded();

                // set to the min of the next column or the max column index of the table.
                int nextIndex = Math.min(table.getColumnCount() - 1, cursor.getColumn() + 1);
                // The column is clamped to the last one, so TAB on the last column stays put; the
                // row is not changed.
                cursor.setSelection(cursor.getRow(), nextIndex);
                e.doit = false;
                break;
            case SWT.TRAVERSE_TAB_PREVIOUS:
                // previous editor box.
                commit();
                resortTableIfNeeded();

                // set to zero or the previous column.
                int prevIndex = Math.max(0, cursor.getColumn() - 1);
                cursor.setSelection(cursor.getRow(), prevIndex);
                e.doit = false;
                break;
            case SWT.TRAVERSE_ARROW_NEXT:
            case SWT.TRAVERSE_ARROW_PREVIOUS:
                // these events should be ignored.
                break;
        }
    }

    /**
     * Determine if the column has ContentProposals.
     *
     * @return boolean.
     */
    private boolean hasContentProposals() {
        return this.model.hasContentProposalsForColumn(this.columnIndex);
    }

    /**
     * Handle the verification listener. Rejects input that is not a number for BigDecimal columns.
     */
    public void handleVerify(@NotNull Event e) {
        if (this.model.getColumnClass(this.columnIndex) == BigDecimal.class) {

            // get the new value
            String newValue = e.text;

            // ignore zeroing out.
            if (newValue.equals(""))
                return;

            // build the whole text as it will read after this edit
            String oldText = ((Text) e.widget).getText();
            newValue = oldText.substring(0, e.start) + newValue + oldText.substring(e.end);

            // a lone minus sign is the start of a negative number.
            if (newValue.equals("-"))
                return;

            // A trailing dot such as "3." is made "3.0" so BigDecimal accepts a half-typed number.
            if (newValue.endsWith("."))
                newValue += "0";

            // The whole resulting text is checked, not only the inserted fragment.
            try {
                new BigDecimal(newValue);
            } catch (NumberFormatException ex) {
                // reject this edit
                e.doit = false;
            }
        }
    }

    /**
     * Setup the content proposals for the table, if applicable.
     */
    private void setupContentProposals(Text text) {
        // auto-complete for the column
        SimpleContentProposalProvider contentProposalProvider = new SimpleContentProposalProvider(this.getContentProposals());
        // Filtering narrows the proposals to those matching what has been typed.
        contentProposalProvider.setFiltering(true);

        // make adapter.
        this.contentProposalAdapter = new ContentProposalAdapter(text, new TextContentAdapter(), contentProposalProvider, null, null);
        this.contentProposalAdapter.setPopupSize(new Point(200, 200));

        // complete with enter
        this.contentProposalAdapter.addContentProposalListener(new IContentProposalListener() {
            // The text is replaced with the full proposal before commit, so the saved value is the
            // proposal and not the partly typed text.
            public void proposalAccepted(@NotNull IContentProposal proposal) {
                // content is now added to the text box, so we want to commit.
                ((Text) currentCellEditor.getControl()).setText(proposal.getContent());

                commit();
            }
        });

        // set the proposal acceptance style
        this.contentProposalAdapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_REPLACE);
    }

    /**
     * Get the content proposals for the current column.
     *
     * @return Content proposals.
     */
    private String[] getContentProposals() {
        return this.model.getContentProposalsForColumn(this.columnIndex);
    }

    /**
     * Set the TableItem to the new value and clear attached listeners.
     */
    private void commit() {
        // The value is saved before release, because release detaches and disposes the editor that
        // holds it.
        this.saveCellValue();
        this.release();
    }

    /**
     * Helper for cancel.
     */
    private void cancel() {
        this.release();
    }

    /**
     * Determine if a content proposal dialog is open.
     *
     * @return boolean.
     */
    public boolean isContentProposalOpen() {
        return this.contentProposalAdapter != null && this.contentProposalAdapter.isProposalPopupOpen();
    }

    /**
     * Save the current value in the cell editor. Commit should be used instead.
     */
    public void saveCellValue() {
        // get new value
        String newStringValue = (String) this.currentCellEditor.getValue();
        // A null editor value is handled the same as blank text, which stores null in the model.
        if (newStringValue == null)
            newStringValue = "";

        Object newValue = null;
        boolean setNewValue = false;

        // determine appropriate
        if (newStringValue.equals("")) {
            // for the blank case, set the new value to null
            newValue = null;
            setNewValue = true;

        } else if (this.model.getColumnClass(this.columnIndex) == BigDecimal.class) {
            // A trailing dot is completed the same way as in handleVerify, so "3." saves as 3.0.
            if (newStringValue.endsWith("."))
                newStringValue += "0";

            // if we're a big decimal, get that.
            try {
                newValue = new BigDecimal(newStringValue);
                setNewValue = true;
            }
            catch (NumberFormatException e) {
                // not a valid number, so the value is not set.
            }
        } else {
            // otherwise set the string value directly by default
            newValue = newStringValue;
            setNewValue = true;
        }

        // If the number cannot be parsed, neither the cell text nor the model changes, and the
        // edit is dropped.
        if (setNewValue) {
            // only set this as the new value if we successfully passed the condition.

            // the item may already be disposed, ignore if this is the case.
            if (!this.currentItem.isDisposed())
                this.currentItem.setText(this.columnIndex, newStringValue);

            // set the value on the model
            this.model.setValueAt(newValue, this.rowIndex, this.columnIndex);
        }
    }

    /**
     * Delete the material used to edit this item.
     */
    public void release() {
        controlEditor.setEditor(null);
        currentCellEditor.release();
        // Without restoring, the cursor would stay hidden and focus would remain on the disposed
        // editor.
        this.restoreCursorSelection();
    }

    /**
     * Restore the selected item to the table item.
     */
    private void restoreCursorSelection() {
        cursor.setVisible(true);

        // only reselect the item if it is not disposed.
        if (!currentItem.isDisposed())
            cursor.setSelection(currentItem, columnIndex);

        // Focus goes back to the table so keyboard navigation continues.
        cursor.getParent().setFocus();
    }
}
