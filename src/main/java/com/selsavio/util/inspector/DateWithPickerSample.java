/*
 * Runs a standalone SWT window that shows a date editor with a picker next to a time-of-day
 * editor, laid out in a row, and prints the date editor's activate, deactivate and focus events to
 * standard output. The main method creates the display and shell first and stores the shell in a
 * static field, because the composite's constructor passes that shell on to the date editor. It
 * then runs the event loop until the shell is disposed.
 */
package com.selsavio.util.inspector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class DateWithPickerSample extends Composite {

  /**
   * Read by createComponents and passed to the date editor, so it must be assigned before any
   * DateWithPickerSample is built; otherwise the editor receives null.
   */
  private static Shell main;
  private DateEditorWithPicker dateEditor;
  private DBTimeOfDayEditor timeEditor;

  public DateWithPickerSample(Composite parent, int style) {
    super(parent, style);
    RowLayout parentMgr = new RowLayout();
    this.setLayout(parentMgr);

    createComponents();
  }

  private void createComponents() {
    dateEditor = new DateEditorWithPicker(this, main, SWT.NONE);
    timeEditor = new DBTimeOfDayEditor(this, SWT.NONE);

    // Activate and Deactivate only print a line that includes the editor's current visibility,
    // which makes the order of events easy to follow on the console.
    dateEditor.addListener(SWT.Activate, new Listener() {
      @Override
      public void handleEvent(Event e) {
        dateEditorActivated();
      }
    });
    dateEditor.addListener(SWT.Deactivate, new Listener() {
      @Override
      public void handleEvent(Event e) {
        dateEditorDeactivated();
      }
    });

    // Passes null so the editor starts without a date value.
    dateEditor.setDate(null);

    dateEditor.setLayoutData(new RowData());

    dateEditor.addFocusListener(new FocusListener() {
      public void focusGained(FocusEvent e) {
        System.out.println("Focus gained");
      }

      public void focusLost(FocusEvent e) {
        System.out.println("Focus lost");
      }

    });
  }

  public void dateEditorActivated() {
    System.out.println("Date Editor Widget is Activated. Visible: " + dateEditor.getVisible());
  }

  public void dateEditorDeactivated() {
    System.out.println("Date Editor Widget is Deactivated. Visible: " + dateEditor.getVisible());
  }

  public static void main(String[] args) {
    Display display = new Display();
    // Assigned before the composite is constructed, because createComponents reads this field.
    main = new Shell(display);
    main.setText("Shell");
    main.setSize(200, 200);
    DateWithPickerSample dateWithPicker = new DateWithPickerSample(main, SWT.NONE);
    dateWithPicker.setBounds(20, 14, 320, 100);
    main.pack();
    main.open();
    while (!main.isDisposed()) {
      // This is the usual SWT loop: it dispatches pending events, sleeps while the queue is empty,
      // and stops once the shell is closed.
      if (!display.readAndDispatch()) display.sleep();
    }
    // Frees the display's operating-system resources after the window is gone.
    display.dispose();
  }
}
