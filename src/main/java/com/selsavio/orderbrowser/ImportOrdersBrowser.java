/*
 * Builds the SWT widget tree for an order-import window: a four-column grid with a wrapping
 * description label, a search field, a multi-select order table spanning the full width, and a
 * bottom row holding a date-range combo and three push buttons. Fields are protected so a
 * controller in the same package can read them and attach listeners, since this class adds no
 * listeners itself. When the parent is a Shell, the first constructor also installs a
 * File/View/Edit menu bar on it. The second constructor wraps the browser in its own new shell,
 * then sizes, centers and shows it.
 */
package com.selsavio.orderbrowser;

import com.selsavio.util.Native;
import com.selsavio.util.gui.SGuiUtil;
import com.selsavio.util.gui.SwtCombo;
import com.selsavio.util.gui.SwtTable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ImportOrdersBrowser extends Composite
{
	// widget declarations
	protected SwtTable orders;
	protected Label description;
	protected Button viewOrdersButton;
	protected Button importSelectedButton;
	protected Combo dateRangeCombo;

	/**
	 * The menu fields stay null unless createMenuBar has run, which the constructor does only when
	 * the parent is a Shell.
	 */
	protected Menu menuBar;
	protected Menu editMenu;
	protected MenuItem selectAllItem;
	protected MenuItem selectNoneItem;
	protected MenuItem invertSelectionItem;

	protected MenuItem displayImportedItem;
	protected Text searchText;
	protected MenuItem viewOptionsMenuItem;
	protected Menu viewMenu;
	protected Button autoImportButton;

	protected Menu fileMenu;
	protected MenuItem markImportedMenuItem;

	public ImportOrdersBrowser(Composite parent, int style)
	{

		// The composite must exist before initWidgets, because every widget there uses this as its
		// parent.
		super(parent, style);
		this.initWidgets();
		if (parent instanceof Shell)
		{
			((Shell) parent).setMenuBar(this.createMenuBar());
		}
	}

	private void initWidgets()
	{

		//##########################
		// Window Setup
		//##########################

		// Window Layout
		GridLayout l = new GridLayout();
		// Four columns fit each row exactly: description (span 3) plus search field; the table
		// (span 4); then combo, View Orders, Auto Import and Import Selected.
		l.numColumns = 4;
		l.marginHeight = Native.V_MARGIN;
		l.marginWidth = Native.H_MARGIN;
		l.verticalSpacing = Native.V_SPACING;
		this.setLayout(l);

		//##########################
		// Top Description
		//##########################
		this.description = new Label(this, SWT.WRAP);
		// Gives the label its first text before layout data is set; the controller later replaces
		// it through setOrdersName with the importer's name.
		this.setOrdersName("sample");

		GridData gd_description = new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1);
		this.description.setLayoutData(gd_description);

		//##########################
		// Search Field
		//##########################
		this.searchText = new Text(this, SWT.BORDER | SWT.ICON_CANCEL | SWT.ICON_SEARCH | SWT.SEARCH);
		this.searchText.setMessage("Search");

		GridData gd_searchText = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		gd_searchText.widthHint = 170;
		gd_searchText.verticalIndent = 2;
		gd_searchText.horizontalIndent = 5;
		this.searchText.setLayoutData(gd_searchText);

		//##########################
		// Table
		//##########################
		this.orders = new SwtTable(this, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER | SWT.VIRTUAL);
		this.orders.setHeaderVisible(true);
		this.orders.setLinesVisible(true);
		this.orders.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));
		this.orders.setFocus();

		//##########################
		// Bottom Buttons
		//##########################
		this.dateRangeCombo = new SwtCombo(this, SWT.DROP_DOWN | SWT.READ_ONLY);

		this.viewOrdersButton = new Button(this, SWT.PUSH);
		this.viewOrdersButton.setText("View Orders");

		this.autoImportButton = new Button(this, SWT.PUSH);
		this.autoImportButton.setText("Auto Import...");
		this.autoImportButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));

		this.importSelectedButton = new Button(this, SWT.PUSH);
		this.importSelectedButton.setText("Import Selected");
		this.importSelectedButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));

	}

	public void setOrdersName(String ordersName)
	{
		this.description.setText("To view your " + ordersName + " orders, select a range and click View Orders. Next, select the orders you would like to import and click Import Selected.");
		// Re-laying out all descendants recomputes the wrapped label's height when the text length
		// changes.
		this.description.getParent().layout(true, true);
	}

	public ImportOrdersBrowser(Shell parentShell, String ordersName)
	{
		// Passing the new shell to the first constructor makes the Shell check there succeed, so
		// this window always gets the menu bar.
		this (new Shell(parentShell, SWT.SHELL_TRIM), 0);
		Shell shell = (Shell) this.getParent();
		shell.setImage(SGuiUtil.getIconForShell());
		// FillLayout makes the browser composite fill the whole shell.
		shell.setLayout(new FillLayout());
		shell.setText(String.format("%s Orders Import Browser", ordersName));
		shell.setSize(600, 400);
		SGuiUtil.centerShellRelative(shell, parentShell);
		shell.setVisible(true);
	}

	public Menu createMenuBar()
	{
		// The bar is created on this composite's shell, the same one that setMenuBar is called on.
		this.menuBar = new Menu(this.getShell(), SWT.BAR);

		Shell shell = this.getShell();

		// FILE
		MenuItem fileItem = new MenuItem(this.menuBar, SWT.CASCADE);
		fileItem.setText("File");

		this.fileMenu = new Menu(shell, SWT.DROP_DOWN);
		fileItem.setMenu(this.fileMenu);

		this.markImportedMenuItem = new MenuItem(this.fileMenu, SWT.PUSH);
		this.markImportedMenuItem.setText("Mark as Imported");

		// VIEW MENU
		MenuItem viewItem = new MenuItem(this.menuBar, SWT.CASCADE);
		viewItem.setText("View");

		this.viewMenu = new Menu(shell, SWT.DROP_DOWN);
		viewItem.setMenu(this.viewMenu);

		this.displayImportedItem = new MenuItem(this.viewMenu, SWT.CHECK);
		this.displayImportedItem.setText("Display Imported Orders");

		this.viewOptionsMenuItem = new MenuItem(this.viewMenu, SWT.PUSH);
		// MOD1 is Command on macOS and Ctrl elsewhere, giving the View Options shortcut on each
		// platform.
		this.viewOptionsMenuItem.setAccelerator(SWT.MOD1 + 'J');
		this.viewOptionsMenuItem.setText("View Options...");

		// EDIT MENU
		MenuItem editItem = new MenuItem(this.menuBar, SWT.CASCADE);
		editItem.setText("Edit");

		this.editMenu = new Menu(shell, SWT.DROP_DOWN);
		editItem.setMenu(this.editMenu);

		this.selectAllItem = new MenuItem(this.editMenu, SWT.PUSH);
		this.selectAllItem.setText("Select All");

		this.selectNoneItem = new MenuItem(this.editMenu, SWT.PUSH);
		this.selectNoneItem.setText("Select None");

		this.invertSelectionItem = new MenuItem(this.editMenu, SWT.PUSH);
		this.invertSelectionItem.setText("Invert Selection");

		return (this.menuBar);
	}

	/**
	 * The empty override turns off SWT's subclass check for this class.
	 */
	protected void checkSubclass()
	{
		// No check required.
	}
}
