/*
 * Runs the address book import window and keeps it in step with AddressBookMapManager. initView
 * builds the AddressBookImportShell, connects each button and the format table to a handler, and
 * fills the table with one row per map. It also subscribes to map changes so that the table is
 * rebuilt whenever maps are added, installed or deleted. The chosen format is saved in Preferences
 * by map name and reselected on rebuild. Edit, Delete and Import are enabled only while a row is
 * selected. destroyView drops the subscription and disposes the shell.
 */
package com.selsavio.ui.addressbook;

import com.selsavio.base.Application;
import com.selsavio.base.SwtThread;
import com.selsavio.controllers.ShellController;
import com.selsavio.cordage.addressbook.AddressBookMap;
import com.selsavio.cordage.addressbook.AddressBookMapManager;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.cordage.mapwizard.GeneralMapManager;
import com.selsavio.util.gui.SFileDialog;
import com.selsavio.util.gui.SGuiUtil;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.jetbrains.annotations.Nullable;

/**
 * This is the controller for the AddressBookImportShell.
 *
 */
public class AddressBookImportController extends ShellController {

	@Nullable	private AddressBookImportShell view;
	private GeneralMapManager.MapsChangedListener mapsChangedListener;

	public AddressBookImportController(Shell parent) {
		super("Address Book Import");
        this.setParent(parent);
	}

	@Override
	protected void initView() {
		view = new AddressBookImportShell(getParent(), SWT.SHELL_TRIM);
		// The table is filled before the listeners are attached, so restoring the saved selection
		// here does not call doAddressBookFormatSelected.
		refreshFormats();
		view.getImportButton().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doImportClicked();
			}
		});
		view.getNewMapButon().addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				doNewMapClicked();
			}
		});
		view.getEditMapButton().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doEditMapClicked();
			}
		});
		view.getDeleteMapButton().addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				doDeleteMapClicked();
			}
		});
		view.getLoadMapButton().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doInstallMap();
			}
		});
		view.getAddressBookFormatList().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doAddressBookFormatSelected();
			}
		});

		// refreshFormats works on widgets, so it is handed to SwtThread.syncExec rather than run
		// directly in whatever context reports the change.
		mapsChangedListener = new GeneralMapManager.MapsChangedListener() {
			@Override
			public void mapsChanged() {
				SwtThread.syncExec(new Runnable() {
					@Override
					public void run() {
						refreshFormats();
					}
				});
			}
		};
		AddressBookMapManager.getInstance().addMapsChangedListener(mapsChangedListener);
		setView(view);
	}

	@Override
	public void setDefaultViewBounds() {
		SGuiUtil.centerShellRelative(view, getParent());
	}

	public void doAddressBookFormatSelected() {
		// The selected map's name is stored as the preferred format; refresh still runs with no
		// selection, so that the buttons are disabled.
		if (view.getAddressBookFormatList().getSelectionCount() > 0) {
			String mapName = getSelectedMap().getName();
			Preferences.put(RegistryKey.ADDRESSBOOK_IMPORT_FORMAT, mapName);
			Logger.getLogger("trace").info("Saved address book format to: " + Preferences.get(RegistryKey.ADDRESSBOOK_IMPORT_FORMAT));
		}

		refresh();
	}

	public void doNewMapClicked() {
		AddressBookMapWizard wiz = new AddressBookMapWizard("Address Book Map Wizard", false, null, new AddressBookMap("Unnamed"));
		wiz.setVisible(true);
	}

	public void doEditMapClicked() {
		AddressBookMapWizard wiz = new AddressBookMapWizard("Address Book Map Wizard", false, null, getSelectedMap().copy());
		wiz.setVisible(true);
	}

	public void doDeleteMapClicked() {
		AddressBookMapManager.getInstance().deleteMap(getSelectedMap());
	}

	/**
	 * Precondition: a row must be selected, because getSelection()[0] throws on an empty
	 * selection. The edit, delete and import handlers depend on refresh having disabled their
	 * buttons when nothing is selected.
	 */
	private AddressBookMap getSelectedMap() {
		return (AddressBookMap)view.getAddressBookFormatList().getSelection()[0].getData();
	}

    public void refreshFormats() {
        // The table is cleared and rebuilt from the manager's current maps, with each row storing
        // its map as item data for getSelectedMap.
        view.getAddressBookFormatList().removeAll();
        String selectedMap = (String) Preferences.get(RegistryKey.ADDRESSBOOK_IMPORT_FORMAT);
        for (AddressBookMap map : AddressBookMapManager.getInstance().getMaps()) {
        	TableItem item = new TableItem(view.getAddressBookFormatList(), SWT.NONE);
        	item.setText(new String[]{map.getName(), map.getSourceType().toString()});
        	item.setData(map);
        	// The saved preference is matched by name. A null preference matches no row, and when
        	// several maps share the name, the last one wins because setSelection replaces the
        	// previous selection.
        	if (map.getName().equals(selectedMap)) {
        		view.getAddressBookFormatList().setSelection(item);
        	}
        }

        refresh();
    }

    private void refresh() {
    	view.getEditMapButton().setEnabled(view.getAddressBookFormatList().getSelectionCount() > 0);
    	view.getDeleteMapButton().setEnabled(view.getAddressBookFormatList().getSelectionCount() > 0);
    	view.getImportButton().setEnabled(view.getAddressBookFormatList().getSelectionCount() > 0);
    }

	public void doImportClicked() {
		AddressBookImportTask addressBookImport = new AddressBookImportTask();
		addressBookImport.addressBookMap = getSelectedMap();
		// The import runs on the calling thread, and the window closes only after run() returns,
		// including when the task exits early.
		addressBookImport.run();
		close();
	}

	private void doInstallMap() {
		SFileDialog sd = new SFileDialog("com.selsavio.ui.addressbook.AddressBookImportController.doInstallMap", view, SWT.OPEN);
		sd.setText("Open External Address Book Map");
		String[] filterNames = new String[] { "ReadyShipper Address Book Map Files" };
		String[] filterExtensions = new String[] { "*.rsmap" };
		sd.setFilterNames(filterNames);
		sd.setFilterExtensions(filterExtensions);
		String fileName = sd.open();
		// A null file name skips installation; a false result from installMap is reported in an
		// error dialog.
		if (fileName != null) {
			if (!AddressBookMapManager.getInstance().installMap(fileName)) {
				Application.getSharedApplication().displayErrorDialog("Unable to install the specified file.", false);
			}
		}
	}

	@Override
	protected void destroyView() {
		// The listener is removed before the view is disposed, so a later map change cannot
		// rebuild a table that no longer exists.
		AddressBookMapManager.getInstance().removeMapsChangedListener(mapsChangedListener);

		view.dispose();
		view = null;
		setView(null);
	}
}
