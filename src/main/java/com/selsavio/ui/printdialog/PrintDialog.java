/*
 * Builds a dialog that lists orders in a three-column table, Primary Id, Order Number and Notes,
 * under a wrapped explanatory header, with Cancel, Save to PDF and Print buttons. Unlike the other
 * windows in this document, it holds its Shell in a field instead of extending Shell. The
 * constructor builds every widget at once, but the window is only shown when open is called. The
 * class attaches no listeners and adds no rows, leaving the table and buttons to a controller
 * through the protected getters. After close, the shell and all its widgets are disposed, so the
 * same instance cannot be shown again.
 */
package com.selsavio.ui.printdialog;

import com.swtdesigner.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class PrintDialog {
	private Button cancelButton;
	private Button saveToPdfButton;
	private Button printButton;
	private Composite headerComposite;
	private Composite buttonRowComposite;
	private Table table;

	/**
	 * Created in createContents, which the constructor calls, and the parent of every widget in
	 * the dialog.
	 */
	protected Shell shell;

	public PrintDialog(Shell parent, int style) {
		createContents(parent, style);
	}

	public PrintDialog(Shell parent) {
		// SWT.NONE gives a shell with no trim flags. Callers wanting a titled or modal window must
		// use the two-argument constructor.
		this(parent, SWT.NONE);
	}

	/**
	 * setVisible shows the shell without the focus and activation steps that Shell.open also
	 * performs. This method returns right away and does not run an event loop.
	 */
	public void open() {
		shell.setVisible(true);
		shell.layout();
	}

	/**
	 * Disposing the shell also disposes every child, so the getters return disposed widgets after
	 * this call.
	 */
	protected void close() {
		shell.dispose();
	}

	protected Shell getShell() {
		return shell;
	}

	protected void createContents(Shell parent, int style) {
		shell = new Shell(parent, style);
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginWidth = 15;
		gridLayout.marginHeight = 15;
		shell.setLayout(gridLayout);
		// A fixed starting size of 469 by 287. The table is the only part that grabs space in both
		// directions, so it takes whatever height the header and button row leave.
		shell.setSize(469, 287);
		shell.setText("Print or Save Order Forms");

		headerComposite = new Composite(shell, SWT.NONE);
		GridData gd_headerComposite = new GridData(SWT.FILL, SWT.CENTER, true, false);
		headerComposite.setLayoutData(gd_headerComposite);
		GridLayout gridLayout_1 = new GridLayout();
		gridLayout_1.numColumns = 2;
		headerComposite.setLayout(gridLayout_1);

		Label label = new Label(headerComposite, SWT.NONE);
		label.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, false));
		// The icon is loaded by name relative to the PrintDialog class's package.
		label.setImage(SWTResourceManager.getImage(PrintDialog.class, "Print30.png"));

		Label theOrdersBelowLabel = new Label(headerComposite, SWT.WRAP);
		GridData gd_theOrdersBelowLabel = new GridData(SWT.FILL, SWT.TOP, true, false);
		theOrdersBelowLabel.setLayoutData(gd_theOrdersBelowLabel);
		theOrdersBelowLabel.setText("The orders below were selected to print. Some orders may not be printable at this time. If this is the case the note column will contain additional information.");

		table = new Table(shell, SWT.BORDER);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// All three columns start at 100 pixels, and the controller packs them to fit once rows
		// have been added.
		TableColumn newColumnTableColumn = new TableColumn(table, SWT.NONE);
		newColumnTableColumn.setWidth(100);
		newColumnTableColumn.setText("Primary Id");

		TableColumn newColumnTableColumn_1 = new TableColumn(table, SWT.NONE);
		newColumnTableColumn_1.setWidth(100);
		newColumnTableColumn_1.setText("Order Number");

		TableColumn newColumnTableColumn_2 = new TableColumn(table, SWT.NONE);
		newColumnTableColumn_2.setWidth(100);
		newColumnTableColumn_2.setText("Notes");

		buttonRowComposite = new Composite(shell, SWT.NONE);
		GridData gd_buttonRowComposite = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		buttonRowComposite.setLayoutData(gd_buttonRowComposite);
		GridLayout gridLayout_2 = new GridLayout();
		gridLayout_2.marginWidth = 0;
		gridLayout_2.marginHeight = 0;
		gridLayout_2.numColumns = 3;
		buttonRowComposite.setLayout(gridLayout_2);

		cancelButton = new Button(buttonRowComposite, SWT.NONE);
		cancelButton.setLayoutData(new GridData());
		cancelButton.setText("Cancel");

		saveToPdfButton = new Button(buttonRowComposite, SWT.NONE);
		saveToPdfButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
		saveToPdfButton.setText("Save to PDF");

		printButton = new Button(buttonRowComposite, SWT.NONE);
		// Making Print the default button means pressing Enter in the dialog triggers it.
		shell.setDefaultButton(printButton);
		printButton.setLayoutData(new GridData());
		printButton.setText("Print");
		// Tab order runs Print, Save to PDF, Cancel, which reverses the visual left-to-right
		// order. The shell's tab list puts the button row ahead of the table, so keyboard focus
		// reaches the buttons first.
		buttonRowComposite.setTabList(new Control[] { printButton, saveToPdfButton, cancelButton });
		shell.setTabList(new Control[] { buttonRowComposite, table });
	}

	protected Button getCancelButton() {
		return cancelButton;
	}

	protected Button getSaveToPdfButton() {
		return saveToPdfButton;
	}

	protected Button getPrintButton() {
		return printButton;
	}

	protected Table getTable() {
		return table;
	}
}
