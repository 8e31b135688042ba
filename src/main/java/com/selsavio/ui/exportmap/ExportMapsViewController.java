/*
 * Lists the stored export maps and handles new, edit, delete, export and install for them. One
 * flag switches the list between ODBC and CSV maps and chooses which editor or picker opens.
 * Editing a built-in map works on a renamed, non-built-in copy, so built-in maps are never changed
 * in place. getInstance refreshes the table whenever the view already exists.
 */
package com.selsavio.ui.exportmap;

import com.selsavio.base.Application;
import com.selsavio.base.MainFrame;
import com.selsavio.cordage.tablestorage.ExportOrderMap;
import com.selsavio.cordage.tablestorage.ExportOrderMapsManager;
import com.selsavio.ui.exportodbc.ExportODBCMapEditViewController;
import com.selsavio.ui.exportodbc.PickODBCController;
import com.selsavio.ui.exportodbc.PickODBCSourceComposite;
import com.selsavio.ui.mapdialog.MapsViewController;
import com.selsavio.util.gui.SStandardDialog;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.TableItem;

public class ExportMapsViewController extends MapsViewController
{
	private static Logger log = Logger.getLogger(ExportMapsViewController.class);
	private static ExportMapsViewController instance;
	private boolean isODBCDialog = false;
	
	private ExportMapsViewController()
    {
        super( "com.selsavio.ui.exporttrackingsetting.ExportTrackingMapDialogController", ExportOrderMapsManager.getInstance() );
    }
	
	public static synchronized ExportMapsViewController getInstance()
	{
		// An existing instance with a live view is refreshed, so every caller sees the current
		// list of maps.
		if ( instance == null )
			instance = new ExportMapsViewController();
		else if( instance.view != null )
			instance.update();

		return instance;
	}
	
	public void setIsODBCDialog(boolean val)
	{
		isODBCDialog = val;
	}

    @Override
    protected void doEditMap() {
        ExportOrderMap map = (ExportOrderMap) getSelectedMap();
        // Built-in maps are edited only as a copy after the user agrees; saying no leaves nothing
        // open.
        if (map.isBuiltin) {
            if (!createACopyOfBuiltinMap(map.getName())) {
                return;
            }
            
            ExportOrderMap aCopy = map.copy();
            // The copy is cut off from the built-in map and given a fresh name from the manager,
            // so saving creates a new map instead of clashing with the built-in one.
            aCopy.originalMap = null;
            aCopy.isBuiltin = false;
            aCopy.setName( ExportOrderMapsManager.getInstance().pickupNameForBuiltinMapCopy(map));
            map = aCopy; 
        }
        
        ExportMapEditViewController exportMapEditViewController = isODBCDialog ?
        		ExportODBCMapEditViewController.getInstance() : ExportMapEditViewController.getInstance(); 
		// Shown before setMap, because setMap needs the view that showing the window creates.
		exportMapEditViewController.setVisible( true );  
        exportMapEditViewController.setMap(map);
    }

    @Override
    protected void doExportMap() {
        doExportMap(ExportOrderMapsManager.getInstance().getMapPath());
    }

    @Override
    protected void doRemoveMap() {
        ExportOrderMap map = (ExportOrderMap) getSelectedMap();
        if (map == null) return;
        
        // Only a Yes answer deletes.
        if (SStandardDialog.displayConfirmDialog("Are you sure you want to delete " + map.getName() + "?") == SWT.YES) {
            ExportOrderMapsManager.getInstance().deleteMapByName(map.getName());
        }
    }
    
    @Override
    protected void doNewMap()
    {
    	if( isODBCDialog )
    	{
    		// In ODBC mode a new map starts by picking a data source, not in the CSV editor.
    		PickODBCSourceComposite source = (PickODBCSourceComposite) new PickODBCController().getView( MainFrame.getShell() );
    		source.setVisible(true);
    	}
    	else
    		ExportMapEditViewController.getInstance().setVisible( true );
    }
	/**
	*  Updates the view when the model has updated
	*/

	@Override
	public void update()
	{
		view.getTable().removeAll();
		// Fills the table with the map names the manager returns for the current mode; each row
		// stores its map object and shows whether it is ODBC or CSV.
		for(String mapName : ExportOrderMapsManager.getInstance().getMaps( isODBCDialog )) {
			ExportOrderMap map = ExportOrderMapsManager.getInstance().findMapByName(mapName);
			TableItem item = new TableItem( view.getTable(), SWT.None );
            item.setText( new String[] { mapName, map.isODBC() ? "ODBC" : "CSV" } );
            item.setData( map); 
		}
		String description =  String.format( "Use this screen to edit or create new %s export formats.", instance.isODBCDialog? "ODBC" : "CSV" );
		instance.view.setDescriptionText( description );
		instance.view.setText( (isODBCDialog? "ODBC" : "CSV") +" Export Maps" );
		refresh();
	}
	
	@Override
    public void refresh()
    {
        ExportOrderMap selectedMap = (ExportOrderMap) getSelectedMap();
        // Delete is disabled for built-in maps, but edit stays enabled, since editing one goes
        // through a copy.
        view.getDeleteMapButton().setEnabled( selectedMap != null && !selectedMap.isBuiltin);
        view.getEditMapButton().setEnabled( view.getTable().getSelectionCount() > 0 ); 
        view.getExportMapButton().setEnabled( view.getTable().getSelectionCount() > 0 ); 
    }

	@Override
	protected void doInstallMap()
	{
		String fileName = getMapToBeInstalled();
		// A null file name means nothing was chosen and no message is shown; only a failed install
		// reports an error.
		if( fileName!= null && ! ExportOrderMapsManager.getInstance().installMap( fileName ) )
        {
            Application.getSharedApplication().displayErrorDialog( "Unable to install the specified file.", false);
        }
	}
}
