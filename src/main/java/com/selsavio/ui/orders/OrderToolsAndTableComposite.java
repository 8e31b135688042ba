/*
 * Builds the upper pane of the orders view: a row of toolbars (import and new label; ship, stop
 * shipping and void; track and archive), a search field and a Save button, above a table that
 * fills the remaining space. The constructor only creates widgets and their layout. It attaches no
 * listeners and exposes the controls through protected fields and getters.
 */
package com.selsavio.ui.orders;

import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.ui.HeaderShadowPainter;
import com.selsavio.util.Native;
import com.selsavio.util.SImageUtil;
import com.selsavio.util.gui.SwtTable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.jetbrains.annotations.NotNull;

/**
 * Table of orders, with tools above them.
 */
public class OrderToolsAndTableComposite extends Composite {
    /**
     * Created with SWT.VIRTUAL, so SWT asks for row contents on demand through SetData events
     * rather than holding pre-filled items.
     */
    protected Table table;
    protected final ToolItem toolItemImport;
    protected final ToolItem toolItemTrack;
    @NotNull
    private final Text searchText;
    
    protected ToolItem toolItemArchive;
    protected ToolItem toolItemShipIt;
    protected ToolItem toolItemStopShip;
    protected ToolItem toolItemNewOrder;
    protected ToolItem toolItemVoid;
    protected ToolItem toolItemSaveSearch;
    
    public OrderToolsAndTableComposite(Composite parent, int style) {
        super(parent, style);
        // Zero margins and horizontal spacing let the pane sit flush in its parent;
        // verticalSpacing 1 leaves a one-pixel gap between the tool row and the table.
        GridLayout gridLayout_3 = new GridLayout();
        gridLayout_3.verticalSpacing = 1;
        gridLayout_3.horizontalSpacing = 0;
        gridLayout_3.marginWidth = 0;
        gridLayout_3.marginHeight = 0;
        setLayout(gridLayout_3);
        
        Composite composite = new Composite(this, SWT.NONE);
        GridData gd_composite = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gd_composite.verticalIndent = 2;
        composite.setLayoutData(gd_composite);
        GridLayout gridLayout = new GridLayout();
        gridLayout.marginHeight = 0;
        gridLayout.horizontalSpacing = 0;
        // Five columns give one cell to each child in creation order: the file toolbar, the ship
        // toolbar, the edit toolbar, the search field and the Save toolbar.
        gridLayout.numColumns = 5;
        composite.setLayout(gridLayout);

        ToolBar toolBarFile = new ToolBar(composite, SWT.RIGHT);
        toolItemImport = new ToolItem(toolBarFile, SWT.PUSH);
        toolItemImport.setImage(SImageUtil.readSWTImageFromJar("/com/selsavio/images/icons/import-icon.png"));
        toolItemImport.setText(" Import");
        
        toolItemNewOrder = new ToolItem(toolBarFile, SWT.PUSH);
        toolItemNewOrder.setImage(SImageUtil.readSWTImageFromJar("/com/selsavio/images/icons/create-label-icon.png"));
        toolItemNewOrder.setText(" New Label");
        
        // On Windows this is a plain separator; elsewhere SEPARATOR_FILL is used. Both get a fixed
        // 15-pixel width and are disabled so they cannot be clicked.
        ToolItem sep1 = new ToolItem (toolBarFile, CoreUtil.isWindows() ? SWT.SEPARATOR : SWT.SEPARATOR_FILL);
        sep1.setWidth(15);
        sep1.setEnabled(false);
        
        ToolBar shipToolBar = new ToolBar(composite, SWT.RIGHT);
        toolItemShipIt = new ToolItem(shipToolBar, SWT.PUSH);
        toolItemShipIt.setToolTipText("Ship the selected orders.");
        toolItemShipIt.setImage(SImageUtil.readSWTImageFromJar("/com/selsavio/images/icons/ship-icon.png"));
        toolItemShipIt.setText(" Ship");
        toolItemStopShip = new ToolItem(shipToolBar, SWT.PUSH);
        toolItemStopShip.setToolTipText("Stop the orders from being shipped.");
        toolItemStopShip.setImage(SImageUtil.readSWTImageFromJar("/com/selsavio/images/icons/stop-shipping-icon.png"));
        toolItemStopShip.setText(" Stop Shipping");
        toolItemVoid = new ToolItem(shipToolBar, SWT.PUSH);
        toolItemVoid.setToolTipText("Void the selected order(s).");
        toolItemVoid.setImage(SImageUtil.readSWTImageFromJar("/com/selsavio/images/icons/postage-stamp-cross.png"));
        toolItemVoid.setText(" Void");

        ToolItem sep2 = new ToolItem (shipToolBar, CoreUtil.isWindows() ? SWT.SEPARATOR : SWT.SEPARATOR_FILL);
        sep2.setWidth(15);
        sep2.setEnabled(false);

        ToolBar toolBarOrderEdit = new ToolBar(composite, SWT.RIGHT);
        toolItemTrack = new ToolItem(toolBarOrderEdit, SWT.PUSH);
        toolItemTrack.setImage(SImageUtil.readSWTImageFromJar("/com/selsavio/images/icons/track-icon.png"));
        toolItemTrack.setText(" Track");
        toolItemArchive = new ToolItem(toolBarOrderEdit, SWT.PUSH);
        toolItemArchive.setImage(SImageUtil.readSWTImageFromJar("/com/selsavio/images/icons/archive-icon.png"));
        toolItemArchive.setText(" Archive");

        // search field is centered on Yosemite
        if (Native.isYosemite())
            searchText = new Text(composite, (SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL | SWT.BORDER |
                                              SWT.CENTER));
        else
            searchText = new Text(composite, SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL | SWT.BORDER);
            
        searchText.setMessage("Search");
        // The search field takes the spare horizontal space but stays right-aligned in it at a
        // 150-pixel width hint, which pushes it against the Save button.
        GridData gd_searchText = new GridData(SWT.RIGHT, SWT.CENTER, true, false);
        gd_searchText.widthHint = 150;
        gd_searchText.horizontalIndent = 5;
        searchText.setLayoutData(gd_searchText);
        
        ToolBar toolBarSaveSearch = new ToolBar(composite, SWT.RIGHT);
        
        toolItemSaveSearch = new ToolItem(toolBarSaveSearch, SWT.PUSH);
        toolItemSaveSearch.setText("Save");
        // Save starts disabled; getSaveSearchButton gives other code the handle needed to enable
        // it.
        toolItemSaveSearch.setEnabled(false);
        
        table = new SwtTable(this, SWT.MULTI | SWT.FULL_SELECTION | SWT.VIRTUAL);
        table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        table.setLinesVisible(true);
        table.setHeaderVisible(true);
        
        // The painter is attached to this composite, not to the table.
        addPaintListener(new HeaderShadowPainter());

        // Gives the table keyboard focus as soon as the pane is built.
        table.forceFocus();
    }

    /**
     * Left empty so SWT does not reject this subclass of Composite.
     */
    protected void checkSubclass() {
    }

    public ToolItem getSaveSearchButton() {
        return toolItemSaveSearch;
    }

    protected Text getSearchText() {
        return searchText;
    }
}
