/*
 * Date editor built from a date-mode DateTime plus a floating DatePickerInspector calendar window.
 * Values are copied between the two in both directions. The two guard flags keep programmatic
 * updates from being treated as user edits. Two focus flags, read one event-loop turn later,
 * decide whether focus has really left both controls before the calendar is hidden. Keys and
 * double-click end an edit through commit. Any date before now is replaced with the current date
 * and time.
 */
package com.selsavio.util.inspector;

import java.util.Calendar;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This composite contains two controls: DateTime and DatePicker.
 *
 * When the DateTime or this composite is activated, DatePicker is shown.
 * When the focus leaves both DateTime and DatePicker, DatePicker window
 * is hidden.
 *
 */
public class DateEditorWithPicker extends Composite {

    private DateTime dateTime;

    /**
     * True after a clear or a null setDate, and getDate then returns null. It is reset when the
     * user picks a date.
     */
    private boolean valueIsNull = false;

    @Nullable
    private Date initialValue;

    @Nullable
    private DatePickerInspector datePicker;

    /**
     * Set by the owner and run by commit; it may be null.
     */
    public Runnable commitAction;

    /**
     * Set while this class writes to the DateTime, so dateChanged ignores those writes.
     */
    private boolean dateTimeIsChangingNotInUI = false;

    /**
     * Starts true because the DateTime is expected to hold focus when editing starts.
     */
    private boolean focusIsOnDateTime = true;

    private boolean focusIsOnDatePickerCalendar = false;

