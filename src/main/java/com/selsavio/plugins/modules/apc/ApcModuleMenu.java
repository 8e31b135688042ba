/*
 * Adds a cascading menu entry for the carrier to a parent menu and fills its drop-down. When extra
 * menu descriptors are given, it adds a separator followed by each descriptor's items, then a
 * Settings item that opens the module's account settings. The drop-down is kept so callers can
 * reach it through getMenu.
 */
package com.selsavio.plugins.modules.apc;

import com.selsavio.plugins.PluginUI;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

public class ApcModuleMenu {

	@NotNull
	private final Menu menu;

	public ApcModuleMenu(Menu parent, final ApcShipModule module, ArrayList<PluginUI.MenuDescriptor> adMenus) {
		final Shell shell = parent.getShell();

		MenuItem item = new MenuItem(parent, SWT.CASCADE);
		item.setText("APC Postal Logistics");

		menu = new Menu(shell, SWT.DROP_DOWN);
		item.setMenu(menu);

		if (adMenus.size() > 0) {
			new MenuItem(menu, SWT.SEPARATOR);
			for (PluginUI.MenuDescriptor desc : adMenus) {
				desc.manifest(menu);
			}
		}

		MenuItem settings = new MenuItem(menu, SWT.PUSH);
		settings.setText("Settings");
		settings.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				module.showAccountSettings();
			}
		});
	}
	
	public Menu getMenu() {
		return menu;
	}
}
