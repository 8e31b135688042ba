/*
 * Builds the window that lists recipes: an icon and wrapped text across the top, a bordered panel
 * with a checkbox table and add and remove buttons under it, and an Import/Export row at the
 * bottom. The constructor sets up a two-column grid and then calls createContents to fill it. The
 * widgets a caller must react to are kept in fields and handed out through protected getters, so
 * another class can attach behaviour to them.
 */
package com.selsavio.plugins.scripting;

import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.ui.Images;
import com.selsavio.util.Native;
import com.selsavio.util.gui.ButtonCompositeBar;
import com.selsavio.util.gui.CustomButton;
import com.selsavio.util.gui.SGuiUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class RecipeDialogShell extends Shell {
	private Button importButton;
	private CustomButton removeButton;
	private CustomButton newButton;
	private Button exportButton;

	/**
	 * Launch the application.
	 * 
	 * @param args
	 */
	public static void main(String args[]) {
		// Standalone launch: opens the shell and runs the usual SWT loop, dispatching events and
		// sleeping when none are queued, until the window is disposed.
		try {
			Display display = Display.getDefault();
			RecipeDialogShell shell = new RecipeDialogShell(display.getActiveShell(), SWT.SHELL_TRIM);
			shell.open();
			shell.layout();
			while (!shell.isDisposed()) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Create the dialog.
	 * @param parent
	 * @param style
	 */
	public RecipeDialogShell(Shell parent, int style) {
		super(parent, style);
		this.setMinimumSize(new Point(400, 210));
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.horizontalSpacing = Native.H_SPACING;
		gridLayout.marginWidth = Native.H_MARGIN;
		gridLayout.marginHeight = Native.V_MARGIN;
		// The layout is set before createContents, so every child it adds is placed in this
		// two-column grid.
		this.setLayout(gridLayout);
		createContents();
	}

	/**
	 * Create contents of the dialog.
	 */
	protected void createContents() {
		setText("Recipes");
		setSize(600, 300);
		
		Label labelIcon = new Label(this, SWT.NONE);
		labelIcon.setImage(Images.imageWithName("/com/selsavio/images/icons/label_48.png"));
		
		Label lblRecipesAutomateRepetitive = new Label(this, SWT.WRAP);
		// The width hint caps the preferred width at 360 pixels, so the text wraps into lines
		// instead of widening the window, while fill and grab still let it grow with the shell.
		GridData gd_lblRecipesAutomateRepetitive = new GridData(SWT.FILL, SWT.TOP, true, false);
		gd_lblRecipesAutomateRepetitive.widthHint = 360;
		lblRecipesAutomateRepetitive.setLayoutData(gd_lblRecipesAutomateRepetitive);
		lblRecipesAutomateRepetitive.setText("Recipes automate repetitive tasks for you and can be applied to orders on a one-by-one basis, in batch or on import.");
		
		Composite tableWrapper = new Composite(this, SWT.BORDER);
		// Spans both columns and grabs all spare space, so the table area is what grows when the
		// window is resized; the 10-pixel indent separates it from the header row.
		GridData tableWrapperGridData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		tableWrapperGridData.verticalIndent = 10;
		tableWrapper.setLayoutData(tableWrapperGridData);
		// Zero margins and spacing let the table and the button bar sit flush inside the one
		// border.
		GridLayout tableWrapperLayout = new GridLayout(1, false);
		tableWrapperLayout.marginWidth = 0;
		tableWrapperLayout.marginHeight = 0;
		tableWrapperLayout.verticalSpacing = 0;
		tableWrapper.setLayout(tableWrapperLayout);
		
		// MULTI lets several rows be selected at once, and CHECK puts a checkbox in each row.
		table = new Table(tableWrapper, SWT.MULTI | SWT.CHECK | SWT.FULL_SELECTION);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		GridData gd_table = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd_table.minimumHeight = 110;
		// When CoreUtil.isMac() is true the table is shifted up by one pixel; otherwise it gets no
		// indent.
		gd_table.verticalIndent = (CoreUtil.isMac() ? -1 : 0);
		table.setLayoutData(gd_table);
		
		TableColumn nameColumn = new TableColumn(table, SWT.NONE);
		nameColumn.setWidth(153);
		nameColumn.setText("Recipe Name");
		// Each column is passed to SGuiUtil.remember with this class, after its default width has
		// been set.
		SGuiUtil.remember(getClass(), nameColumn);
		
		TableColumn descriptionColumn = new TableColumn(table, SWT.NONE);
		descriptionColumn.setWidth(333);
		descriptionColumn.setText("Description");
		SGuiUtil.remember(getClass(), descriptionColumn);
		
		ButtonCompositeBar buttonsBar = new ButtonCompositeBar(tableWrapper, SWT.NONE);
		buttonsBar.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
		// Both buttons come from the bar and are enabled from the start, whatever the table
		// selection is.
		newButton = buttonsBar.getAddButton();
		newButton.setEnabled(true);
		removeButton = buttonsBar.getRemoveButton();
		removeButton.setEnabled(true);
		
		Composite buttonRow = new Composite(this, SWT.NONE);
		// Left-aligned across both columns and not grabbing space, so Import and Export keep their
		// 90-pixel widths at the bottom left.
		buttonRow.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		GridLayout buttonRowLayout = new GridLayout();
		buttonRowLayout.marginWidth = 0;
		buttonRowLayout.marginHeight = 0;
		buttonRowLayout.numColumns = 2;
		buttonRow.setLayout(buttonRowLayout);
		
		importButton = new Button(buttonRow, SWT.NONE);
		GridData gd_importButton = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd_importButton.widthHint = 90;
		importButton.setLayoutData(gd_importButton);
		importButton.setText("Import...");
		
		exportButton = new Button(buttonRow, SWT.NONE);
		GridData gd_exportButton = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd_exportButton.widthHint = 90;
		exportButton.setLayoutData(gd_exportButton);
		exportButton.setText("Export...");

	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
	protected Button getExportButton() {
		return exportButton;
	}
	protected CustomButton getNewButton() {
		return newButton;
	}
	protected CustomButton getRemoveButton() {
		return removeButton;
	}
	private Table table;
	protected Table getTable() {
		return table;
	}
	protected Button getImportButton() {
		return importButton;
	}
}
