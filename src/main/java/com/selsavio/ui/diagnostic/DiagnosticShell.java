/*
 * Builds the diagnostics window: a header with an image and a note, a tab folder with a six-column
 * statistics table and a four-column network table, a row with the repair and label-image buttons
 * and a log-level combo, and the export and dismiss buttons. The window has no behaviour of its
 * own; DiagnosticController takes the widgets through the getters and attaches content providers,
 * label providers and listeners. The column order in each table must match the column indexes used
 * by the controller's label providers. main shows the window on its own.
 */
package com.selsavio.ui.diagnostic;

import com.swtdesigner.SWTResourceManager;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class DiagnosticShell extends Shell {
	private Button dismissButton;
	private Button repairDatabaseButton;
	private Button exportLogsAndButton;
	private TableViewer infoViewer;
	private Combo logLevelsCombo;
	/**
	 * The SWT table inside infoViewer, used to add the statistics columns and set header and grid
	 * lines.
	 */
	private Table table;
	private Button lcosButton;
	private Table table_2;
	/**
	 * The Network tab's viewer, returned by getNetworkTableViewer and filled by the controller's
	 * refresh.
	 */
	private TableViewer table_1;

	/**
	 * Launch the application.
	 * @param args
	 */
	public static void main(String[] args) {
		try {
			Display display = Display.getDefault();
			DiagnosticShell shell = new DiagnosticShell(display.getActiveShell(), SWT.SHELL_TRIM);
			shell.open();
			shell.layout();
			while (!shell.isDisposed()) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Create the shell.
	 */
	public DiagnosticShell(Shell shell, int style) {
		// The widgets get their GridData before the shell's grid layout is set; this works because
		// layout data is only read when the shell is laid out.
		super(style);
		createContents();
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.marginWidth = 15;
		gridLayout.marginHeight = 15;
		setLayout(gridLayout);
	}

	/**
	 * Create contents of the shell.
	 */
	protected void createContents() {
		setText("ReadyShipper Diagnostic Console");
		// The controller's setDefaultViewBounds uses the same 543 by 400 size.
		setSize(543, 400);

		Composite headerComposite = new Composite(this, SWT.NONE);
		// Spans both columns of the shell grid so the header sits centred above the tab folder.
		GridData gd_headerComposite = new GridData(SWT.CENTER, SWT.TOP, true, false);
		gd_headerComposite.horizontalSpan = 2;
		headerComposite.setLayoutData(gd_headerComposite);
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.horizontalSpacing = 10;
		gridLayout.numColumns = 2;
		headerComposite.setLayout(gridLayout);

		Label label = new Label(headerComposite, SWT.WRAP);
		// The image is loaded as a resource next to this class.
		label.setImage(SWTResourceManager.getImage(DiagnosticShell.class, "Burn60.png"));

		Label theDiagnosticConsoleLabel = new Label(headerComposite, SWT.WRAP);
		theDiagnosticConsoleLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false));
		theDiagnosticConsoleLabel.setText("The diagnostic console provides insight into the inner workings of ReadyShipper, and is sometimes used during support phone calls. If you opened the console by mistake, just close it using the dismiss button below.");

		TabFolder tabFolder = new TabFolder(this, SWT.NONE);
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

		TabItem tbtmStatistics = new TabItem(tabFolder, SWT.NONE);
		tbtmStatistics.setText("Statistics");

		// The six columns below, from Property to Total, match indexes 0 to 5 in
		// StatisticsTableLabelProvider.
		infoViewer = new TableViewer(tabFolder, SWT.BORDER);
		table = infoViewer.getTable();
		tbtmStatistics.setControl(table);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		TableColumn newColumnTableColumn = new TableColumn(table, SWT.NONE);
		newColumnTableColumn.setWidth(100);
		newColumnTableColumn.setText("Property");

		TableColumn newColumnTableColumn_3 = new TableColumn(table, SWT.NONE);
		newColumnTableColumn_3.setWidth(80);
		newColumnTableColumn_3.setText("Current");

		TableColumn newColumnTableColumn_1 = new TableColumn(table, SWT.NONE);
		newColumnTableColumn_1.setWidth(80);
		newColumnTableColumn_1.setText("1 Min. Avg.");

		TableColumn newColumnTableColumn_2 = new TableColumn(table, SWT.NONE);
		newColumnTableColumn_2.setWidth(80);
		newColumnTableColumn_2.setText("5 Min. Avg.");

		TableColumn newColumnTableColumn_4 = new TableColumn(table, SWT.NONE);
		newColumnTableColumn_4.setWidth(80);
		newColumnTableColumn_4.setText("Max.");

		TableColumn newColumnTableColumn_5 = new TableColumn(table, SWT.NONE);
		newColumnTableColumn_5.setWidth(80);
		newColumnTableColumn_5.setText("Total");

		Composite composite_1 = new Composite(tabFolder, SWT.NONE);
		composite_1.setLayout(new TableColumnLayout());

		table_2 = new Table(composite_1, SWT.BORDER | SWT.FULL_SELECTION);
		table_2.setHeaderVisible(true);
		table_2.setLinesVisible(true);

		TabItem tbtmNetwork = new TabItem(tabFolder, SWT.NONE);
		tbtmNetwork.setText("Network");

		Composite composite_2 = new Composite(tabFolder, SWT.NONE);
		tbtmNetwork.setControl(composite_2);
		TableColumnLayout tcl_composite_2 = new TableColumnLayout();
		composite_2.setLayout(tcl_composite_2);

		// Columns match indexes 0 to 3 in NetworkTableLabelProvider. Under TableColumnLayout,
		// Connection has weight 1 with an 80-pixel minimum, so it takes the spare width, while the
		// other three keep a resizable 80 pixels each.
		TableViewer tableViewer = new TableViewer(composite_2, SWT.BORDER | SWT.FULL_SELECTION);
		table_1 = tableViewer;
		table_1.getTable().setHeaderVisible(true);
		table_1.getTable().setLinesVisible(true);

		TableViewerColumn tableViewerColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnConnection = tableViewerColumn.getColumn();
		tcl_composite_2.setColumnData(tblclmnConnection, new ColumnWeightData(1, 80, true));
		tblclmnConnection.setText("Connection");

		TableViewerColumn tableViewerColumn_1 = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnInfo = tableViewerColumn_1.getColumn();
		tcl_composite_2.setColumnData(tblclmnInfo, new ColumnPixelData(80, true, true));
		tblclmnInfo.setText("Address");

		TableViewerColumn tableViewerColumn_5 = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnState = tableViewerColumn_5.getColumn();
		tcl_composite_2.setColumnData(tblclmnState, new ColumnPixelData(80, true, true));
		tblclmnState.setText("State");

		TableViewerColumn tableViewerColumn_4 = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnNewColumn = tableViewerColumn_4.getColumn();
		tcl_composite_2.setColumnData(tblclmnNewColumn, new ColumnPixelData(80, true, true));
		tblclmnNewColumn.setText("Notifications");

		Composite composite = new Composite(this, SWT.NONE);
		GridData gd_composite = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gd_composite.horizontalSpan = 2;
		composite.setLayoutData(gd_composite);
		GridLayout gridLayout_1 = new GridLayout();
		gridLayout_1.marginHeight = 0;
		gridLayout_1.marginWidth = 0;
		// The five cells are the repair button, the label-image button, an empty spacer label, the
		// "Log Level:" label and the combo. The label grabs spare width and aligns right, which
		// pushes it and the combo to the right edge.
		gridLayout_1.numColumns = 5;
		composite.setLayout(gridLayout_1);

		repairDatabaseButton = new Button(composite, SWT.NONE);
		repairDatabaseButton.setText("Repair Database");
		this.lcosButton = new Button(composite, SWT.NONE);
		lcosButton.setText("Update Label Images");

		new Label(composite, SWT.NONE);

		Label logLevelsLabel = new Label(composite, SWT.NONE);
		logLevelsLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
		logLevelsLabel.setText("Log Level:");

		logLevelsCombo = new Combo(composite, SWT.READ_ONLY);
		// The item order matters: the controller maps index 0 to Level.INFO and any other index to
		// Level.DEBUG. No item is selected at first.
		logLevelsCombo.setItems(new String[] {"INFO", "DEBUG"});
		logLevelsCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		exportLogsAndButton = new Button(this, SWT.NONE);
		// Export grabs the spare width of the first shell column and aligns right, which places it
		// just to the left of Dismiss in the second column.
		GridData gd_exportLogsAndButton = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1);
		gd_exportLogsAndButton.verticalIndent = 5;
		gd_exportLogsAndButton.widthHint = 150;
		exportLogsAndButton.setLayoutData(gd_exportLogsAndButton);
		exportLogsAndButton.setText("Export Support Data");

		dismissButton = new Button(this, SWT.NONE);
		GridData gd_dismissButton = new GridData(SWT.RIGHT, SWT.BOTTOM, false, false);
		gd_dismissButton.widthHint = 100;
		dismissButton.setLayoutData(gd_dismissButton);
		dismissButton.setText("Dismiss");
	}

	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	/**
	 * These getters are protected, which still lets DiagnosticController use them because it is in
	 * the same package.
	 */
	protected TableViewer getInfoViewer() {
		return infoViewer;
	}

	protected Button getExportLogsAndButton() {
		return exportLogsAndButton;
	}

	protected Button getRepairDatabaseButton() {
		return repairDatabaseButton;
	}

	protected Button getLcosButton() {
		return lcosButton;
	}

	protected Combo getLogLevelsCombo() {
		return logLevelsCombo;
	}

	protected Button getDismissButton() {
		return dismissButton;
	}

	/**
	 * Public, unlike the other getters.
	 */
	public TableViewer getNetworkTableViewer() {
		return table_1;
	}
}
