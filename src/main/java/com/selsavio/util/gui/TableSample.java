/*
 * Builds a small SWT demo window: a three-column table of name, value and metric cells with an
 * STableCursor over it, where a mouse-down or default-selection event on the cursor starts a cell
 * editor through TableCellEditorController. An in-memory NameValueTable model, backed by a list of
 * NameValueObject rows and described by three SimpleTableColumn definitions, is passed to that
 * controller together with the cursor, the table and a ControlEditor. The visible table rows are
 * filled with fixed text in createComponents and are not read from the model. main opens the
 * composite in a shell, and disposing that shell exits the JVM.
 */
package com.selsavio.util.gui;

import com.selsavio.base.SwtThread;
import com.selsavio.data.DefaultSemiAbstractTableColumn;
import com.selsavio.data.SemiAbstractTableColumn;
import com.selsavio.data.TableCellEditorType;
import com.selsavio.model.SemiAbstractTableModel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ControlEditor;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TableSample extends Composite {
    private Table table;
    private STableCursor     cursor;
    private ControlEditor           editor;
    /**
     * Initialized right after the Composite superclass constructor returns and before the
     * constructor body runs; its two rows have name and value set but metric left null.
     */
    private NameValueTable model=new NameValueTable(createSampleList());

    /**
     * Mutable row holder whose name, value and metric fields are read and written by the model as
     * columns 0, 1 and 2.
     */
    public static class NameValueObject {
        public String name;
        public String value;
        public BigDecimal metric;
    }

    /**
     * Column descriptor whose class, name, editability and unit come from the constructor; the
     * description repeats the name, the editor type is always TEXT and the drop-down choices are
     * always an empty array.
     */
    public static class SimpleTableColumn extends DefaultSemiAbstractTableColumn {
        private Class columnClass;
        private String name;
        private boolean editable;
        private String unit;

        public SimpleTableColumn(String name, Class columnClass, boolean editable, String unit) {
            this.columnClass = columnClass;
            this.name = name;
            this.editable = editable;
            this.unit = unit;
        }

        @Override
        public Class getColumnClass() {
            return columnClass;
        }

        @Override
        public String getColumnName() {
            return name;
        }

        @Override
        public boolean isEditable() {
            return editable;
        }

        @Override
        public String getColumnUnit() {
            return unit;
        }

        @Override
        public String getColumnDescription() {
            return getColumnName();
        }

        @Override
        @NotNull
        public TableCellEditorType getTableCellEditorType() {
            return TableCellEditorType.TEXT;
        }

        @Override
        @NotNull
        public String[] getDropDownChoices() {
            return new String[0];
        }
    }

    @Nullable
    public static final SemiAbstractTableColumn NameColumn = new SimpleTableColumn("Name", String.class, true,null);
    @Nullable
    public static final SemiAbstractTableColumn ValueColumn = new SimpleTableColumn("Value",String.class,true, null);
    /**
     * The three shared descriptors are all editable, have a null unit and hold String, String and
     * BigDecimal values.
     */
    public static final SemiAbstractTableColumn MetricColumn = new SimpleTableColumn("Metric",BigDecimal.class, true,null);


	/**
	 * Table model over a list of NameValueObject rows; the list is kept by reference, so rows
	 * added to it later change getRowCount.
	 */
	private static class NameValueTable extends SemiAbstractTableModel {
    	private List<NameValueObject> list;

    	private NameValueTable(List<NameValueObject> list) {
    		this.list=list;
    	}

    	/**
    	 * Array order fixes the column indices that getValueAt and setValueAt switch on: 0 Name, 1
    	 * Value, 2 Metric.
    	 */
    	public static final SemiAbstractTableColumn[] columns = new SemiAbstractTableColumn[]{NameColumn,ValueColumn,MetricColumn};

    	@Override
		public void removeRows(int[] rows) {

		}

    	@Override
		public SemiAbstractTableColumn[] getAvailableColumns() {
    		return columns;
    	}

        @Override
    	public int getRowCount() {
    		return list.size();
    	}

    	@Override
    	public Object getValueAt(int rowIndex, int columnIndex) {
    		NameValueObject nvo=list.get(rowIndex);
    		Object value=null;
    		// Any column index other than 0, 1 or 2 falls through and returns null; a row index
    		// outside the list makes list.get throw IndexOutOfBoundsException.
    		switch (columnIndex) {
    		case 0:
    			value=nvo.name;
    			break;
    		case 1:
    			value=nvo.value;
    			break;
    		case 2:
    			value=nvo.metric;
    			break;
    		}

       		return value;
    	}

    	@Override
    	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    		NameValueObject nvo=list.get(rowIndex);
     		// The casts throw ClassCastException on a wrong type, for example a String passed for
     		// column 2, while null passes and clears the field; other column indices are ignored.
     		switch (columnIndex) {
    		case 0:
    			 nvo.name=(String)aValue;
    			break;
    		case 1:
    			nvo.value=(String) aValue;
    			break;
    		case 2:
       			nvo.metric=(BigDecimal)aValue;
    			break;
    		}
       	}

        @Override
        public boolean hasContentProposalsForColumn(int columnIndex) {
            // Only the Name column offers proposals, the fixed list One, Two, Three; every other
            // column defers to the superclass.
            return columnIndex == 0;
        }

        @Override
        public String[] getContentProposalsForColumn(int columnIndex) {
            if (columnIndex == 0) return new String[]{"One", "Two", "Three"};
            return super.getContentProposalsForColumn(columnIndex);
        }
    }


	public TableSample(Composite parent) {
		super(parent, SWT.NONE);
        // Makes all three available columns active, so the active set matches the columns array.
        model.setActiveColumns(model.getAvailableColumns());
		createComponents();
	}


	private List<NameValueObject> createSampleList()
	{
		List<NameValueObject> list=new ArrayList<NameValueObject>();
		NameValueObject nvo=new NameValueObject();
		nvo.name="One";
		nvo.value="V1";
		list.add(nvo);
		nvo=new NameValueObject();
		nvo.name="Two";
		nvo.value="V2";
		list.add(nvo);
		return list;
	}

	private void createComponents() {
		GridLayout gl=new GridLayout();
		// Single-column grid with 10 pixels above, 15 below and 20 on the left and right.
		gl.numColumns=1;
		gl.marginTop=10;
		gl.marginBottom=15;
		gl.marginWidth=20;
		setLayout(gl);
		// Create the table object and add all of the values
		table = new Table(this, SWT.BORDER);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		// Create the cursor and the editor
		cursor = new STableCursor(table, SWT.NONE);
		// The editor is attached to the cursor rather than the table; the grab flags make the
		// editor control fill the cursor's bounds, but never narrower than 50 pixels.
		editor = new ControlEditor(cursor);
		editor.grabHorizontal = true;
		editor.grabVertical = true;
		editor.minimumWidth = 50;

		// Header columns are created in the same order as the model's columns array.
		TableColumn nameColumn = new TableColumn(table, SWT.NONE);
		nameColumn.setText("Name");
		nameColumn.setWidth(90);

		TableColumn valueColumn = new TableColumn(table, SWT.NONE);
		valueColumn.setText("Value");
		valueColumn.setWidth(90);

		TableColumn metricColumn = new TableColumn(table, SWT.NONE);
		metricColumn.setText("Metric");
		metricColumn.setWidth(90);

		// Cell texts are written straight onto the items; the metric texts 1.0 and 3.5 exist only
		// in the widget, since the model rows have null metrics.
		TableItem i1 = new TableItem(table,SWT.NONE);
		i1.setText(0,"One");
		i1.setText(1,"V1");
		i1.setText(2,"1.0");
		TableItem i2 = new TableItem(table,SWT.NONE);
		i2.setText(0,"Two");
		i2.setText(1,"V2");
		i2.setText(2,"3.5");


		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Both listeners lead to startCellEditor, so a click and a default selection on the cursor
		// behave the same.
		cursor.addListener(SWT.MouseDown,
			new Listener() {
				public void handleEvent(Event e) {
					handleCursorMouseDown();
				}
			}
		);

		cursor.addListener(SWT.DefaultSelection,
			new Listener() {
				public void handleEvent(Event e) {
					handleCursorDefaultSelection();
				}
			}
		);

	}

	public void handleCursorMouseDown() {
		startCellEditor();
	}

	public void handleCursorDefaultSelection() {
		startCellEditor();
	}

	private void startCellEditor()
	{
		// A new controller is built on every activation from the same cursor, table, editor and
		// model.
		TableCellEditorController tableCellEditorController = new TableCellEditorController(cursor, table, editor, model);
		tableCellEditorController.createEditor();
	}


	public static void main(String[] args) {
		SwtThread.launchInDebugEnvironment(new Runnable() {
			public void run() {
				openInShell();
			}
		});
	}

	/**
	 * Ends the whole JVM with status 0, not just this window.
	 */
	public void handleExit() {
		System.exit(0);
	}

	private static void openInShell() {
		// Display.getCurrent is the display of the calling thread, so this must run on a thread
		// that owns a Display.
		Shell shell = new Shell(Display.getCurrent(), SWT.SHELL_TRIM);
		shell.setLayout(new FillLayout());

		shell.setText("Table Sample");
		shell.setSize(320,200);
		final TableSample w = new TableSample(shell);
		// Closing the shell disposes it, which triggers handleExit and stops the process.
		shell.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event e) {
				w.handleExit();
			}
		});

		SGuiUtil.centerShellRelative(shell, null);
		shell.open();
	}

}
