/*
 * Adds an OrderMotion cascade under a parent menu, with Import Orders, an Update Orders submenu
 * (All Shipped, Selected) and Settings. Its actions pass to the export module or open dialogs. A
 * keyed import first makes sure the settings are configured, opening the settings dialog if
 * needed, and then shows the input dialog.
 */
package com.selsavio.plugins.modules.ordermotion;

import com.selsavio.base.MainFrame;
import com.selsavio.ui.messageconsole.MessageConsole;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

public class OrderMotionMenu {

	@NotNull
	private final Menu menu;
	private final Shell shell;

	private Menu updateMenu;

	private OrderMotionExportModule orderMotion;

	public OrderMotionMenu(Menu parent, OrderMotionExportModule orderMotion) {

		this.orderMotion = orderMotion;

		// The dropdowns are created on the parent's shell, which SWT requires for menus attached
		// to its items.
		shell = parent.getShell();

		MenuItem rootItem = new MenuItem(parent, SWT.CASCADE);
		rootItem.setText("OrderMotion");

		menu = new Menu(shell, SWT.DROP_DOWN);
		rootItem.setMenu(menu);

		// Items appear in the order they are created: import, update, separator, then settings.
		initImportMenu();
		initUpdateMenu();

		new MenuItem(menu, SWT.SEPARATOR);

		MenuItem settingsItem = new MenuItem(menu, SWT.PUSH);
		settingsItem.setText("Settings");
		settingsItem.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				orderMotion.openSettings();
			}
		});
	}

	private void doKeyedImport() {
		// The second check reads the settings after the dialog's open() returns. If they are still
		// unconfigured, an error is logged to the message console and no input dialog appears.
		if (!OrderMotionSettings.isConfigured()) {
			new OrderMotionSettingsDialog(MainFrame.getShell()).open();
			if (!OrderMotionSettings.isConfigured()) {
				MessageConsole.addLineToHeader("Import Error", "OrderMotion Error", "Orders cannot be imported from Order Motion because no HTTPBizID has been entered.");
				return;
			}
		}
		new OrderMotionKeyedInputDialog(MainFrame.getShell()).open();
	}

	private void initImportMenu() {

		MenuItem importItem = new MenuItem(menu, SWT.PUSH);
		importItem.setText("Import Orders");
		// MOD1 is SWT's main modifier, Ctrl on most platforms and Command on macOS, so the
		// shortcut is that key with Shift and K.
		importItem.setAccelerator(SWT.MOD1 | SWT.SHIFT | 'K');
		importItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doKeyedImport();
			}
		});

	}

	private void initUpdateMenu() {
		MenuItem updateItem = new MenuItem(menu, SWT.CASCADE);
		updateItem.setText("Update Orders");

		updateMenu = new Menu(shell, SWT.DROP_DOWN);
		updateItem.setMenu(updateMenu);

		MenuItem allShipped = new MenuItem(updateMenu, SWT.PUSH);
		allShipped.setText("All Shipped");
		allShipped.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event e) {
				orderMotion.doUpdateAllShipped();
			}
		});

		MenuItem selected = new MenuItem(updateMenu, SWT.PUSH);
		selected.setText("Selected");
		selected.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event e) {
				orderMotion.doUpdateSelected();
			}
		});
	}

	public Menu getMenu() { return menu; }
}
