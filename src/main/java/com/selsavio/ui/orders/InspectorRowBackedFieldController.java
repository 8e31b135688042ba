/*
 * Binds one SWT control (Text, SHintText, Combo or Button) to an inspector row looked up by path,
 * either among rows for the current order selection or for one bound unsaved order. Modify events
 * set editedFlag, FocusIn clears it, and FocusOut, Selection and DefaultSelection call
 * fireControlAction. When an edit was made, fireControlAction reads the control's value and, if it
 * differs from the row's value, starts a BatchEditTask that locks saved orders around the edit or
 * posts a notification for unsaved ones. When that task finishes, _refresh runs through
 * SwtThread.asyncRunnable and redraws the value, enabled state, combo items and label colour. The
 * public refresh wraps _refresh with isRefreshing, so events caused by its own writes are ignored.
 */
package com.selsavio.ui.orders;

import com.google.common.base.Objects;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.inspector.InspectorRowProvider;
import com.selsavio.cordage.util.inspector.InspectorRowProviderWrapper;
import com.selsavio.cordage.util.inspector.InspectorRowStatus;
import com.selsavio.cordage.util.inspector.OrderInspectorRow;
import com.selsavio.data.OrderBuffer;
import com.selsavio.ui.Colors;
import com.selsavio.util.SUtility;
import com.selsavio.util.gui.SHintText;
import com.selsavio.util.inspector.BatchEditTask;
import com.selsavio.util.inspector.DBMoneyTextFieldController;
import com.selsavio.util.inspector.InspectorRowProviderRunnable;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InspectorRowBackedFieldController {

    /**
     * Optional caption for the control; null when the three-argument constructor is used. Its
     * foreground becomes the error colour whenever the row's status is not NORMAL.
     */
    private final Label            label;
    private final Control          control;
    /**
     * Rows that getRowByPath searches; setRows(array) replaces them, and getRows() rebuilds them
     * from the selection on every call.
     */
    private InspectorRowProvider[] rows;
    /**
     * Path of the bound row; setOrderBox may rewrite its leading "/Boxes/Box N" part.
     */
    private String                 rowPath;
    /**
     * Box index passed to getRowByPath; -1 means the first box.
     */
    private int                    boxNumber           = -1;

    /**
     * True only while refresh() runs; fireControlAction returns early while it is set.
     */
    private boolean                isRefreshing;
    /**
     * Foreground color restored on a combo when it loses focus or is deactivated.
     */
    @Nullable
    private Color                  normalForegroundColor;
    /**
     * Set by Modify events and by combo or button selection, cleared on FocusIn and before a
     * write, so a FocusOut with no edit writes nothing.
     */
    private boolean                editedFlag          = false;

    // order set directly from the outside, not yet stored in the database
    private Order                  currentOrder;


    /**
     * Same as the four-argument constructor, with no label.
     */
    public InspectorRowBackedFieldController(Control control, InspectorRowProvider[] rows, String rowPath) {
        this(control, rows, rowPath, null);
    }

    public InspectorRowBackedFieldController(Control control, InspectorRowProvider[] rows, String rowPath, Label label) {
        this.control = control;
        this.rows = rows;
        this.rowPath = rowPath;
        this.label = label;

        // Only buttons and combos commit on Selection; for them a selection alone counts as an
        // edit.
        if (control instanceof Button || control instanceof Combo) {
            control.addListener(SWT.Selection, new Listener() {
                @Override
                public void handleEvent(final @NotNull Event event) {
                    fireControlAction(event);
                }
            });
        }

        // Text-like controls and combos commit when focus leaves, and reset the edited flag when
        // focus arrives.
        if (control instanceof Text || control instanceof SHintText || control instanceof Combo) {
            control.addListener(SWT.FocusOut, new Listener() {
                @Override
                public void handleEvent(final @NotNull Event e) {
                    fireControlAction(e);
                }
            });

            control.addListener(SWT.FocusIn, new Listener() {
                @Override
                public void handleEvent(final Event e) {
                    handleDidFocus(e);
                }
            });
        }

        // watch for modifications (before FocusOut)
        control.addListener(SWT.Modify, new Listener() {
            @Override
            public void handleEvent(final Event e) {
                handleControlDidChange(e);
            }
        });

        // DefaultSelection, such as Enter in a text field, commits for every control type.
        control.addListener(SWT.DefaultSelection, new Listener() {
            @Override
            public void handleEvent(final @NotNull Event e) {
                fireControlAction(e);
            }
        });

        // Combos also get colour handling: Activate drops to the default foreground, and FocusOut
        // and Deactivate put back normalForegroundColor. These FocusOut handlers are added after
        // the commit handler, so the commit runs first.
        if (control instanceof Combo) {
            control.addListener(SWT.Activate, new Listener() {
                @Override
                public void handleEvent(final Event e) {
                    handleComboActivate(e);
                }
            });
            control.addListener(SWT.FocusOut, new Listener() {
                @Override
                public void handleEvent(final Event e) {
                    handleComboDeactivate(e);
                }
            });
            control.addListener(SWT.Deactivate, new Listener() {
                @Override
                public void handleEvent(final Event e) {
                    handleComboDeactivate(e);
                }
            });
        }

        // For text controls, FocusIn, MouseDown and MouseUp all go to handleFocusInOrMouseDown,
        // which acts only for money rows.
        if (this.isTextControl(control)) {
            control.addListener(SWT.FocusIn, new Listener() {
                @Override
                public void handleEvent(final @NotNull Event e) {
                    handleFocusInOrMouseDown(e);
                }
            });
            control.addListener(SWT.MouseDown, new Listener() {
                @Override
                public void handleEvent(final @NotNull Event e) {
                    handleFocusInOrMouseDown(e);
                }
            });
            control.addListener(SWT.MouseUp, new Listener() {
                @Override
                public void handleEvent(final @NotNull Event e) {
                    handleFocusInOrMouseDown(e);
                }
            });
        }

        // Disposal only calls the empty dispose(); fireControlAction and refresh rely on
        // isDisposed instead.
        control.addListener(SWT.Dispose, new Listener() {
            @Override
            public void handleEvent(final Event e) {
                dispose();
            }
        });
    }


    private boolean isTextControl(final Control control) {
        return control instanceof Text || control instanceof SHintText;
    }


    /**
     * Modify fires for every text change, including changes made by setText.
     */
    private void handleControlDidChange(final Event e) {
        editedFlag = true;
    }

    private void handleDidFocus(final Event e) {
        editedFlag = false;
    }


    private void handleComboActivate(final Event e) {
        this.control.setForeground(null);
    }

    private void handleComboDeactivate(final Event e) {
        this.control.setForeground(this.normalForegroundColor);
    }


    /**
     * For a DBMoney row, this sets doit to false and, if nothing is selected, uses
     * DBMoneyTextFieldController to select the value part. If the user has already dragged a
     * selection, its length is non-zero and it is kept.
     */
    private void handleFocusInOrMouseDown(final @NotNull Event e) {
        InspectorRowProvider row = this.getRow();
        if (row != null) {
            if (row.getValueClass() == DBMoney.class) {
                e.doit = false;
                Text textControl;
                if (this.control instanceof Text) {
                    textControl = (Text) this.control;
                } else if (this.control instanceof SHintText) {
                    textControl = ((SHintText) this.control).getControl();
                } else {
                    throw new AssertionError("Either Text or SHintText text control expected");
                }
                if (textControl.getSelectionText().length() == 0) {
                    DBMoneyTextFieldController moneyTextFieldController = new DBMoneyTextFieldController(textControl);
                    moneyTextFieldController.selectValuePart();
                }
            }
        }
    }


    @Nullable
    private InspectorRowProvider getRow() {
        if (this.currentOrder != null) {
            return InspectorRowProvider.getRowByPath(this.rows, this.currentOrder, this.boxNumber, this.rowPath);
        }
        return InspectorRowProvider.getRowByPath(this.rows, -1L, this.boxNumber, this.rowPath);
    }


    /**
     * Intentionally empty; it is called by the Dispose listener.
     */
    public void dispose() {}


    private boolean isDisposed() {
        return (this.control == null || this.control.isDisposed());
    }


    /**
     * The guards run in this order: disposed, refreshing, no row, no edit. The value is then read
     * outside the lock, and the flag is cleared and the value written inside it.
     */
    private void fireControlAction(final @NotNull Event e) {
        if (this.isDisposed()) {
            return;
        }

        if (this.isRefreshing) {
            /*
             * We may get called as a result of refreshing data into our control, so events are ignored while
             * refreshing.
             */
            return;
        }

        InspectorRowProvider row = this.getRow();
        if (row == null) {
            return;
        }

        // Buttons have no Modify event, so a selection is what marks them as edited.
        if (this.control instanceof Combo || this.control instanceof Button) {
            if (e.type == SWT.Selection || e.type == SWT.DefaultSelection) {
                /*
                 * Combo or button was used, record that the row was edited
                 */
                this.editedFlag = true;
            }
        }
        synchronized (this) {
            if (!this.editedFlag) {
                return;
            }
        }

        // The value is read without holding the lock; only the flag check and the write are
        // synchronized.
        Object value = this.getControlValue(row);

        synchronized (this) {
            // Cleared before setValue, so a second FocusOut during the asynchronous edit finds no
            // pending edit.
            this.editedFlag = false;
            this.setValue(row, value);
        }
    }


    /**
     * Retrieves Control value as Object correctly depending on Control's type
     *
     * @param row
     * @return Control value
     */
    private Object getControlValue(final @NotNull InspectorRowProvider row) {
        // Returns a String for text-like controls, an Integer index for read-only drop-downs, the
        // typed text for other combos, and a Boolean for buttons. Any other control throws.
        if (this.control instanceof Text) {
            return ((Text) this.control).getText();
        } else if (this.control instanceof SHintText) {
            return ((SHintText) this.control).getText();
        } else if (this.control instanceof Combo && row.isReadOnlyDropDown()) {

            // item 0 is the "<not set>" entry
            int index = ((Combo) this.control).getSelectionIndex();
            synchronized (this) {
                // Selection 0 is "<not set>" and becomes ""; selection 3 becomes choice index 2.
                if (index == 0) {
                    return "";
                } else {
                    return index - 1;
                }
            }
        } else if (this.control instanceof Combo) {
            return ((Combo) this.control).getText();
        } else if (this.control instanceof Button) {
            return ((Button) this.control).getSelection() ? Boolean.TRUE : Boolean.FALSE;
        } else {
            throw new RuntimeException("Unknown inspector control " + this.control);
        }
    }


    /**
     * Sets value in inspector row, disables the control while processing, refreshes it after it's done
     *
     *
     * @param row
     *            Inspector row
     * @param value
     *            New value to set
     */
    private void setValue(final InspectorRowProvider row, final Object value) {
        // Start time; the finish callback logs the elapsed time through CoreUtil.multiTock.
        final long t = System.currentTimeMillis();
        // The row is assumed to be an InspectorRowProviderWrapper; any other provider fails the
        // cast.
        final InspectorRowProviderWrapper inspectorRowProviderWrapper = (InspectorRowProviderWrapper) row;

        // Text controls compare the row value's string form with the typed String; other controls
        // use Objects.equal, for example an Integer index against the row value. A match returns
        // before any task starts. A null row value never matches for text controls.
        if (isTextControl(control)) {
            if (inspectorRowProviderWrapper.getValue() != null && inspectorRowProviderWrapper.getValue().toString().equals(value)) {
                return;
            }
        } else {
            if (Objects.equal(inspectorRowProviderWrapper.getValue(), value)) {
                return;
            }
        }

        // Focus is captured before disabling the control, so the finish callback can give focus
        // back.
        final boolean wasFocused = this.control.isFocusControl();

        // The control stays disabled during the edit; _refresh later sets the enabled state from
        // canEnabledRowControl.
        control.setEnabled(false);


        // batchSet gets two per-row callbacks plus the row and the value. The first locks orders
        // that have a true id; the second releases that lock, or posts
        // UnsavedOrderDidChangeNotification for orders whose true id is -1.
        BatchEditTask task = BatchEditTask.batchSet(control.getShell(), control, new InspectorRowProviderRunnable() {

            @Override
            public void run(@NotNull InspectorRowProvider provider) {
                // Providers are cast to OrderInspectorRow; rows without an order are skipped.
                Order o = ((OrderInspectorRow) provider).getOrder();
                if (o == null) {
                    return;
                }
                if (o.getTrueIdLong() != -1L) {
                    OrderBuffer.getInstance().getAndLockOrder(o);
                }

            }
        }, new InspectorRowProviderRunnable() {

            @Override
            public void run(@NotNull InspectorRowProvider provider) {
                Order o = ((OrderInspectorRow) provider).getOrder();
                if (o == null) {
                    return;
                }
                if (o.getTrueIdLong() != -1L) {
                    OrderBuffer.getInstance().releaseOrderLock(o);
                } else {
                    NotificationCenter.defaultCenter().postNotification("UnsavedOrderDidChangeNotification", o);
                }
            }
        }, inspectorRowProviderWrapper, value);

        // Refresh this inspector control once the edit has finished
        task.setOnFinishCallback(SwtThread.asyncRunnable(new Runnable() {
            @Override
            public void run() {
                // Calls _refresh directly rather than refresh(), so the isRefreshing flag is not
                // set here.
                _refresh();

                // Focus is restored only if the control had it before the edit and _refresh
                // re-enabled it.
                if (wasFocused && control.isEnabled()) {
                    control.setFocus();
                }
                
                // Logs the row and task.getResult() together with the start time captured in
                // setValue.
                CoreUtil.multiTock(t, 100, String.format("Edit %s of %s inspector rows", inspectorRowProviderWrapper, task.getResult()));
            }
        }));        
    }


    /**
     * Throws if the control is disposed. A nested call while refreshing returns at once. Otherwise
     * it marks the refresh so events fired by the control's writes are ignored.
     */
    public void refresh() {
        if (this.isDisposed()) {
            throw new IllegalStateException("Can't refresh disposed instance.");
        }
        if (this.isRefreshing) {
            return; // Stop processing the control's events.
        }

        this.isRefreshing = true;
        // The try/finally clears isRefreshing even if _refresh throws; otherwise every later edit
        // would be dropped.
        try {
            // We'll update our control and get out.
            this._refresh();
        } finally {
            this.isRefreshing = false;
        }
    }


    private void _refresh() {
        InspectorRowProvider row = this.getRow();
        // Grouped as row == null || (no bound order && empty selection). So a bound unsaved order
        // keeps the control live even with nothing selected.
        if (row == null || (this.currentOrder == null) && (OrderSelectionState.getInstance().sortedSelectedIds.length == 0)) {
            // Prevent tabbing into disabled controls.
            this.control.setEnabled(false);
            // Clears the control: unchecks buttons, selects "<not set>" in combos, empties text,
            // resets the label colour and removes any hint.
            this.setSelection(false);
            if (this.control instanceof Combo && ((Combo) this.control).getItemCount() > 0) {
                ((Combo) this.control).select(0);
            }
            this.setText("");
            if (this.label != null) {
                this.label.setForeground(Colors.getInstance().FIELD_LABEL_NORMAL);
            }

            // Depending on type of control, do disable actions
            if (this.control instanceof SHintText) {
                SHintText hintText = (SHintText) this.control;
                hintText.setHint(null);
            }
        } else {
            // Enabled only if the row is editable and edits are allowed; see canEnabledRowControl.
            this.control.setEnabled(this.canEnabledRowControl(row));
            if (this.control instanceof Combo) {
                // A read-only drop-down row needs a read-only combo, otherwise the combo stays disabled.
                if (row.isReadOnlyDropDown() && (this.control.getStyle() & SWT.READ_ONLY) == 0) {
                    this.control.setEnabled(false);
                    return;
                }


                // Null choices become an empty list. A read-only drop-down gets "<not set>" in
                // front, so ["A","B"] becomes ["<not set>","A","B"], which matches the index shift
                // in getControlValue.
                String[] dropDownChoices = row.getDisplayDropDownChoices();
                if (dropDownChoices == null) {
                    dropDownChoices = new String[0];
                }
                if (row.isReadOnlyDropDown()) {
                    dropDownChoices = SUtility.join(new String[] { "<not set>" }, dropDownChoices);
                }

                // Items are replaced only when they differ, so an unchanged list is not rebuilt on
                // each refresh.
                if (!Arrays.equals(dropDownChoices, ((Combo) this.control).getItems())) {
                    ((Combo) this.control).setItems(dropDownChoices);
                }

                // On Windows, show 20 items in the drop-down list.
                if (CoreUtil.isWindows()) {
                    ((Combo) this.control).setVisibleItemCount(20);
                }
            }
            if (row.getValueClass() == Boolean.class) {
                // equals(true) autoboxes, so only a Boolean TRUE display value checks the button.
                this.setSelection(row.getDisplayValue().equals(true));
            } else {
                // Maps the display value to a combo index. With choices ["A","B","C"] and display
                // "B", stringFind gives 1 and item 2 is selected. A null or unknown value gives
                // item 0, "<not set>".
                if (row.isReadOnlyDropDown() && this.control instanceof Combo && ((Combo) this.control).getItemCount() > 0) {

                    String[] choices = row.getDropDownChoices();

                    Combo combo = (Combo) this.control;


                    int choice = 0;

                    if (choices != null && choices.length > 0) {
                        // combo item 0 is "<not set>", so choice indexes are shifted by one
                        Object value = row.getDisplayValue();
                        choice = (value == null) ? -1 : SUtility.stringFind(value.toString(), choices);
                        choice = (choice == -1) ? 0 : (choice + 1);

                        // Select is called only when the index changes.
                        if (choice != combo.getSelectionIndex()) {
                            combo.select(choice);
                        }
                    }

                    // a selected value that isn't set on the row is shown in a hint color
                    Color maybeHintColor = (choice == 0 || row.isSet()) ? null : combo.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY);
                    // Dark gray marks a real choice shown for a row that is not set; otherwise
                    // null means the default colour. It is stored so the Deactivate and FocusOut
                    // handlers can restore it after Activate clears it.
                    combo.setForeground(maybeHintColor);
                    this.normalForegroundColor = maybeHintColor;

                } else if (this.control instanceof SHintText) {

                    SHintText hintText = (SHintText) this.control;
                    // The hint shows the display value, blanked when it reads "<not set>" for an
                    // unset row. The text holds the raw value only when the row is set. Text is
                    // replaced only when it differs ignoring case.
                    String display = row.getDisplayValue().toString();
                    if (!row.isSet() && display.equals("<not set>")) {
                        display = "";
                    }
                    hintText.setHint(display);
                    String textValue = row.isSet() ? row.getValue().toString() : "";
                    if (!textValue.equalsIgnoreCase(hintText.getText())) {
                        hintText.setText(textValue);
                    }

                } else if (row.isSet()) {

                    // Plain text and editable combos show the display value when the row is set,
                    // and empty text otherwise.
                    this.setText(row.getDisplayValue().toString());

                } else {
                    this.setText("");
                }
            }

            if (this.label != null) {
                // Any status other than NORMAL gives the label the error colour.
                if (row.getValueStatus() == InspectorRowStatus.NORMAL) {
                    this.label.setForeground(Colors.getInstance().FIELD_LABEL_NORMAL);
                } else {
                    this.label.setForeground(Colors.getInstance().FIELD_LABEL_ERROR);
                }
            }
        }
    }


    /**
     * A null row gives false. The row must be editable, and either OrdersController must report
     * the selected orders editable, or the bound order's getNumberId().longValue(-1) must be -1
     * (editingSplitOrder).
     */
    private boolean canEnabledRowControl(final @Nullable InspectorRowProvider row) {
        if (row == null) {
            return false;
        }

        boolean
                editingSplitOrder = this.currentOrder != null && this.currentOrder.getNumberId().longValue(-1) == -1;
        return (row.isEditable() && (OrdersController.getInstance().isSelectedOrdersEditable() || editingSplitOrder));
    }


    /**
     * Affects only buttons; for other controls it does nothing.
     */
    public void setSelection(final boolean selection) {

        // Depending on the button type, take action
        if (this.control instanceof Button) {
            ((Button) this.control).setSelection(selection);
        }
    }


    /**
     * @param text
     *            String value to set in the control. Null will throw an exception
     */
    public void setText(final @NotNull String text) {
        // Optimization: Don't set if no change.
        if (text.equalsIgnoreCase(this.getText())) {
            // Skips the write when the text matches ignoring case, so a change only in case is not
            // applied. For a Button, getText is null, the test fails, and no branch below matches.
            return;
        }

        // Depending on the text type, take action
        if (this.control instanceof Combo) {
            ((Combo) this.control).setText(text);
        } else if (this.control instanceof Text) {
            ((Text) this.control).setText(text);
        } else if (this.control instanceof SHintText) {

            ((SHintText) this.control).setText(text);
        }
    }


    /**
     * @return the text. or null
     */
    @Nullable
    public String getText() {
        // Depending on the text type, take action
        if (this.control instanceof Combo) {
            return ((Combo) this.control).getText();
        } else if (this.control instanceof Text) {
            return ((Text) this.control).getText();
        } else if (this.control instanceof SHintText) {
            return ((SHintText) this.control).getText();
        }
        // Button or any other non-text control.
        return null;
    }


    /**
     * @param boxNumber
     *            -1 means get first box.
     */
    public void setOrderBox(final int boxNumber) {
        // The box number is stored for getRowByPath, and a "/Boxes/Box <digits>" prefix is
        // renumbered one-based. For example, box 2 gives "/Boxes/Box 3" and -1 gives "/Boxes/Box
        // 1". A prefix with no digits after it is left unchanged by replaceAll.
        this.boxNumber = boxNumber;

        // if row path contains "/Boxes/Box No" - substitute 'No' with current box number
        if (this.rowPath.startsWith("/Boxes/Box ")) {
            this.rowPath = this.rowPath.replaceAll("^/Boxes/Box \\d+", String.format("/Boxes/Box %d", (1 + (boxNumber == -1 ? 0 : boxNumber))));
        }
    }

    
    /**
     * Binds an order that isn't stored in the database yet.
     * 
     * @param currentOrder
     *            order without a database id
     */
    public void setOrder(final @NotNull Order currentOrder) {
        // Orders whose true id is set are rejected; only orders without one can be bound here.
        if (currentOrder.getTrueId().isSet()) {
            throw new IllegalArgumentException("use setOrder(long) to hook up an in database order");

        } else {
            this.currentOrder = currentOrder;
        }

    }


    /**
     * Rebuilds rows from the sorted selected ids, treating null as none. More than 200 ids use a
     * fresh OrderInspectorRowSet. A null or empty model result keeps the existing rows; otherwise
     * the wrappers are copied into a new array.
     */
    private void setRows() {
        long[] newIds = OrderSelectionState.getInstance().sortedSelectedIds;
        if (newIds == null) {
            newIds = new long[0];
        }
        /* too many selected orders: fall back to a plain row set */
        if (newIds.length > 200) {
            OrderInspectorRowSet tmpObj = new OrderInspectorRowSet();
            this.rows = tmpObj.rows;
            return;
        }

        ArrayList<InspectorRowProviderWrapper> allRows = new OrderInspectorModel("orderinspector1").getAllElements(newIds);
        if (allRows == null || allRows.size() == 0) {
            return;
        }
        this.rows = new InspectorRowProvider[allRows.size()];
        for (int i = 0; i < allRows.size(); i++) {
            this.rows[i] = allRows.get(i);
        }
        return;
    }


    public void setRows(InspectorRowProvider[] rows) {
        this.rows = rows;
    }
    
    
    /**
     * Rebuilds from the current selection before returning, so rows set through setRows(array) are
     * replaced whenever the selection yields rows.
     */
    public InspectorRowProvider[] getRows() {
        setRows();
        return rows;
    }

}
