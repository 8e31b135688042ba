/*
 * SWT DateTime in time mode that keeps its own DBTimeOfDay value next to an initialValue used to
 * revert. User edits in the widget update value. Enter, default selection, focus loss and Tab
 * apply it, which also makes it the new initialValue. Escape restores initialValue, and Backspace
 * or Delete replaces value with DBTimeOfDay.of(). Each outcome is reported to the registered
 * EditListeners as applied, cancelled or cleared.
 */
package com.selsavio.util.inspector;

import com.selsavio.cordage.util.dbtypes.DBTimeOfDay;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;

/**
 * This special time editor has no date part but supports tri-state persistence
 * (see {@link DBTimeOfDay} class).
 *
 * Clicking out of the area is like Accept, clicking Esc is like Cancel and Backspace is like clearing the value
 *
 */
public class DBTimeOfDayEditor extends DateTime {

    /**
     * Value restored on Escape; replaced on every setValue, including the one inside apply.
     */
    private DBTimeOfDay initialValue = DBTimeOfDay.now();

    /**
     * Current value, read by getValue. It starts equal to initialValue.
     */
    private DBTimeOfDay value = initialValue;

    @NotNull
    public ArrayList<EditListener> editListeners = new ArrayList<EditListener>();

    public interface EditListener {
        void cancelled();

        void applied();

        void cleared();
    }

    public DBTimeOfDayEditor(Composite parent, int style) {
        // SWT.TIME is always added, so callers cannot switch the widget to date mode.
        super(parent, SWT.TIME | style);

        addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                valueChanged();
            }
        });
        addListener(SWT.DefaultSelection, new Listener() {
            public void handleEvent(Event e) {
                apply();
            }
        });
        // Losing focus applies, which is what ends an edit when the user clicks outside the
        // widget.
        addListener(SWT.FocusOut, new Listener() {
            public void handleEvent(Event e) {
                apply();
            }
        });

        // keyListener is a field initializer, so it has already run and is non-null here even
        // though it is declared below.
        addKeyListener(keyListener);

        // Tabbing out of the editor applies the value.
        addListener(SWT.Traverse, new Listener() {
            public void handleEvent(@NotNull Event e) {
                if (e.detail == SWT.TRAVERSE_TAB_NEXT || e.detail == SWT.TRAVERSE_TAB_PREVIOUS) {
                    apply();
                    // The value is applied and the traversal still proceeds, so focus moves on.
                    e.doit = true;
                }
            }
        });
    }

    public void addEditListener(EditListener l) {
        editListeners.add(l);
    }

    public void removeEditListener(EditListener l) {
        editListeners.remove(l);
    }

    private void valueChanged() {
        updateValueFromView();
    }

    private final KeyListener keyListener = new KeyListener() {
        public void keyPressed(@NotNull KeyEvent e) {
            // Both keys clear the value, and doit=false keeps the key from editing the widget
            // fields.
            if (e.keyCode == SWT.BS || e.keyCode == SWT.DEL) {
                setValueToUnset();
                e.doit = false;
                return;
            } else if (e.character == SWT.CR) {
                apply();
                e.doit = false;
            } else if (e.character == SWT.ESC) {
                cancelEdition();
                e.doit = false;
            }
        }

        public void keyReleased(KeyEvent e) {
        }
    };

    private void cancelEdition() {
        // Restores initialValue and pushes it back into the widget before listeners hear about the
        // cancel.
        value = initialValue;
        updateViewFromValue();
        fireCancelled();
    }

    private void setValueToUnset() {
        // Only value changes here; the widget keeps showing the previous time.
        value = DBTimeOfDay.of();
        fireCleared();
    }

    public void apply() {
        // setValue also overwrites initialValue, so a later Escape reverts to this applied value.
        setValue(value);
        fireApplied();
    }

    private void fireApplied() {
        // A copy is iterated so a listener that removes itself during the callback, as
        // DBTimeOfDayCellEditor does, does not break the loop.
        for (EditListener l : new ArrayList<EditListener>(editListeners)) {
            l.applied();
        }
    }

    private void fireCancelled() {
        for (EditListener l : new ArrayList<EditListener>(editListeners)) {
            l.cancelled();
        }
    }

    private void fireCleared() {
        for (EditListener l : new ArrayList<EditListener>(editListeners)) {
            l.cleared();
        }
    }

    private void updateValueFromView() {
        int hours = getHours();
        int minutes = getMinutes();
        int seconds = getSeconds();
        // Reads all three fields from the widget, so every selection change rebuilds the whole
        // value.
        value = DBTimeOfDay.of(hours, minutes, seconds);
        System.out.println("Value updated: " + this.value);
    }

    public DBTimeOfDay getValue() {
        return value;
    }

    public void setValue(DBTimeOfDay value) {
        // Setting both fields makes the given value the revert target for Escape.
        this.value = value;
        this.initialValue = value;
        updateViewFromValue();
    }

    private void updateViewFromValue() {
        // An unset value is shown as the current time, since the widget cannot display "no time".
        DBTimeOfDay time = value.isSet() ? value : DBTimeOfDay.now();
        setHours(time.getHours());
        setMinutes(time.getMinutes());
        setSeconds(time.getSeconds());
    }

    /**
     * An empty override disables SWT's check that would otherwise reject subclasses of DateTime.
     */
    protected void checkSubclass() {
    } // Allowing to subclass this.


}
