/*
 * Chooses and drives the JFace cell editor for each inspector row, based on the row's value class,
 * its drop-down choices and whether it can be edited. All editors are created once on the viewer's
 * control, and the numeric ones get verify listeners that block typed text their parsers reject.
 * getValue converts a row's value into the form the chosen editor expects. setValue sends a
 * changed value through a BatchEditTask and disables the inspector view until the task's finish
 * callback re-enables it on the SWT thread and forces a refresh. Subclasses may hook
 * prepareToSetValue and finishSetValue, which batchSet hands to the task as callbacks for row
 * providers.
 */
package com.selsavio.util.inspector;

import com.google.common.base.Objects;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.base.RSObject;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.dbtypes.DBDecimal;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.dbtypes.DBTimeOfDay;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.cordage.util.inspector.InspectorRowProvider;
import com.selsavio.cordage.util.inspector.InspectorRowProviderWrapper;
import com.selsavio.util.SUtility;
import com.selsavio.util.gui.NativeComboBoxCellEditor;

import java.math.BigInteger;
import java.util.Date;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Generic Inspector Editing Support
 */
public abstract class InspectorEditingSupport extends EditingSupport {
  /**
   * The read-only drop-down gets this as an extra first entry, so index 0 means unset and real
   * choices start at index 1.
   */
  private static final String VALUE_NOT_SET = "<not set>";

  protected CellEditor readOnlyTextEditor;
  protected CellEditor textEditor;
  protected CellEditor bigIntegerEditor;
  protected CellEditor dbDecimalEditor;
  protected CellEditor dbWeightEditor;
  protected CellEditor booleanEditor;
  protected NativeComboBoxCellEditor readOnlyDropDownEditor;
  protected NativeComboBoxCellEditor dropDownEditor;

  protected final Inspector inspector;
  /**
   * Set when a batch edit starts and cleared in its finish callback; setValue drops values while
   * it is set.
   */
  protected boolean ignore = false;
  private TextCellEditor dbMoneyEditor;
  private DateCellEditor dateEditor;
  private DBTimeOfDayCellEditor timeEditor;

  /**
   * The control of the editor last saved through saveCellEditorValue, passed on to BatchEditTask.
   */
  private Control editorControl;

  public InspectorEditingSupport(Inspector inspector, @NotNull ColumnViewer viewer) {
    super(viewer);

    this.inspector = inspector;

    // Editors need a parent composite, so they are built only when the viewer has a control;
    // otherwise every editor field stays null.
    if (viewer.getControl() != null) {
      wireUI(viewer);
    }
  }

  /**
   * Creates the cell editors and their input validation.
   *
   * @param viewer
   */
  private void wireUI(@NotNull ColumnViewer viewer) {
    readOnlyTextEditor = new TextCellEditor((Composite) viewer.getControl(),
                                            SWT.WRAP | SWT.READ_ONLY | SWT.SINGLE);

    textEditor = new TextCellEditor((Composite) viewer.getControl(),
                                    SWT.WRAP | SWT.SINGLE);

    bigIntegerEditor = new TextCellEditor((Composite) viewer.getControl());

    dbDecimalEditor = new TextCellEditor((Composite) viewer.getControl());

    dbWeightEditor = new TextCellEditor((Composite) viewer.getControl());

    booleanEditor = new CheckboxCellEditor((Composite) viewer.getControl());

    dbMoneyEditor = new DBMoneyCellEditor((Composite) viewer.getControl());

    readOnlyDropDownEditor = new NativeComboBoxCellEditor((Composite) viewer.getControl(),
                                                          new String[] {}, false);

    readOnlyDropDownEditor.getCombo().setVisibleItemCount(10);

    dropDownEditor = new NativeComboBoxCellEditor((Composite)viewer.getControl(),
                                                  new String[] {}, true);

    dropDownEditor.getCombo().setVisibleItemCount(10);

    dateEditor = new DateCellEditor((Composite) viewer.getControl(), viewer.getControl().getShell());

    timeEditor = new DBTimeOfDayCellEditor((Composite) viewer.getControl());

    ((Text) bigIntegerEditor.getControl()).addVerifyListener(new VerifyListener() {
      @Override
      public void verifyText(@NotNull VerifyEvent e) {
        // e.text is only the fragment being inserted, so each keystroke or paste is parsed on its
        // own rather than the whole field. Blank text, including a deletion, always passes.
        String value = e.text;
        if ("".equals(value.trim())) {
          return;
        }
        try {
          new BigInteger(value);
        } catch (NumberFormatException ex) {
          e.doit = false;
        }
      }
    });
    ((Text) dbWeightEditor.getControl()).addVerifyListener(new VerifyListener() {
      @Override
      public void verifyText(@NotNull VerifyEvent e) {
        String value = e.text;
        if ("".equals(value.trim())) {
          return;
        }

        // A lone dot is let through so a decimal point can be typed before its digits.
        if (".".equals(value.trim())) {
          return;
        }

        try {
          // The parse only tests the syntax; its result is discarded and the pounds unit has no
          // effect on the check.
          DBWeight.of(value, DBWeight.Unit.LBS);
        } catch (NumberFormatException ex) {
          e.doit = false;
        }
      }
    });
    ((Text) dbDecimalEditor.getControl()).addVerifyListener(new VerifyListener() {
      @Override
      public void verifyText(@NotNull VerifyEvent e) {
        String value = e.text;
        if ("".equals(value.trim())) {
          return;
        }

        if (".".equals(value.trim())) {
          return;
        }

        try {
          DBDecimal.of(value);
        } catch (NumberFormatException ex) {
          e.doit = false;
        }
      }
    });
  }

