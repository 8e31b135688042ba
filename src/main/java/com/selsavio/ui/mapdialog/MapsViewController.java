/*
 * An abstract base for map-list dialogs that ties a MapsView to a GeneralMapManager. initView
 * builds the view and routes each widget event to an abstract do* method or to refresh. It
 * registers a maps-changed listener that runs update through SwtThread.syncExec, hands the view to
 * ShellController, and fills it once with update. destroyView unregisters that listener before
 * disposing the view, so change notifications stop before the widgets go away. Subclasses supply
 * the table contents and the map actions, and they reuse the helpers here for choosing files,
 * reading the selection, copying exports and asking about built-in maps.
 */
package com.selsavio.ui.mapdialog;

import com.selsavio.base.Application;
import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.controllers.ShellController;
import com.selsavio.cordage.mapwizard.GeneralMapManager;
import com.selsavio.cordage.mapwizard.RSMap;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.util.gui.SFileDialog;
import com.selsavio.util.gui.SMessageDialog;
import com.selsavio.util.gui.SStandardDialog;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableItem;
import org.jetbrains.annotations.Nullable;

public abstract class MapsViewController extends ShellController {
	private static Logger log = Logger.getLogger(MapsViewController.class);
	/**
	 * The number of pixels left unclaimed by column 0 when handleTableResize sizes it.
	 */
	private static int TABLE_INSET_WIDTH = 4;

	protected GeneralMapManager mapManager;
	/**
	 * Null before initView and after destroyView. Most methods here dereference it directly, so
	 * they must only run while the view exists.
	 */
	protected @Nullable MapsView view;
	private GeneralMapManager.MapsChangedListener mapsChangedListener;

	protected MapsViewController(String name, GeneralMapManager mapManager) {
		super(name);
		this.mapManager = mapManager;
	}

	@Override
	protected void initView() {
		this.view = new MapsView(MainFrame.getShell(), SWT.SHELL_TRIM);
		this.view.getTable().clearAll();

		view.getTable().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleSelection();
			}
		});

		// Refits column 0 each time the table changes size.
		view.getTable().addListener(SWT.Resize, new Listener() {
			@Override
			public void handleEvent(Event e) {
				handleTableResize();
			}
		});

		view.getLoadMapButton().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doInstallMap();
			}
		});
		// New and delete are CustomButton controls, so they are wired with untyped SWT.Selection
		// listeners instead of SelectionAdapter.
		view.getNewMapButton().addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				doNewMap();
			}
		});

		view.getDeleteMapButton().addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				doRemoveMap();
			}
		});

		view.getEditMapButton().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doEditMap();
			}
		});

		view.getExportMapButton().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doExportMap();
			}
		});

		// Sizes the columns once now, without waiting for the first resize event.
		this.handleTableResize();

		this.mapsChangedListener = new GeneralMapManager.MapsChangedListener() {
			public void mapsChanged() {
				// Notifications are not acted on directly on the notifying thread; update is
				// passed to SwtThread.syncExec instead.
				SwtThread.syncExec(new Runnable() {
					@Override
					public void run() {
						update();
					}
				});
			}
		};

		this.mapManager.addMapsChangedListener(mapsChangedListener);

		// The view is registered with ShellController before update fills it.
		setView(view);
		update();
	}

	private void handleTableResize() {

//		Set the first column to the width of the table, minus the width of the second column and a small inset.
// 		The table is set to have 2 columns.
		int totalWidth = view.getTable().getSize().x;
		// Example: with a table 450 wide and column 1 at 100, column 0 becomes 450 - 100 - 4 =
		// 346.
		int lastColumnWidth = view.getTable().getColumn(1).getWidth();
		view.getTable().getColumn(0).setWidth(totalWidth - lastColumnWidth - TABLE_INSET_WIDTH);

	}

	@Override
	protected void destroyView() {
		// The listener is removed even when view is already null.
		mapManager.removeMapsChangedListener(mapsChangedListener);
		if (view != null) view.dispose();
		view = null;
		setView(null);
	}

	public abstract void update();

	protected abstract void doInstallMap();

	protected abstract void doExportMap();

	public abstract void refresh();

	protected String getMapToBeInstalled() {
		// The dialog is limited to files matching *.rsmap, and the chosen path is whatever
		// SFileDialog.open returns.
		SFileDialog sd = new SFileDialog("com.selsavio.ui.mapdialog.MapController.getMapToInstall", view, SWT.OPEN);
		sd.setText("Open External Map");
		sd.setFilterNames(new String[] { "ReadyShipper Map Files" });
		sd.setFilterExtensions(new String[] { "*.rsmap" });
		return sd.open();
	}

	/**
	 * Only the first selected row is used; the table is not created with SWT.MULTI. Each row's
	 * data must be an RSMap for the cast to succeed. Returns null when nothing is selected.
	 */
	protected RSMap getSelectedMap() {
		TableItem[] items = view.getTable().getSelection();
		if (items == null || items.length == 0) return null;
		return (RSMap) items[0].getData();
	}

	protected abstract void doRemoveMap();

	/**
	 * The file name is built from the selected map's name through CoreUtil.alphaNumeritate plus
	 * ".rsmap". The same name is looked up under sourcePath and copied into the chosen directory,
	 * so this expects a map to be selected. Cancelling the directory dialog returns null and does
	 * nothing.
	 */
	public void doExportMap(String sourcePath) {
		String mapName = getSelectedMap().getName();
		String mapFile = CoreUtil.alphaNumeritate(mapName) + ".rsmap";
		DirectoryDialog d = new DirectoryDialog(view, SWT.OPEN);
		d.setText("Export Selected Map To Directory");
		d.setMessage("Choose a directory to save the map file in.");

		String targetDir = d.open();

		if (targetDir != null) {
			File targetFile = new File(targetDir, mapFile);
			// The user is asked only when a file of that name is already in the directory.
			// Declining leaves the existing file untouched.
			if (targetFile.exists()) {
				String message = String.format("File '%s' already exists in the selected directory. Replace it?", targetFile.getName());
				boolean replaceTarget = SStandardDialog.displayConfirmDialog(message) == SWT.YES;
				if (!replaceTarget) {
					return;
				}
			}

			File sourceFile = new File(sourcePath + File.separator + mapFile);
			try {
				FileUtils.copyFileToDirectory(sourceFile, new File(targetDir));
				SStandardDialog.displayMessageDialog(String.format("Map '%s' saved successfully to %s", mapName, mapFile), true);
			} catch (IOException e) {
				log.error(e, e);
				Application.getSharedApplication().displayErrorDialog("Unable to copy map to target directory: " + e.getMessage(), false);
			}
		}
	}

	protected boolean createACopyOfBuiltinMap(String mapName) {
		SMessageDialog messageDialog = new SMessageDialog(MainFrame.getShell(), "Edit Builtin Map", mapName + " is a built in map and cannot be edited. Create a copy of this map?", new String[] { "Cancel", "Create copy" }, null, SWT.ICON_QUESTION);

		// Returns true only when open returns 1, the index of "Create copy" in the button labels.
		// Any other result counts as no.
		return messageDialog.open() == 1;
	}

	protected abstract void doEditMap();

	/**
	 * Called whenever a map row is selected or unselected.
	 */
	private void handleSelection() {
		refresh();
	}

	protected abstract void doNewMap();
}
