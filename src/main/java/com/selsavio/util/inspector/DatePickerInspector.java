/*
 * An always-on-top shell holding a calendar, placed just under a DateTime and moved whenever that
 * control or the top-level shell moves or resizes. Calendar selections made by the user are passed
 * on through the onDateChangeInUI callback. Dates written by setDate are clamped to now or later
 * and raise a guard flag so they are not passed on.
 */
package com.selsavio.util.inspector;

import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An on-top shell with a calendar, kept just below the inspected date control.
 */
public class DatePickerInspector extends Shell {

    private DateTime inspectingControl;

    private DateTime calendar;

    /**
     * Run after each user selection in the calendar; may be left null.
     */
    public Runnable onDateChangeInUI;

    /**
     * True while setDate writes to the calendar, so that write is not reported as a user change.
     */
    private boolean changingDateNotInUI = false;

    public DatePickerInspector(@Nullable Shell topLevelShell, @NotNull final DateTime inspectingControl) {
        super(topLevelShell, SWT.ON_TOP);
        // The null check comes after super and throws AssertionError for a missing shell.
        if (topLevelShell == null) {
            throw new AssertionError("Top level shell should be set");
        }
        this.inspectingControl = inspectingControl;
        setLayout(new FillLayout());
        createComponents();
        // Sizes the shell to the calendar's preferred size once; it is not resized later.
        pack();

        inspectingControl.addListener(SWT.Resize, new Listener() {
            public void handleEvent(Event e) {
                updatePickerLocation();
            }
        });
        inspectingControl.addListener(SWT.Move, new Listener() {
            public void handleEvent(Event e) {
                updatePickerLocation();
            }
        });

        // Listening to the top-level shell keeps the picker under the control when the whole
        // window moves.
        topLevelShell.addListener(SWT.Resize, new Listener() {
            public void handleEvent(Event e) {
                updatePickerLocation();
            }
        });
        topLevelShell.addListener(SWT.Move, new Listener() {
            public void handleEvent(Event e) {
                updatePickerLocation();
            }
        });

        calendar.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                dateChanged();
            }
        });

        // Places the picker once at construction, before any move or resize event arrives.
        updatePickerLocation();
    }

    private void createComponents() {
        calendar = new DateTime(this, SWT.CALENDAR);
    }

    protected void dateChanged() {
        if (changingDateNotInUI) {
            return;
        }

        // null-checked because the owner assigns this public field after construction.
        if (onDateChangeInUI != null) {
            onDateChangeInUI.run();
        }
    }

    /**
     * Places the picker just below the inspected control.
     */
    protected void updatePickerLocation() {
        // Move and resize events can arrive after either widget is disposed, so positioning stops
        // then.
        if (inspectingControl.isDisposed() || isDisposed()) {
            return;
        }

        Point topLeft = inspectingControl.toDisplay(1, 1);
        // For example, a control at display (100, 200) with height 24 gives (101, 201) from
        // toDisplay, so the picker is placed at (104, 228).
        Point underRightCorner = new Point(topLeft.x + 3, topLeft.y + inspectingControl.getSize().y + 3);
        setLocation(underRightCorner);
    }

    @SuppressWarnings({"ConstantConditions"})
    public void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
        // Allowing for this subclass
    }

    protected DateTime getCalendar() {
        return calendar;
    }

    protected void setDate(@Nullable Date date) {
        // The finally clears the guard even if writing to the calendar throws.
        changingDateNotInUI = true;
        try {
            // Don't allow to set a date before the current time
            if (date != null && date.before(new Date())) {
                date = new Date();
            }
            // A null date reaches the shared helper, which shows the current date.
            DateEditorWithPicker.setDateTimeFromDate(calendar, date);
        } finally {
            changingDateNotInUI = false;
        }
    }

    protected Date getDate() {
        // Uses the same conversion as the editor field, so both controls yield dates built the
        // same way.
        return DateEditorWithPicker.getDateFromDateTime(calendar);
    }
}