  /**
   * Sends a synthetic FocusOut to each live editor control, so every editor listening for lost
   * focus reacts as if focus had left it.
   */
  public void deactivate() {
    for (CellEditor editor : new CellEditor[] {
      readOnlyTextEditor,
      textEditor,
      bigIntegerEditor,
      dbDecimalEditor,
      dbWeightEditor,
      booleanEditor,
      readOnlyDropDownEditor,
      dropDownEditor,
      dbMoneyEditor,
      dateEditor,
      timeEditor
    }) {
      if ((editor.getControl() != null) &&
          !editor.getControl().isDisposed()) {
        editor.getControl().notifyListeners(SWT.FocusOut, new Event());
      }
    }
  }

  @Override
  protected boolean canEdit(Object element) {
    InspectorRowProvider source = (InspectorRowProvider) element;

    // Editing opens for editable rows, and also for non-editable rows whose value class is not
    // Boolean; those rows get the read-only text editor. Non-editable Boolean rows never open an
    // editor.
    return _canEdit(element) || (source.getValueClass() != Boolean.class);
  }

  private boolean _canEdit(Object element) {
    InspectorRowProvider source = (InspectorRowProvider) element;

    return inspector.getModel().isEditable() && source.isEditable();
  }

  @Override
  protected CellEditor getCellEditor(Object element) {
    // Non-editable rows get the read-only text editor before any of the type checks are made.
    if (!_canEdit(element)) {
      return readOnlyTextEditor;
    }

    InspectorRowProvider source = (InspectorRowProvider) element;

    if (source.getValueClass() == BigInteger.class) {
      return bigIntegerEditor;
    } else if (source.getValueClass() == DBDecimal.class) {
      return dbDecimalEditor;
    } else if (source.getValueClass() == DBWeight.class) {
      return dbWeightEditor;
    } else if ((source.getValueClass() == Boolean.class) ||
               (source.getValueClass() == DBBoolean.class)) {
      return booleanEditor;
    } else if (source.getValueClass() == DBMoney.class) {
      return dbMoneyEditor;
    } else if (source.getValueClass() == Date.class) {
      return dateEditor;
    } else if (source.getValueClass() == DBTimeOfDay.class) {
      return timeEditor;
    } else {
      // Any other value class gets a drop-down when choices exist and a plain text editor
      // otherwise.
      String[] choices = source.getDropDownChoices();

      if ((choices != null) && (choices.length > 0)) {
        if (source.isReadOnlyDropDown()) {
          // Example: choices {A, B} become {<not set>, A, B} in the read-only list, while the
          // editable list shows the choices unchanged.
          choices = SUtility.join(new String[] { VALUE_NOT_SET }, choices);
          readOnlyDropDownEditor.setItems(choices);
          return readOnlyDropDownEditor;
        } else {
          dropDownEditor.setItems(choices);
          return dropDownEditor;
        }
      }
    }

    return textEditor;
  }

