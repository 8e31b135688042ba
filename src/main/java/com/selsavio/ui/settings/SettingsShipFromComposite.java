/*
 * Builds the Ship From settings panel: a row with a marker icon and a wrapping description, then a
 * two-column body. The left column is a bordered checklist table of addresses with an add/remove
 * button bar beneath it. The right column holds an address editor and an override checkbox. The
 * constructor only creates and lays out the widgets and puts no rows in the table. Code in the
 * same package or in subclasses reaches the widgets through the protected getters to fill them and
 * react to them.
 */
package com.selsavio.ui.settings;

import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.ui.Images;
import com.selsavio.util.gui.ButtonCompositeBar;
import com.selsavio.util.gui.CustomButton;
import com.selsavio.util.gui.SGuiUtil;
import com.selsavio.util.gui.SwtAddress;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.jetbrains.annotations.NotNull;

public class SettingsShipFromComposite extends Composite {
	
	@NotNull
	private final CheckboxTableViewer shipFromTableViewer;
	
	@NotNull
	private final CustomButton plusButton;
	
	@NotNull
	private final CustomButton removeButton;
	
	@NotNull
	private final SwtAddress address;
	
	@NotNull
	private final Button alwaysOverride;
	

	/**
	 * GridLayout places children in the order they are created, so reordering these calls moves
	 * widgets between cells and columns.
	 */
	public SettingsShipFromComposite(Composite parent, int style) {
	    super(parent, style);
	    
	    GridLayout outerLayout = new GridLayout();
	    outerLayout.marginWidth = 10;
	    outerLayout.marginHeight = 10;
	    outerLayout.verticalSpacing = 10;
	    setLayout(outerLayout);
	    
	    Composite descriptionComposite = new Composite(this, SWT.NONE);
	    descriptionComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
	    // In two columns the icon takes the first cell; the description grabs the spare width, so
	    // long text wraps rather than widening the panel.
	    GridLayout descriptionLayout = new GridLayout(2, false);
	    descriptionLayout.verticalSpacing = 0;
	    descriptionLayout.marginWidth = 0;
	    descriptionLayout.marginHeight = 0;
	    descriptionComposite.setLayout(descriptionLayout);
	
	    Label markerLabel = new Label(descriptionComposite, SWT.NONE);
	    markerLabel.setImage(Images.imageWithName("/com/selsavio/images/icons/fugue/marker-24.png"));
	
	    Label description = new Label(descriptionComposite, SWT.WRAP);
	    description.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
	    description.setText("The address you enter and select as default will be used on your outgoing shipments, when one is not provided in your order information.");
	    
	    Composite bodyComposite = new Composite(this, SWT.NONE);
	    bodyComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	    // The left list side does not grab horizontal space and keeps its table width, while the
	    // detail side on the right fills whatever width remains.
	    GridLayout bodyLayout = new GridLayout(2, false);
	    bodyLayout.marginWidth = 0;
	    bodyLayout.marginHeight = 0;
	    bodyComposite.setLayout(bodyLayout);
	    
	    Composite listSideComposite = new Composite(bodyComposite, SWT.BORDER);
	    listSideComposite.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, true));
	    GridLayout listLayout = new GridLayout();
	    listLayout.verticalSpacing = 0;
	    listLayout.marginWidth = 0;
	    listLayout.marginHeight = 0;
	    listSideComposite.setLayout(listLayout);
	    
	    shipFromTableViewer = CheckboxTableViewer.newCheckList(listSideComposite, SWT.V_SCROLL | SWT.FULL_SELECTION);
	    Table shipFromTable = shipFromTableViewer.getTable();
	    shipFromTable.setLinesVisible(false);
	    shipFromTable.setHeaderVisible(true);
	    GridData tableGridData = new GridData(SWT.LEFT, SWT.FILL, false, true);
	    // This matches the single column's width of 170, so the one column spans the whole table.
	    tableGridData.widthHint = 170;
	    // On macOS the table is pulled up one pixel; elsewhere the indent is 0.
	    tableGridData.verticalIndent = CoreUtil.isMac() ? -1 : 0;
	    shipFromTable.setLayoutData(tableGridData);
	
	    TableColumn labelColumn = new TableColumn(shipFromTable, SWT.NONE);
	    labelColumn.setWidth(170);
	    labelColumn.setText("Ship From Addresses");
	    SGuiUtil.remember(getClass(), labelColumn);
	    // The only column property is the header text, so any code that matches column properties
	    // by that string depends on the header text staying the same.
	    shipFromTableViewer.setColumnProperties(new String[] { labelColumn.getText() });
	    
	    ButtonCompositeBar buttonsBar = new ButtonCompositeBar(listSideComposite, SWT.NONE);
	    buttonsBar.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
	    plusButton = buttonsBar.getAddButton();
	    // Both buttons start enabled, whether or not any address is selected.
	    plusButton.setEnabled(true);
	    removeButton = buttonsBar.getRemoveButton();
	    removeButton.setEnabled(true);
	    
	    // On macOS the detail side is a Group and is raised two pixels by the indent below; on
	    // other platforms it is a bordered Composite with no indent.
	    Composite detailSideComposite = CoreUtil.isMac() ? new Group(bodyComposite, SWT.NONE) :
	            new Composite(bodyComposite, SWT.BORDER);
	    GridLayout groupLayout = new GridLayout(1, false);
	    groupLayout.marginWidth = 10;
	    groupLayout.marginHeight = 10;
	    detailSideComposite.setLayout(groupLayout);
	    GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
	    gridData.verticalIndent = CoreUtil.isMac() ? -2 : 0;
	    detailSideComposite.setLayoutData(gridData);
	
	    new Label(detailSideComposite, SWT.NONE).setText("All fields are required unless otherwise noted:");
	    SwtAddress.Options addressOpts = new SwtAddress.Options();
	    // Setting this to false leaves the required/optional hints visible, which the label above
	    // points to with "unless otherwise noted".
	    addressOpts.hideRequiredAndOptionalHints = false;
	    address = new SwtAddress(detailSideComposite, SWT.NONE, null, true, addressOpts);
	    GridData addressData = new GridData(SWT.FILL, SWT.CENTER, false, false);
	    addressData.verticalIndent = 5;
	    address.setLayoutData(addressData);
	
	    alwaysOverride = new Button(detailSideComposite, SWT.CHECK);
	    alwaysOverride.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
	    alwaysOverride.setText("Always replace the order's imported Ship From address with my Default address");
	}

	/**
	 * The getters return the same final widgets the constructor made; none of them is ever null.
	 */
	@NotNull
	protected CheckboxTableViewer getTableViewer() {
		return shipFromTableViewer;
	}

	@NotNull
	protected SwtAddress getAddress() {
		return address;
	}

	@NotNull
	protected Button getAlwaysOverrideButton() {
		return alwaysOverride;
	}

	@NotNull
	protected CustomButton getPlusButton() {
		return plusButton;
	}

	@NotNull
	protected CustomButton getRemoveButton() {
		return removeButton;
	}
}
