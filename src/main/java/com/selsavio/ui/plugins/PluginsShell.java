/*
 * Builds a window that lists modules in a two-column table, with add and remove buttons under the
 * table, a Close button and a View menu holding a check item for built-in modules. The constructor
 * builds all widgets and then sets the shell's two-column grid layout. The header row, the framed
 * table area and the Close button each span both columns, so each fills a full row. No listeners
 * are attached and no rows are added here. Instead, the protected getters hand the table, buttons
 * and menu item to other code, which attaches behaviour and fills the rows.
 */
package com.selsavio.ui.plugins;

import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.ui.Images;
import com.selsavio.util.Native;
import com.selsavio.util.gui.ButtonCompositeBar;
import com.selsavio.util.gui.CustomButton;
import com.selsavio.util.gui.SGuiUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class PluginsShell extends Shell {
	private MenuItem showBuiltInMenuItem;
	private CustomButton removePluginButton;
	private CustomButton addPluginButton;
	private Button closeButton;
	private Table table;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		try {
			Display display = Display.getDefault();
			// Display.getActiveShell returns null when no shell is active at startup, so in that
			// case the preview gets a top-level shell with no parent.
			PluginsShell shell = new PluginsShell(display.getActiveShell(), SWT.SHELL_TRIM);
			shell.open();
			shell.layout();
			// Standard SWT event loop: it dispatches events until the shell is disposed, sleeping
			// whenever the queue is empty.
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
	 * Create the shell.
	 */
	public PluginsShell(Shell parent, int style) {
		super(parent, style);

		// Widgets are created before the shell's layout is set. This order is harmless because the
		// layout is only computed when the shell is opened or laid out, and the children's
		// GridData is read at that point.
		createContents();

		GridLayout gridLayout = new GridLayout();
		gridLayout.marginWidth = Native.H_MARGIN;
		gridLayout.marginHeight = Native.V_MARGIN;
		gridLayout.numColumns = 2;
		setLayout(gridLayout);
	}

	/**
	 * Create contents of the shell.
	 */
	protected void createContents() {
		setText("ReadyShipper Modules");
		setSize(500, 375);
		setImage(SGuiUtil.getIconForShell());

		Composite headerComposite = new Composite(this, SWT.NONE);
		headerComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		GridLayout headerLayout = new GridLayout();
		headerLayout.numColumns = 2;
		headerLayout.marginHeight = 0;
		headerLayout.marginBottom = 5;
		headerComposite.setLayout(headerLayout);

		Label label = new Label(headerComposite, SWT.NONE);
		label.setImage(Images.imageWithName("/com/selsavio/images/icons/component_48.png"));

		Label pluginsAreUsedLabel = new Label(headerComposite, SWT.WRAP);
		GridData gd_pluginsAreUsedLabel = new GridData(SWT.FILL, SWT.TOP, true, false);
		// A width hint of 450 gives the wrapping label a fixed width to wrap at, so its height
		// grows with the text instead of the label stretching into one long line.
		gd_pluginsAreUsedLabel.widthHint = 450;
		pluginsAreUsedLabel.setLayoutData(gd_pluginsAreUsedLabel);
		pluginsAreUsedLabel.setText("Modules are used to extend the functionality of ReadyShipper. Your installed modules are listed below. To install a new module, just double click the module file.");

		// This bordered composite holds the table and the button bar with zero margins and zero
		// vertical spacing, so the two read as one framed control.
		Composite composite = new Composite(this, SWT.BORDER);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		GridLayout gl_composite = new GridLayout(1, false);
		gl_composite.marginWidth = 0;
		gl_composite.marginHeight = 0;
		gl_composite.verticalSpacing = 0;
		composite.setLayout(gl_composite);

		table = new Table(composite, SWT.FULL_SELECTION);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// On Mac the table is shifted up by one pixel inside the frame, and on every other
		// platform it is not shifted.
		gridData.verticalIndent = CoreUtil.isMac() ? -1 : 0;
		table.setLayoutData(gridData);

		TableColumn moduleNameTableColumn = new TableColumn(table, SWT.NONE);
		moduleNameTableColumn.setWidth(147);
		moduleNameTableColumn.setText("Module Name");
		SGuiUtil.remember(getClass(), moduleNameTableColumn);

		TableColumn descriptionTableColumn = new TableColumn(table, SWT.NONE);
		descriptionTableColumn.setWidth(294);
		descriptionTableColumn.setText("Description");
		SGuiUtil.remember(getClass(), descriptionTableColumn);

		// The add and remove buttons come from the shared button bar instead of being created
		// here, and both are enabled no matter what, if anything, is selected in the table.
		ButtonCompositeBar bar = new ButtonCompositeBar(composite, SWT.NONE);
		bar.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
		addPluginButton = bar.getAddButton();
		addPluginButton.setEnabled(true);

		removePluginButton = bar.getRemoveButton();
		removePluginButton.setEnabled(true);

		closeButton = new Button(this, SWT.NONE);
		GridData gd_closeButton = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 2, 1);
		closeButton.setLayoutData(gd_closeButton);
		closeButton.setText("Close");

		Menu menu = new Menu(this, SWT.BAR);
		setMenuBar(menu);

		MenuItem viewMenuItem = new MenuItem(menu, SWT.CASCADE);
		viewMenuItem.setText("View");

		Menu viewSubMenu = new Menu(viewMenuItem);
		viewMenuItem.setMenu(viewSubMenu);

		// A CHECK menu item toggles its own state when clicked, and other code reads that state
		// through getShowBuiltInMenuItem.
		showBuiltInMenuItem = new MenuItem(viewSubMenu, SWT.CHECK);
		showBuiltInMenuItem.setText("Show Built In Modules");
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	/**
	 * Each getter returns a widget field set in createContents, so it is null only if called
	 * before the constructor has run.
	 */
	protected Button getCloseButton() {
		return closeButton;
	}

	protected CustomButton getAddPluginButton() {
		return addPluginButton;
	}

	protected CustomButton getRemovePluginButton() {
		return removePluginButton;
	}

	protected Table getTable() {
		return table;
	}

	protected MenuItem getShowBuiltInMenuItem() {
		return showBuiltInMenuItem;
	}
}