  @Nullable
  @Override
  protected Object getValue(Object element) {
    InspectorRowProvider source = (InspectorRowProvider) element;

    // The read-only editor shows the display string of a value that is set, and empty text
    // otherwise.
    if (!_canEdit(element)) {
      return source.isSet() ? RSObject.toDisplayString(source.getValue()) : "";
    }

    String[] choices = source.getDropDownChoices();

    // Returns an index into the list with the prepended entry: a value equal to choices[1] gives
    // 2, and a null or unmatched value gives 0, the not-set entry.
    if ((choices != null) && (choices.length > 0) && source.isReadOnlyDropDown()) {
      int choice = 0;
      String value = (source.getValue() != null) ? source.getValue().toString() : null;

      for (int i = 0; i < choices.length; i++) {
        if (choices[i].equals(value)) {
          choice = 1 + i;  // readOnly drop-down is prepended with 'not set'
          break;
        }
      }

      return choice;
    }

    if (source.getValueClass() == Boolean.class) {
      return source.getValue();
    } else if (source.getValueClass() == DBBoolean.class) {
      // Reads the display value rather than the raw value, and converts it with
      // booleanValue(false) for the checkbox.
      return ((DBBoolean) source.getDisplayValue()).booleanValue(false);
    } else if (source.getValueClass() == Date.class) {
      return source.getValue();
    } else if (source.getValueClass() == DBTimeOfDay.class) {
      return source.getValue();
    } else if (source.isSet()) {
      return RSObject.toDisplayString(source.getValue());
    }

    // Unset values are shown as empty text.

    return "";
  }

  protected void prepareToSetValue(InspectorRowProvider source) {
  }

  protected void finishSetValue(InspectorRowProvider source) {
  }

  @Override
  protected void setValue(Object element, Object value) {
    if (!_canEdit(element)) {
      return;
    }

    // Compares against getValue so an edit that leaves the value unchanged starts no batch task.
    // The read-only drop-down editor hands back the entry's text, so its not-set entry left
    // selected where getValue gives index 0 is no change either.
    Object current = getValue(element);
    if (Objects.equal(current, value) || (VALUE_NOT_SET.equals(value) && Objects.equal(current, 0))) {
      return;
    }

    // A batch is already running, so this value is dropped rather than queued.
    if (ignore) {
      return;
    }

    ignore = true;
    final long t1 = System.currentTimeMillis();
    final InspectorRowProviderWrapper source = (InspectorRowProviderWrapper) element;
    final Shell shell = inspector.getView().getShell();
    final Composite inspectorView = inspector.getView();

    if (inspectorView != null) {
      // A disabled view blocks further edits until the finish callback enables it again.
      inspectorView.setEnabled(false);
    }

    final BatchEditTask task = batchSet(shell, source, value);
    task.setOnFinishCallback(new Runnable() {
      @Override
      public void run() {
        // The finish callback may run off the UI thread, so widget work is posted back with
        // asyncExec.
        SwtThread.asyncExec(new Runnable() {
          @Override
          public void run() {
            if ((inspectorView != null) &&
                !inspectorView.isDisposed()) {
              inspectorView.setEnabled(true);
            }

            // Forced so that a pushed update override cannot suppress the refresh. ignore is
            // cleared only after the view is enabled again and refreshed.
            inspector.update(true);
            ignore = false;
            CoreUtil.multiTock(t1, 100, String.format("Edit %s of %s inspector rows",
                                                      source, task.getResult()));
          }
        });
      }
    });
  }

  /**
   * Wraps the two hook methods as InspectorRowProviderRunnables and passes them, together with the
   * last editor control, the row wrapper and the new value, to BatchEditTask.batchSet; the task it
   * returns is passed back to the caller.
   */
  @Nullable
  public BatchEditTask batchSet(@NotNull Shell shell,
                                @NotNull InspectorRowProviderWrapper source,
                                @Nullable Object value) {
    return BatchEditTask.batchSet(shell,
                                  editorControl,
                                  new InspectorRowProviderRunnable() {
                                    @Override
                                    public void run(InspectorRowProvider provider) {
                                      prepareToSetValue(provider);
                                    }
                                  },
                                  new InspectorRowProviderRunnable() {
                                    @Override
                                    public void run(InspectorRowProvider provider) {
                                      finishSetValue(provider);
                                    }
                                  },
                                  source,
                                  value);
  }

  /**
   * Records the editor's control before calling setValue, so that batchSet can pass it to the
   * task.
   */
  protected void saveCellEditorValue(CellEditor cellEditor, ViewerCell cell) {
    editorControl = cellEditor.getControl();
    Object value = cellEditor.getValue();
    setValue(cell.getElement(), value);
  }
}
