/*
 * Builds an "XML" cascade submenu with three push items, Selected, All and Shipped, each starting
 * an export of a different set of order ids. Selected and All read ids from the module's program
 * interface, and Shipped reads them from the OrderBuffer shipped search set. When a set is empty,
 * the handler shows an error dialog. Otherwise it queues module.doGetNameAndExport with asyncExec,
 * so the save dialog opens after the menu event has returned. The drop-down is kept in a field and
 * returned by getMenu.
 */
package com.selsavio.plugins.modules.selsavio;

import com.selsavio.base.Application;
import com.selsavio.base.MainFrame;
import com.selsavio.cordage.orders.AccessException;
import com.selsavio.data.OrderBuffer;
import com.selsavio.importing.ImportExportProgramInterface;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

public class SelsaVioMenu {

	/**
	 * The parent plugin.
	 */
	private final SelsaVioImportExportModule module;

	/**
	 * Drop-down created on the parent's shell and attached to the "XML" cascade item, which shows
	 * it.
	 */
	@NotNull
	private final Menu menu;

	/** Builds the XML export submenu under the given parent menu. */
	public SelsaVioMenu(Menu parent, SelsaVioImportExportModule module) {
		Shell shell = parent.getShell();
		MenuItem rootItem = new MenuItem(parent, SWT.CASCADE);
		rootItem.setText("XML");
		menu = new Menu(shell, SWT.DROP_DOWN);
		rootItem.setMenu(menu);

		MenuItem exportSelected = new MenuItem(menu, SWT.PUSH);
		exportSelected.setText("Selected");
		exportSelected.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doExportSelected();
			}
		});
		MenuItem exportAll = new MenuItem(menu, SWT.PUSH);
		exportAll.setText("All");
		exportAll.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doExportAll();
			}
		});
		MenuItem exportShipped = new MenuItem(menu, SWT.PUSH);
		exportShipped.setText("Shipped");
		exportShipped.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doExportShipped();
			}
		});

		// Assigned last, which works because the listeners only read the module when an item is
		// clicked, after construction.
		this.module = module;
	}

	private void doExportSelected() {
		final ImportExportProgramInterface programInterface =
				module.getImportExportProgramInterface();
		try {
			final long[] selectedOrders = programInterface.getSelectedOrders();
			if (selectedOrders.length == 0) {
				Application.getSharedApplication().displayErrorDialog("No orders selected.", false);
			} else {
				// The ids array is final, so the deferred Runnable exports exactly the ids read
				// here.
				MainFrame.getDisplay().asyncExec(new Runnable() {
					public void run() {
						module.doGetNameAndExport(selectedOrders);
					}
				});
			}
		} catch (AccessException e) {
			// On AccessException the action ends without a dialog or export.
			return;
		}
	}

	private void doExportAll() {
		final ImportExportProgramInterface programInterface =
				module.getImportExportProgramInterface();
		try {
			final long[] selectedOrders = programInterface.getAllOrders();
			// Every action uses the message "No orders selected." when its set is empty, even for
			// All.
			if (selectedOrders.length == 0) {
				Application.getSharedApplication().displayErrorDialog("No orders selected.", false);
			} else {
				MainFrame.getDisplay().asyncExec(new Runnable() {
					public void run() {
						module.doGetNameAndExport(selectedOrders);
					}
				});
			}
		} catch (AccessException e) {
			return;
		}
	}

	private void doExportShipped() {
		module.getImportExportProgramInterface();
		// The ids come from the shared OrderBuffer instance, so this action has no AccessException
		// path.
		final long[] shippedOrders =
				OrderBuffer.getInstance().getOrderIds(OrderBuffer.SEARCH_SET_SHIPPED);
		if (shippedOrders.length > 0) {
			MainFrame.getDisplay().asyncExec(new Runnable() {
				public void run() {
					module.doGetNameAndExport(shippedOrders);
				}
			});
		} else {
			Application.getSharedApplication().displayErrorDialog("No orders selected.", false);
		}
	}

	/**
	 * Get the top level menu.
	 *
	 * @return top level menu for this plugin
	 */
	public Menu getMenu() {
		// Returns the drop-down rather than the cascade item; buildMenu in the plugin UI hands
		// this back to its caller.
		return menu;
	}

}
