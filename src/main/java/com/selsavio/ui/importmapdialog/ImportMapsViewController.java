/*
 * Drives the import-maps dialog for order maps through one shared controller. update fills the
 * inherited view's table from OrderMapManager, storing each OrderMap as its row's data, and then
 * calls refresh to set the button states. The edit, install, export, remove and new handlers act
 * on the selected row or on the manager. A built-in map is never edited in place: editing one
 * first makes a renamed clone that is not built in.
 */
package com.selsavio.ui.importmapdialog;

import com.selsavio.base.Application;
import com.selsavio.cordage.plugins.ordermaps.OrderMap;
import com.selsavio.cordage.plugins.ordermaps.OrderMapManager;
import com.selsavio.mapwizard.MapEditWizard;
import com.selsavio.mapwizard.MapNewWizard;
import com.selsavio.mapwizard.MappingWizard;
import com.selsavio.ui.mapdialog.MapsViewController;
import com.selsavio.util.gui.SStandardDialog;

import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.TableItem;

public class ImportMapsViewController extends MapsViewController
{
	private static Logger log = Logger.getLogger(ImportMapsViewController.class);

	/**
	 * Created lazily by getInstance; the constructor is private, so this is the only controller,
	 * and update reaches the view through it.
	 */
	private static ImportMapsViewController instance;
	/**
	 * Replaced by the manager's list on each update; no other method here assigns it.
	 */
	private List<OrderMap> maps;

	private ImportMapsViewController()
	{
		// Hands a controller id string and the shared OrderMapManager to MapsViewController.
		super("com.selsavio.ui.importmapdialog.ImportMapController", OrderMapManager.getInstance());
	}

	/**
	 * The method is synchronized so that two threads calling at once cannot both see null and
	 * build two controllers.
	 */
	public synchronized static ImportMapsViewController getInstance()
	{
		if (instance == null)
		{
			instance = new ImportMapsViewController();
		}

		return instance;
	}

	/**
	 * Displays a wizard for editing the selected order map.
	 */
	protected void doEditMap()
	{
		OrderMap map = (OrderMap) getSelectedMap();
		if (map == null)
		{
			return;
		}

		// If createACopyOfBuiltinMap returns false, the edit stops and no wizard opens.
		if (map.isBuiltin)
		{
			if (!createACopyOfBuiltinMap(map.getName()))
			{
				return;
			}

			// Make an editable copy of the built-in map.
			OrderMap aCopy = map.clone();
			// Clearing originalMap and isBuiltin makes the clone a standalone user map; its name
			// comes from pickupNameForBuiltinMapCopy, which is given the original map.
			aCopy.originalMap = null;
			aCopy.isBuiltin = false;

			aCopy.setName(mapManager.pickupNameForBuiltinMapCopy(map));

			// Use the new map.
			map = aCopy;
		}

		// The wizard gets either the selected user map or the new copy, never the built-in map
		// itself.
		MappingWizard wiz = new MapEditWizard("Edit Order Map Wizard", false, null, map);
		wiz.setVisible(true);
	}

	/**
	 * Installs a new map.
	 */
	protected void doInstallMap()
	{
		// Get the file to install.
		String fileName = getMapToBeInstalled();

		// A null file name skips the install, and a failed install shows an error dialog.
		if (fileName != null)
		{
			if (!OrderMapManager.getInstance().installMap(fileName))
			{
				Application.getSharedApplication().displayErrorDialog("Unable to install the specified file.", false);
			}
		}
	}

	/**
	 * Exports the selected map to a user-defined file.
	 */
	protected void doExportMap()
	{
		// Delegates to the inherited overload, passing the manager's map path.
		doExportMap(OrderMapManager.getInstance().getMapPath());
	}

	/**
	 * Removes the selected order map.
	 */
	protected void doRemoveMap()
	{
		OrderMap thisMap = (OrderMap) getSelectedMap();
		if (thisMap != null)
		{
			int rc = SStandardDialog.displayConfirmDialog("Are you sure you want to delete " + thisMap.getName() + "?");
			// Any answer but Yes cancels. The delete runs only after confirmation, and a failed
			// delete is both logged and shown to the user.
			if (rc != SWT.YES)
				return;

			if (!OrderMapManager.getInstance().deleteMap(thisMap))
			{
				log.error("Unable to delete map '" + thisMap.getName() + "'.");
				SStandardDialog.displayErrorDialog("The map could not be deleted.");
			}
		}
	}

	/**
	 * Creates a new order map using a wizard.
	 */
	protected void doNewMap()
	{
		// Starts the wizard with a fresh map named "unnamed".
		MappingWizard wiz = new MapNewWizard("Order Map Wizard", false, null, new OrderMap("unnamed"));
		wiz.setVisible(true);
	}

	public void update()
	{
		maps  = OrderMapManager.getInstance().getMaps();
		// Clears the old rows first so that the table holds exactly the manager's current maps, in
		// list order.
		view.getTable().removeAll();

		for (OrderMap map: maps)
		{
			TableItem item = new TableItem(view.getTable(), SWT.NONE);
			item.setText(new String[] {map.getName(), map.getSourceType().toString()});
			// Stores the map on its row so that the selection can later be read back as an
			// OrderMap.
			item.setData(map);
		}

		String description = "Use this screen to load or create new maps for use with your CSV files or ODBC database sources. The maps added here will be instantly available through the normal Import screen.";
		instance.view.setDescriptionText(description);

		instance.view.setText("Import Maps");

		// The button states depend on the new rows, so refresh runs last.
		refresh();
	}

	public void refresh()
	{
		OrderMap selectedMap = (OrderMap) getSelectedMap();
		// Delete needs a selected map that is not built in, while edit and export accept any
		// selection; editing a built-in map goes through the copy path in doEditMap.
		view.getDeleteMapButton().setEnabled(selectedMap != null && !selectedMap.isBuiltin);
		view.getEditMapButton().setEnabled(view.getTable().getSelectionCount() > 0);
		view.getExportMapButton().setEnabled(view.getTable().getSelectionCount() > 0);
	}
}
