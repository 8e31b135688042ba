/*
 * Builds a standalone SWT window titled "Recipes" whose client area is split by a vertical sash
 * into a scrollable list on top and, below, a multi-line text field beside a column of Create,
 * Import... and Export... buttons. The constructor creates and lays out every widget, then
 * createContents sets the title and initial size. main creates the shell on the default display,
 * opens it and runs the event loop until the shell is disposed.
 */
package com.selsavio.plugins.scripting;

import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

public class RecipeSettingsDialogShellDraft extends Shell {

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Any exception thrown while building the shell or running the loop is printed, and main
		// then returns.
		try {
			Display display = Display.getDefault();
			RecipeSettingsDialogShellDraft shell = new RecipeSettingsDialogShellDraft(display);
			shell.open();
			shell.layout();
			// readAndDispatch returns false when no event is queued, and sleep then blocks until
			// one arrives, so the loop waits instead of spinning.
			while (!shell.isDisposed()) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@NotNull
	private final Text text;
	
	/**
	 * Create the shell.
	 */
	public RecipeSettingsDialogShellDraft(Display display) {
		// SHELL_TRIM gives the window a title bar, the close, minimise and maximise controls, and
		// a resizable border.
		super(display, SWT.SHELL_TRIM);
		GridLayout gridLayout = new GridLayout(1, false);
		// With zero spacing and margins, the sash fills the shell's whole client area.
		gridLayout.horizontalSpacing = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		setLayout(gridLayout);
		
		SashForm sashForm = new SashForm(this, SWT.VERTICAL);
		sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		ListViewer listViewer = new ListViewer(sashForm, SWT.V_SCROLL);
		listViewer.getList();
		
		Composite composite = new Composite(sashForm, SWT.NONE);
		// The grid has two columns, with the text field in the first and the three buttons stacked
		// in the second.
		composite.setLayout(new GridLayout(2, false));
		
		text = new Text(composite, SWT.BORDER | SWT.MULTI);
		// The vertical span of 3 lets the text field cover the rows of all three buttons, so each
		// button lands in column two on its own row.
		text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 3));
		
		Button btnCreate = new Button(composite, SWT.NONE);
		GridData gd_btnCreate = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		// All three buttons use the same 80-pixel width hint, so they line up as one column.
		gd_btnCreate.widthHint = 80;
		btnCreate.setLayoutData(gd_btnCreate);
		btnCreate.setText("Create");
		
		Button btnImport = new Button(composite, SWT.NONE);
		GridData gd_btnImport = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_btnImport.widthHint = 80;
		btnImport.setLayoutData(gd_btnImport);
		btnImport.setText("Import...");
		
		Button btnExport = new Button(composite, SWT.NONE);
		// The Export button is aligned to the top of its row, while the two buttons above it are
		// centred vertically.
		GridData gd_btnExport = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
		gd_btnExport.widthHint = 80;
		btnExport.setLayoutData(gd_btnExport);
		btnExport.setText("Export...");
		// setWeights needs one weight per sash child, so it runs only after both children exist;
		// weights 1 and 1 give the list and the lower pane equal heights.
		sashForm.setWeights(new int[] { 1, 1});
		createContents();
	}

	/**
	 * Create contents of the shell.
	 */
	protected void createContents() {
		setText("Recipes");
		setSize(450, 300);
	}

	/**
	 * SWT's default check throws when a class outside SWT's own packages extends Shell, so the
	 * constructor would fail without this empty override.
	 */
	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