    public DateEditorWithPicker(Composite parent, @Nullable Shell topLevelShellForPicker, int style) {
        super(parent, style);
        if (topLevelShellForPicker == null) {
            throw new AssertionError("Top level shell should be specified");
        }
        setLayout(new FillLayout());

        dateTime = new DateTime(this, SWT.DATE);
        // The picker is parented to the top-level shell rather than this composite, so it can
        // float outside the cell's bounds.
        datePicker = new DatePickerInspector(topLevelShellForPicker, dateTime);
        
        // Activating either the composite or the DateTime shows the picker.
        addListener(SWT.Activate, new Listener() {
            public void handleEvent(Event e) {
                openPicker();
            }
        });
        dateTime.addListener(SWT.Activate, new Listener() {
            public void handleEvent(Event e) {
                openPicker();
            }
        });
        dateTime.addListener(SWT.FocusIn, new Listener() {
            public void handleEvent(Event e) {
                dateTimeFocusIn();
            }
        });
        dateTime.addListener(SWT.FocusOut, new Listener() {
            public void handleEvent(Event e) {
                dateTimeFocusOut();
            }
        });
        datePicker.getCalendar().addListener(SWT.FocusIn, new Listener() {
            public void handleEvent(Event e) {
                datePickerCalendarFocusIn();
            }
        });
        datePicker.getCalendar().addListener(SWT.FocusOut, new Listener() {
            public void handleEvent(Event e) {
                datePickerCalendarFocusOut();
            }
        });
        // Moving or resizing the editor keeps the picker aligned under it.
        addListener(SWT.Resize, new Listener() {
            public void handleEvent(Event e) {
                datePicker.updatePickerLocation();
            }
        });
        addListener(SWT.Move, new Listener() {
            public void handleEvent(Event e) {
                datePicker.updatePickerLocation();
            }
        });
        
        dateTime.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                dateChanged();
            }
        });

        final KeyListener keyListener = new KeyListener() {
            public void keyPressed(@NotNull KeyEvent e) {
                if (e.keyCode == SWT.BS || e.keyCode == SWT.DEL) {
                    valueIsNull = true;
                    // setValueInternal(null) makes getDate return null while the widget shows the
                    // current date. commit then lets the owner read that null.
                    setValueInternal(null);
                    commit();
                    e.doit = false;
                    return;
                } else if (e.character == SWT.CR) {
                    commit();
                    e.doit = false;
                } else if (e.character == SWT.ESC) {
                    // The edit is reverted before commit, so the owner applies initialValue rather
                    // than the edited date.
                    setValueInternal(initialValue); // revert the edit
                    commit();
                    e.doit = false;
                }
            }

            public void keyReleased(KeyEvent e) {
            }
        };

        dateTime.addKeyListener(keyListener);
        // Escape does not close the picker window.
        datePicker.addListener(SWT.Traverse, new Listener() {
            public void handleEvent(@NotNull Event e) {
                if (e.detail == SWT.TRAVERSE_ESCAPE) {
                    e.doit = false;
                }
            }
        });

        // The same key handling applies when the calendar has focus.
        datePicker.getCalendar().addKeyListener(keyListener);


        datePicker.getCalendar().addListener(SWT.MouseDoubleClick, new Listener() {
            public void handleEvent(Event e) {
                doubleClick();
            }
        });

        // A date picked in the calendar is copied into the editor.
        datePicker.onDateChangeInUI = new Runnable() {
            public void run() {
                setValueInternal(datePicker.getDate());
            }
        };
    }

    private void dateTimeFocusIn() {
        focusIsOnDateTime = true;
    }

    private void dateTimeFocusOut() {
        focusIsOnDateTime = false;
        // We'd hide calendar if the focus lost control, but in a next turn
        // to give the picker calendar a chance to get focus instead.
        getDisplay().asyncExec(new Runnable() {
            public void run() {
                // When focus moves from the DateTime to the calendar, FocusIn on the calendar sets
                // its flag before this runs, so the picker stays open. The picker hides only when
                // neither flag is true.
                if (!focusIsOnDateTime && !focusIsOnDatePickerCalendar) {
                    hidePicker();
                }
            }
        });
    }

    private void datePickerCalendarFocusIn() {
        focusIsOnDatePickerCalendar = true;
    }

    private void datePickerCalendarFocusOut() {
        focusIsOnDatePickerCalendar = false;
        // We'd hide calendar if the focus lost control, but in a next turn
        // to give DateTime a chance to get focus instead.
        getDisplay().asyncExec(new Runnable() {
            public void run() {
                if (!focusIsOnDateTime && !focusIsOnDatePickerCalendar) {
                    hidePicker();
                }
            }
        });
    }

    private void doubleClick() {
        commit();
    }

    private void openPicker() {
        // The picker can be disposed before this editor is, so visibility calls are skipped in
        // that case.
        if (datePicker.isDisposed()) {
            return;
        }

        // The picker is repositioned before being shown so it appears under the current bounds.
        datePicker.updatePickerLocation();
        datePicker.setVisible(true);
    }

    protected void hidePicker() {
        if (datePicker.isDisposed()) {
            return;
        }
        datePicker.setVisible(false);
    }

    // Called when the value in the date field was changed.
    // dateTimeIsChangingNotInUI is checked to ignore changes
    // made by setValueInternal rather than by the user.
    private void dateChanged() {
        if (dateTimeIsChangingNotInUI) {
            return;
        }

        valueIsNull = false;
        // For example, stepping the day back to yesterday puts the current date and time back in
        // the field.
        if (getDate().before(new Date())) {
            // Don't allow to set a date before the current time
            setDateTimeFromDate(dateTime, new Date());
        }
        // getDate is read after the possible clamp, so the calendar shows the corrected date.
        datePicker.setDate(getDate());
    }

    private void commit() {
        // Hiding still happens when no owner action is set.
        if (commitAction != null) {
            commitAction.run();
        }
        hidePicker();
    }

    private void setValueInternal(@Nullable Object value) {
        valueIsNull = (value == null);

        // The finally resets the guard even if the cast or a widget call throws, so later user
        // edits are not ignored.
        dateTimeIsChangingNotInUI = true;
        try {
            // A non-Date argument fails here with ClassCastException.
            Date date = (Date) value;

            setDateTimeFromDate(dateTime, date);
            datePicker.setDate(date);
        } finally {
            dateTimeIsChangingNotInUI = false;
        }
    }

    protected static void setDateTimeFromDate(@NotNull DateTime dateTime, @Nullable Date date) {
        // A null or past date is never written to a widget; either becomes the current date and
        // time.
        if (date == null || date.before(new Date())) {
            // A null or past date is shown as the current date.
            date = new Date();
        }

        Calendar c = Calendar.getInstance();
        c.clear();
        c.setTime(date);

        // Calendar.MONTH is zero-based, and so is the month of SWT DateTime, so it is passed
        // without an offset.
        dateTime.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
        dateTime.setTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
    }

    protected static Date getDateFromDateTime(@NotNull DateTime dateTime) {
        Calendar c = Calendar.getInstance();
        // Fields not set below, such as milliseconds, stay zero because of clear.
        c.clear();
        c.set(Calendar.DATE, dateTime.getDay());
        c.set(Calendar.MONTH, dateTime.getMonth());
        c.set(Calendar.YEAR, dateTime.getYear());

        c.set(Calendar.HOUR_OF_DAY, dateTime.getHours());
        c.set(Calendar.MINUTE, dateTime.getMinutes());

        // Month and year are set once more after the time fields
        c.set(Calendar.MONTH, dateTime.getMonth());
        c.set(Calendar.YEAR, dateTime.getYear());

        return c.getTime();
    }

    // ===== Direct access to date and time ====================================


    public void setDate(@Nullable Date date) {
        // Past dates are clamped before being stored as initialValue, so Escape never reverts to a
        // past date.
        if (date != null && date.before(new Date())) {
            date = new Date();
        }
        initialValue = date;
        setValueInternal(date);
    }

    @Nullable
    public Date getDate() {
        // When not cleared, the value is rebuilt from the DateTime fields on every call.
        return valueIsNull ? null : getDateFromDateTime(dateTime);
    }

    public void finish() {
        // Called by the owner after committing, so the floating calendar does not outlive the
        // edit.
        hidePicker();
    }
}
