package com.selsavio.util.gui;

import com.selsavio.base.SwtThread;
import com.selsavio.cordage.util.CoreUtil;

import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/**
 * Extension of {@link ComboBoxCellEditor} that creates a native {@link SWT#READ_ONLY} or
 * non-read-only {@link Combo} in a {@link Composite} to fix some of the shortcomings of the
 * default implementation, namely preventing the unwanted default double-marginal offset, and to
 * expose the underlying combo via {@link #getCombo()} for more expressive customization.
 */
public class NativeComboBoxCellEditor extends ComboBoxCellEditor {

    private Combo comboBox;

    /**
     * Create a combo box editor.
     *
     * @param parent   the parent control
     * @param items    the list of strings for the combo box
     * @param editable whether or not the combo should allow an arbitrary value; otherwise it is
     *                 read-only
     */
    public NativeComboBoxCellEditor(Composite parent, String[] items, boolean editable) {
        // A non-editable combo gets SWT.READ_ONLY, which isReadonly() reads back from getStyle()
        // to decide whether unknown strings may be typed in.
        super(parent, items, editable ? SWT.DROP_DOWN : SWT.DROP_DOWN | SWT.READ_ONLY);
        // The superclass constructor calls createControl before this line, so comboBox exists here
        // and the items can be copied in.
        doPopulateComboBoxItems();
    }

    /*
     * (non-Javadoc) Method declared on CellEditor.
     */
    protected Object doGetValue() {
        return comboBox.getText();
    }

    /*
     * (non-Javadoc) Method declared on CellEditor.
     */
    protected void doSetValue(final Object value) {
        // An Integer is taken as an index into the item list; a String is matched by text first.
        if (value instanceof Integer) {
            comboBox.select(((Integer) value));
        } else if (value instanceof String) {
            int i = comboBox.indexOf((String) value);
            if (i != -1) {
                comboBox.select(i);
            } else if (!isReadonly()) {
                comboBox.setText((String) value);
            }
        } else {
            throw new IllegalArgumentException(
                    "Value is not an Integer or String! " + (value != null ? 
                      value.getClass().getName() : ""));
        }
    }

    /**
     * Set by the paint listener once the drop-down list has been seen open, so a selection made
     * from the list can commit the edit.
     */
    private boolean wasComboListOpen = false;

    @NotNull
    protected Control createControl(@NotNull final Composite parent) {
        final Composite wrapper = new Composite(parent, SWT.NONE);
        final GridLayout gl = new GridLayout(1, false);
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        gl.verticalSpacing = 0;
        gl.horizontalSpacing = 0;
        wrapper.setLayout(gl);

        comboBox = new Combo(wrapper, getStyle());

        comboBox.setFont(parent.getFont());
        // The negative indents pull the combo up, and left on macOS, to cancel the native
        // control's own margin inside the cell; the read-only combo on macOS needs one pixel less.
        final GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
        if (CoreUtil.isMac()) {
            gd.verticalIndent = isReadonly() ? -1 : -2;
        } else {
            gd.verticalIndent = -3;
        }
        gd.horizontalIndent = CoreUtil.isMac() ? -3 : 0;
        comboBox.setLayoutData(gd);

        comboBox.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(final KeyEvent e) {
                // Key presses, not releases, are routed here so Escape and Tab are handled before
                // the combo acts on them itself.
                keyReleaseOccured(e);
            }
        });

        comboBox.addSelectionListener(new SelectionAdapter() {
            /*
             * (non-Javadoc) Method declared on SelectionAdapter.
             */
            public void widgetDefaultSelected(final SelectionEvent event) {
                doApplyEditorValueAndDeactivate();
            }

            @Override
            public void widgetSelected(final SelectionEvent e) {
                if (wasComboListOpen) {
                    // The 100 ms delay lets the drop-down finish closing; the edit is applied only
                    // if the list is closed and the editor is still active, so arrow-key changes
                    // inside an open list do not commit.
                    SwtThread.getDisplay().timerExec(100, new Runnable() {
                        @Override
                        public void run() {
                            if (!comboBox.getListVisible() && isActivated()) {
                                wasComboListOpen = false;
                                doApplyEditorValueAndDeactivate();
                            }
                        }
                    });
                }
            }
        });

        comboBox.addPaintListener(new PaintListener() {
            @Override
            public void paintControl(final PaintEvent e) {
                if (!wasComboListOpen && comboBox.getListVisible()) {
                    wasComboListOpen = true;
                }
            }
        });

        comboBox.addTraverseListener(new TraverseListener() {
            @Override
            public void keyTraversed(@NotNull final TraverseEvent e) {
                // Escape and Return are kept from traversing focus away, so the key handler and
                // default selection decide between cancel and apply.
                if (e.detail == SWT.TRAVERSE_ESCAPE || e.detail == SWT.TRAVERSE_RETURN) {
                    e.doit = false;
                }
            }
        });

        comboBox.addFocusListener(new FocusAdapter() {
            /*
             * (non-Javadoc) Method declared on FocusAdapter.
             */
            public void focusLost(final FocusEvent e) {
                NativeComboBoxCellEditor.this.focusLost();
            }
        });

        return wrapper;
    }

    public Combo getCombo() {
        return comboBox;
    }

    @Override
    public void setItems(final String[] items) {
        super.setItems(items);
        doPopulateComboBoxItems();
    }

    /*
     * (non-Javadoc) Method declared on CellEditor.
     */
    protected void doSetFocus() {
        comboBox.setFocus();
    }

    /**
     * Applies the value only while active, so a focus loss after deactivate() does not fire a
     * second apply.
     */
    protected void focusLost() {
        if (isActivated()) {
            doApplyEditorValueAndDeactivate();
        }
    }

    protected void keyReleaseOccured(final KeyEvent keyEvent) {
        if (keyEvent.character == '\u001b') { // Escape
            fireCancelEditor();
        } else if (keyEvent.character == '\t') { // tab
            doApplyEditorValueAndDeactivate();
        }
    }

    /**
     * Update the contents of the combo box to match the element set of the viewer.
     */
    private void doPopulateComboBoxItems() {
        final String[] items = getItems();
        // comboBox is null when called before createControl, and items may be null; in either case
        // nothing is changed.
        if (comboBox != null && items != null) {
            comboBox.removeAll();
            for (int i = 0; i < items.length; i++) {
                comboBox.add(items[i], i);
            }
            // Refilled items make the current value valid again.
            setValueValid(true);
        }
    }

    private void doApplyEditorValueAndDeactivate() {
        // Marking dirty first makes fireApplyEditorValue report a change even when no text was
        // edited.
        markDirty();
        fireApplyEditorValue();
        deactivate();
    }
    
    private boolean isReadonly() {
        return (getStyle() & SWT.READ_ONLY) == SWT.READ_ONLY;
    }
}
