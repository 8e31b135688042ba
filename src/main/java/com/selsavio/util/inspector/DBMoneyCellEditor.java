/*
 * Text cell editor for money values. When its text field gains focus, it calls selectValuePart on
 * a DBMoneyTextFieldController bound to the same field.
 */
package com.selsavio.util.inspector;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

public class DBMoneyCellEditor extends TextCellEditor {

    private Logger trace = Logger.getLogger("trace");

    /**
     * The Text widget TextCellEditor creates in its constructor, kept typed for adding listeners.
     */
    private Text underlyingTextControl;

    public DBMoneyCellEditor(Composite parent) {
        super(parent);
        // The cast holds because TextCellEditor's control is a Text. It must follow super, which
        // creates that control.
        this.underlyingTextControl = (Text) getControl();
        addListeners();
    }

    private void addListeners() {
        underlyingTextControl.addVerifyListener(new Verifier());
        // The controller is built once per editor around the same Text. The focus listener below
        // captures it and keeps it alive.
        final DBMoneyTextFieldController moneyController = new DBMoneyTextFieldController(underlyingTextControl);

        // Runs on every focus gain, so each entry into the cell calls selectValuePart again.
        underlyingTextControl.addListener(SWT.FocusIn, new Listener() {
            public void handleEvent(Event e) {
                moneyController.selectValuePart();
            }
        });

    }


    @SuppressWarnings({"PublicInnerClass"})
    private class Verifier implements VerifyListener {

        public void verifyText(@NotNull VerifyEvent e) {
            // Called each time the text is about to change.
            String value = e.text;

            if ("".equals(value.trim()) || ".".equals(value.trim())) {
                // If text box is empty (no matter before or after the change)
                // or it's a dot, then it's OK.
            }
        }
    }
}
