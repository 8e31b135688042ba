/*
 * Edits one CSV export map in a modal window: a left list of order columns not yet mapped and a
 * right two-column table of source field and output name. The caller shows the window first, which
 * builds the view through initView, and then calls setMap, which fills every control from the map.
 * Buttons move fields between the lists, reorder the table rows and pick the delimiter;
 * double-click or Return opens an inline text editor over the output-name cell. On save, the view
 * state is copied into a fresh ExportOrderMap and handed to ExportOrderMapsManager, with an
 * overwrite prompt when the name is taken.
 */
package com.selsavio.ui.exportmap;

import com.selsavio.base.MainFrame;
import com.selsavio.controllers.ShellController;
import com.selsavio.cordage.mapwizard.RSMap;
import com.selsavio.cordage.mapwizard.RSMapSaveException;
import com.selsavio.cordage.tablestorage.ExportOrderMap;
import com.selsavio.cordage.tablestorage.ExportOrderMapsManager;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.data.SemiAbstractTableColumn;
import com.selsavio.ui.orders.OrdersController;
import com.selsavio.util.gui.SMessageDialog;
import com.selsavio.util.gui.SStandardDialog;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.Nullable;

public class ExportMapEditViewController
	extends						ShellController
{
	/**
	 * Index of the editable output-name column in the right table; column 0 holds the source field
	 * name.
	 */
	private static final int	RIGHTTABLE_VALUE_COLUMN	= 1;
	private static Logger      log                     = Logger.getLogger( ExportOrderMap.class );
	private static ExportMapEditViewController	instance;
	@Nullable protected ExportMapEditView		view;
	protected TableEditor						editor;
	private ExportOrderMap                      map;
	/**
	 * Tracks the delimiter radio buttons; it is set from the map in updateViewFromModel and read
	 * in setMapContentsFromView.
	 */
	private boolean                             isTabDelimited;
	
	/**
	 * Used only by getInstance, so one editor window is shared.
	 */
	private ExportMapEditViewController()
	{
		super( "com.selsavio.ui.exporttrackingsetting.ExportTrackingSettingsController" );
	}
	
	/**
	 * Lets subclasses pass their own identifier string to ShellController.
	 */
	protected ExportMapEditViewController( String text )
	{
		super( text );
	}
	
	public static synchronized ExportMapEditViewController getInstance()
	{
		if ( instance == null )
			instance = new ExportMapEditViewController();

		return instance;
	}
	
	@Override
	protected void initView()
	{
	    // PRIMARY_MODAL blocks input to the parent shell while a map is being edited.
	    view = new ExportMapEditView( MainFrame.getShell(), SWT.SHELL_TRIM | SWT.PRIMARY_MODAL );
	    initLeftList();

	    // Add content Listeners
	    view.getShell().addListener( SWT.Close, new Listener() {
	        public void handleEvent( Event e )
	        {
	            close();
	        }
	    } );

	    view.getMoveLeftButton().addSelectionListener( new SelectionAdapter() {
	        public void widgetSelected( SelectionEvent e )
	        {
	            doMoveFromLeft();
	        }
	    } );

	    view.getMoveRightButton().addSelectionListener( new SelectionAdapter() {
	        public void widgetSelected( SelectionEvent e )
	        {
	        	doMoveFromRight();
	        }
	    } );

	    view.getMoveDownButton().addSelectionListener( new SelectionAdapter() {
	        public void widgetSelected( SelectionEvent e )
	        {
	            doMoveDown();
	        }
	    } );

	    view.getMoveUpButton().addSelectionListener( new SelectionAdapter() {
	        public void widgetSelected( SelectionEvent e )
	        {
	        	doMoveUp();
	        }
	    } );

	    view.getSaveButton().addSelectionListener( new SelectionAdapter() {
	        public void widgetSelected( SelectionEvent e )
	        {
	        	doSaveMap();
	        }
	    } );
	    
	    view.getCancelButton().addListener( SWT.Selection, new Listener() {
	        public void handleEvent( Event event )
	        {
	        	handleClose(event);
	        }
	    } );
	    
	    view.getRightListTable().addListener( SWT.MouseDown, new Listener() {
		    public void handleEvent( Event e )
		    {
		    	doCellEditorDispose();
		    }
		} );
	    
	    view.getRightListTable().addListener( SWT.Traverse, new Listener() {
	    	public void handleEvent( Event e )
		    {
		    	doRightListTableTraverse(e);
		    }
		} );

	    view.getRightListTable().addListener( SWT.MouseDoubleClick, new Listener() {
	    	public void handleEvent( Event e )
		    {
		    	doCellEdit(e);
		    }
		} );
	    
	    view.getCommaDelimitedRadioButton().addSelectionListener( new SelectionAdapter() {
	        public void widgetSelected( SelectionEvent e )
	        {
	        	doCommaDelimitedRadioButtonClick();
	        }
	    } );

	    view.getTabDelimitedRadioButton().addSelectionListener( new SelectionAdapter() {
	        public void widgetSelected( SelectionEvent e )
	        {
	        	doTabDelimitedRadioButtonClick();
	        }
	    } );
	    
	    // adding right list table data edition capabilities
	    editor = new TableEditor( view.getRightListTable() );
	    // grabHorizontal stretches the inline Text control over the full cell width.
	    editor.horizontalAlignment = SWT.LEFT;
	    editor.grabHorizontal = true;

	    // Registered only after every listener and the editor are in place.
	    setView( view );
	}
	
	@Override
	protected void destroyView()
	{
	    view.dispose();
	    view = null;
	    setView( null );		
	}

	/**
	 * Initialize the values in the left list
	 */
    public void initLeftList()
    {
    	// Lists every available order column; updateViewFromModel later replaces these with the
    	// map's unmapped fields.
    	SemiAbstractTableColumn[] arr = OrdersController.getInstance().getModel().getAvailableColumns();
    	int step;
    	
    	for (step = 0; step < arr.length; step++)
    	{
    	    view.getLeftList().add( arr[step].getColumnName() );
    	}
	}

    /**
     * Set the map for this editor
     *
     * @param map ExportOrderMap
     */
    public void setMap(ExportOrderMap map)
    {
        // The view must already exist here, because updateViewFromModel writes straight into its
        // controls.
        this.map = map;
        updateViewFromModel();
    }

    protected boolean checkBeforeSave()
    {
        // The name is trimmed only for this check; createMapCopyFromView saves the untrimmed text.
        String name = view.getTextMapName().getText().trim();

        if (name.equals("")) {
            SStandardDialog.displayErrorDialog(
            			"The map couldn't be saved. Try a different name.", true);
            return false;
        }

        // A map with no mapped fields is rejected.
        if(view.getRightListTable().getItemCount() == 0)
        {
        	SStandardDialog.displayWarningDialog("Select fields to map.", false);
            return false;        	
        }
        return true;
    }
    
    /**
     * Hides the window only when the save really happened; a refused name or a cancelled overwrite
     * keeps the editor open for changes.
     */
    protected void doSaveMap()
    {
        try {
            if( !checkBeforeSave() )
                return;

            if (commitAndSave()) {
                setVisible( false );
            }
        } catch (IOException e) {
            // An IOException is logged and the window stays open.
            log.error(e);
        }
    }

    protected void doMoveUp()
    {
        moveListItems(true);
    }
    
    protected void doMoveDown()
    {
        moveListItems(false);
    }
    
    protected void doMoveFromLeft()
    {
    	transferListItemsLeftToRight(view.getLeftList());
    }
    
    protected void doMoveFromRight()
    {
    	transferListItemsRightToLeft(view.getLeftList());
    }
    
    protected void doCommaDelimitedRadioButtonClick()
    {
		isTabDelimited = false;
    }
    
    protected void doTabDelimitedRadioButtonClick()
    {
		isTabDelimited = true;
    }
    
    protected void transferListItemsLeftToRight(List fromList)
	{
		// Reads names and indices before anything is removed, so both still describe the same
		// selection.
		String[] selectedFields = fromList.getSelection();
		int []selectedIndices = fromList.getSelectionIndices();
		int step;
		
		if (selectedFields.length == 0)
		{
			SStandardDialog.displayMessageDialog("No field selected.", false);
			return;
		}

		for (step = 0; step < selectedFields.length; step++)
		{
			TableItem item = new TableItem( view.getRightListTable(), SWT.None);
			// A new row starts with the output name equal to the source name; the user can edit
			// column 1 afterwards.
			item.setText( new String[] { selectedFields[step], selectedFields[step] } );
            item.setData( item );
		}
		// Removed only after all rows are added, so the left list loses exactly the fields now in
		// the table.
		fromList.remove(selectedIndices);
	}
	
    protected void transferListItemsRightToLeft(List toList)
	{
		TableItem[] selectedFields = view.getRightListTable().getSelection();
		
		if (selectedFields.length == 0)
		{
			SStandardDialog.displayMessageDialog("No field selected.", false);
			return;
		}
		for (TableItem item : selectedFields )
		{
			// Only column 0, the source name, goes back; any edited output name is discarded.
			toList.add( item.getText( 0 ) );
		}

		view.getRightListTable().remove( view.getRightListTable().getSelectionIndices() );
	}
	
    /**
     * Swaps the selected row with its neighbour and rebuilds the table from the swapped array.
     * value is 1 for up and -1 for down. Example with rows A, B, C and B (index 1) selected,
     * moving up: listField[1] becomes A and listField[0] becomes B, the table is rebuilt as B, A,
     * C, and index 1 - 1 = 0 is reselected, so B stays selected.
     */
    protected void moveListItems(boolean isMoveUp)
    {
    	TableItem[] listField = view.getRightListTable().getItems();
    	int value = 1, selected;
		int count;
		ArrayList<String[]> auxData = new ArrayList<String[]>();
		int itemCount;

		selected = view.getRightListTable().getSelectionIndex();
		itemCount = view.getRightListTable().getItemCount();

		if (!isMoveUp)
			value = -1;
		if (itemCount == 0)
		{
			SStandardDialog.displayWarningDialog("There are no values which can be moved.", false);
    		return;
		}
		if (selected == -1)
		{
			SStandardDialog.displayWarningDialog("You must select an entry to be moved.", false);
		}
		else
		{
			// At an end, selected is nudged one step inward so that selected - value at the bottom
			// still points at the same row; the table is rebuilt unchanged.
			if (selected == 0 && isMoveUp)
			{
				SStandardDialog.displayWarningDialog("The first entry in the list cannot be moved up.", false);
				selected++;
			}
			else if (selected == itemCount - 1 && !isMoveUp)
			{
				SStandardDialog.displayWarningDialog("The last entry in the list cannot be moved down.", false);
				selected--;
			}
			else
			{
				// Both reads come from the live table, so the swap needs no temporary variable.
				listField[selected] = view.getRightListTable().getItem(selected - value);
	    		listField[selected - value] = view.getRightListTable().getItem(selected);
			}
		    for (count = 0; count < itemCount; count++)
		    {
		    	auxData.add(new String[] { listField[count].getText(0), listField[count].getText(1) });
		    }
		    // Removing all rows disposes the old TableItems, including any row an open cell editor
		    // is attached to.
		    view.getRightListTable().removeAll();
		    for(String[] dataset : auxData )
		    {
		    	TableItem item = new TableItem( view.getRightListTable(), SWT.None );
			    item.setText( new String[] { dataset[0], dataset[1] } );
			    item.setData( dataset );
		    }

		}
		view.getRightListTable().setSelection( selected-value );		
    }
	
    protected void doCellEditorDispose()
    {
        // Any open editor is disposed, so the text typed so far stays in the cell, since
        // doCellEditUpdate copies it on each change.
        Control oldEditor = editor.getEditor();
        if (oldEditor != null)
        {
            TableItem item = editor.getItem();
            // When the table row under the editor was already disposed (for example by removeAll
            // during a move), the editor control is still disposed but the focus is left as it is.
            oldEditor.dispose();
            if (item.isDisposed())
            	return;
            view.getRightListTable().setFocus();
        }
    }
    
    /**
     * Opens an inline editor on the selected row in the column under the double-click.
     */
    protected void doCellEdit(Event event)
    {
        // Clean up any previous editor control
        doCellEditorDispose();
        
    	if (view.getRightListTable().getSelection() == null ||
    			view.getRightListTable().getSelection().length == 0)
    		return;
    	
        int col = -1;

        Point p = new Point(event.x, event.y);

        TableItem item = view.getRightListTable().getSelection()[0];

        // Tests each column's bounds against the click point; if several match, the last one wins.
        for(int j=0; j<view.getRightListTable().getColumnCount(); j++)
        	if ( item.getBounds(j).contains(p) )
        		col = j;

        // Column 0, the source field name, is never edited; a click outside every cell does
        // nothing.
        if (col == -1 || col == 0)
        	return;

        bringCellEditorFor( item, col );
    }
    
    private void bringCellEditorFor( TableItem item, int column )
	{
		Text textEditor = new Text( view.getRightListTable(), SWT.NONE );
        textEditor.setText( item.getText( column ) );
        textEditor.selectAll();
        textEditor.setFocus();
        // Attaches the Text to this cell; doCellEditorDispose later finds it through
        // editor.getEditor().
        editor.setEditor( textEditor, item, column );
        // Stores the column index on the control so doCellEditUpdate knows which cell to write.
        textEditor.setData( column );
        textEditor.addListener( SWT.Modify, new Listener()
        {
            public void handleEvent( Event e )
            {
            	doCellEditUpdate(e);
            }
        } );
        textEditor.addListener( SWT.Traverse, new Listener()
        {
        	public void handleEvent( Event e )
            {
            	doCellEditorTraverse(e);
            }
        } );
	}

	protected void doRightListTableTraverse(Event e)
    {
        // Return on the table opens the value-column editor on the selected row instead of doing
        // the default traversal.
        if (e.detail == SWT.TRAVERSE_RETURN)
        {
            // doit = false cancels the traversal, so the key does not go on to other handlers such
            // as a default button.
            e.doit = false;
            e.detail = SWT.TRAVERSE_NONE;
            int index = view.getRightListTable().getSelectionIndex();
            if( index == -1 )
            	return;
            TableItem selected = view.getRightListTable().getItem( index );
            bringCellEditorFor( selected, RIGHTTABLE_VALUE_COLUMN );
        }
    }
    
    protected void doCellEditorTraverse(Event e)
    {
        if (e.detail == SWT.TRAVERSE_RETURN)
        {
            e.doit = false;
            e.detail = SWT.TRAVERSE_NONE;
        }
        // Every traversal key, not only Return, closes the editor; the cell already holds the
        // typed text.
        doCellEditorDispose();
    }
    
    /**
     * Runs on every Modify event, writing the current text into the cell so no separate commit
     * step is needed.
     */
    protected void doCellEditUpdate( Event event )
    {
    	Text text = (Text) editor.getEditor();
        if (text == null)
            return;

        int col = ((Integer) text.getData()).intValue();
        TableItem item = editor.getItem();
        // The row may be gone already when a move rebuilt the table while the editor was open.
        if (item == null || item.isDisposed())
            return;

        item.setText( col, text.getText() );
    }
    
	/**
	 * Updates the view when the model is prepared to be edited
	 */
	private void updateViewFromModel()
	{
		view.getTextMapName().setText( map.getName() );
		view.setColumnHeaders( map.getSourceColumns().toArray( new String[0] ), 
				map.getMappedColumnNames().toArray( new String[0] ) );
		view.getLeftList().setItems( map.getUnmappedFields() );
		// Combo indices are taken to follow enum ordinal order; setMapContentsFromView reverses
		// this with values()[index].
		view.getLineEndingCombo().select( map.getLineEnding().ordinal() );
		view.getFormatCombo().setSelection( map.getFormat() == ExportOrderMap.CSVFormat.EACH_LINE_ITEM );
		view.getWeightUnitsCombo().select( map.getWeightUnits().ordinal() );
		// The load side compares the delimiter's name with TAB, while the save side picks
		// values()[1] for tab and values()[0] otherwise, so the enum order has to match both
		// sides.
		isTabDelimited = map.getDelimiter().name().equalsIgnoreCase( "TAB" );
		if( map.getDelimiter().name().equalsIgnoreCase( "TAB" ) )
			view.getTabDelimitedRadioButton().setSelection( true );
		else
			view.getCommaDelimitedRadioButton().setSelection( true );
	}
	
    /**
     * Returns true once the map is stored. A first addMap failure with RSMapSaveException is
     * treated as a name clash: a built-in map of that name is never replaced, and any other map is
     * replaced only after the user confirms.
     */
    public boolean commitAndSave() throws IOException
    {
        ExportOrderMap aCopy = createMapCopyFromView();
        
        try {
            ExportOrderMapsManager.getInstance().addMap(aCopy);
        }
        catch (RSMapSaveException e) {
            RSMap mapToOverwrite = ExportOrderMapsManager.getInstance().mapForName(aCopy.getName());
            
            if (mapToOverwrite.isBuiltin) {
                SStandardDialog.displayMessageDialog( mapToOverwrite.getName() + " is builtin map. Please type another map name.", true );
                return false;
            }
            if (overwriteExistentMap(aCopy)) {
                try {
                    // The second argument forces the overwrite, so a failure here is not expected
                    // and surfaces as an AssertionError.
                    ExportOrderMapsManager.getInstance().addMap(aCopy, true);
                } catch (RSMapSaveException e1) {
                    // unexpected
                    throw new AssertionError(e1);
                }
            } else {
                return false;
            }
        }
        return true;
    }

    private boolean overwriteExistentMap(ExportOrderMap aCopy) {
        // Returns true only when button index 1, Overwrite, is chosen; Cancel or closing the
        // dialog gives false.
        return new SMessageDialog(MainFrame.getShell(),
                "Save Map",
                String.format("Map with name '%s' already exists. Do you want to overwrite it?", aCopy.getName()),
                new String[] { "Cancel", "Overwrite" },
                null,
                SWT.ICON_QUESTION).open() == 1;
    }
    
    
    
    /**
	 * Creates a map based on the current state of the view
	 *
	 * @return ExportOrderMap
	 */
	protected ExportOrderMap createMapCopyFromView()
	{
		ExportOrderMap aCopy = new ExportOrderMap( view.getTextMapName().getText() );
        // Links the copy to the map being edited, which is null when a new map is created.
        aCopy.originalMap = map;
        if( map != null )
        	aCopy.isBuiltin = map.isBuiltin;

        // Marks the saved map as a plain CSV map, not an ODBC one.
        aCopy.odbcSetting.put( ExportOrderMap.OdbcSettings.IS_ODBC, "NO");
		setMapContentsFromView(aCopy);

		return aCopy;
	}

	/**
	 * Sets the map contents from the view
	 */
	protected void setMapContentsFromView( ExportOrderMap aMap )
	{
		// Each table row becomes one entry of source field name to output name, in table order.
		for(final TableItem i : view.getRightListTable().getItems()) {
			aMap.put(i.getText(0), i.getText(1));
		}
        aMap.setLineEnding(ExportOrderMap.LineEnding.values()[view.getLineEndingCombo().getSelectionIndex()]);
        aMap.setFormat(view.getFormatCombo().getSelection()
                ? ExportOrderMap.CSVFormat.EACH_LINE_ITEM
                : ExportOrderMap.CSVFormat.STANDARD);
        
        DBWeight.Unit selectedWeightUnit = DBWeight.Unit.values()[ view.getWeightUnitsCombo().getSelectionIndex() ];
        aMap.setWeightUnits( selectedWeightUnit );
		if( isTabDelimited )
			aMap.setDelimiter( ExportOrderMap.CSVDelimiter.values()[1] );
		else
			aMap.setDelimiter( ExportOrderMap.CSVDelimiter.values()[0] );
	}
}
