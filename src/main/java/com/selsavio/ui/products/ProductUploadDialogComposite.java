/*
 * Builds an SWT form of label-and-combo rows for mapping CSV data onto product properties, and can
 * run on its own in a window through main. The constructor calls initialize, which sets a
 * two-column grid and then adds one row per property in a fixed order. Each property row's
 * read-only combo is stored in propertyCombos under its property name, while the unit weight type
 * combo is held in its own field. No combo is given items here, so the combos start empty.
 */
package com.selsavio.ui.products;

import com.selsavio.data.PartNumberDataFieldDescriptions;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.Nullable;

/**
 * Represents a Product Upload dialog. 
 */
public class ProductUploadDialogComposite extends Composite {

    /** Holds the combo for choosing the unit weight type. */
    @Nullable
    protected Combo unitWeightTypeCombo = null;
    
    /** Holds the CSV data's corresponding combo for each data property */
    protected Map<String, Combo> propertyCombos = new LinkedHashMap<String, Combo>();

    /** Creates a combo box for a specific data property and adds it to the collection. */
	private void createLabelAndComboForProperty(String propertyName, String labelTitle) {
    	// In the two-column grid each label fills the first cell and the combo made next fills the
    	// second, so the order of calls sets the row order.
    	Label label = new Label(this, SWT.NONE);
    	label.setText(labelTitle);
    	
    	// Stretching the combo across spare width lets the value column widen with the dialog
    	// while labels keep their natural size.
    	GridData gridData = new GridData();
    	gridData.grabExcessHorizontalSpace = true;
    	gridData.horizontalAlignment = GridData.FILL;
    	
    	Combo combo = new Combo(this, SWT.READ_ONLY);
    	combo.setLayoutData(gridData);
    	
    	// LinkedHashMap keeps rows in creation order; a repeated property name would replace the
    	// earlier combo in the map while both widgets stay on screen.
    	this.propertyCombos.put(propertyName, combo);
	}
    
    /** Creates and add the Unit Weight Type combo box to the GUI. */
	private void createUnitWeightTypeCombo() {
        Label unitWeightTypeLabel = new Label(this, SWT.NONE);
        unitWeightTypeLabel.setText("Unit Weight Type:");
        
    	GridData gridData = new GridData();
    	gridData.horizontalAlignment = GridData.FILL;
    	gridData.grabExcessHorizontalSpace = true;
        
        // This combo is kept out of propertyCombos, so code reading the map never sees it and must
        // use this field.
        this.unitWeightTypeCombo = new Combo(this, SWT.READ_ONLY);
        this.unitWeightTypeCombo.setLayoutData(gridData);
    }

	/**
	* Launches the application
	* @param args an array of command line arguments
	*/
	public static void main(String[] args) {
		// Standalone launch: the shell's FillLayout resizes the composite to fill the shell, so
		// the 300x200 shell size governs what shows.
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		shell.setLayout(new FillLayout());
		shell.setSize(new Point(300, 200));
		new ProductUploadDialogComposite(shell, SWT.NONE);
		shell.open();
		// Handles events while the shell is open, sleeping whenever readAndDispatch finds none
		// pending; closing the window ends the loop before the display is released.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
		}
		display.dispose();
	}

	/**
	* Creates the composite and its controls.
	*/
	public ProductUploadDialogComposite(Composite parent, int style) {
		// Controls must exist after the parent is set, so initialize runs only once super has
		// attached this composite.
		super(parent, style);
		initialize();
	}

	/**
	* This method initializes this
	*/
	private void initialize() {
	    GridLayout gridLayout = new GridLayout();
	    // Two columns pair each label with its combo; changing this count would shift widgets
	    // across rows.
	    gridLayout.numColumns = 2;
		setLayout(gridLayout);
        setSize(new Point(300, 216));

        this.createLabelAndComboForProperty(PartNumberDataFieldDescriptions.PARTNUMBER_PROPERTY, "Part Number:");
        this.createLabelAndComboForProperty(PartNumberDataFieldDescriptions.PICKLOCATION_PROPERTY, "Pick Location:");
        this.createLabelAndComboForProperty(PartNumberDataFieldDescriptions.WEIGHT_PROPERTY, "Unit Weight:");
        // Called between Unit Weight and Unit Price so the weight type row sits directly under the
        // weight row.
        this.createUnitWeightTypeCombo();
        this.createLabelAndComboForProperty(PartNumberDataFieldDescriptions.PRICE_PROPERTY, "Unit Price:");
        this.createLabelAndComboForProperty(PartNumberDataFieldDescriptions.DESCRIPTION_PROPERTY, "Description:");
        this.createLabelAndComboForProperty(PartNumberDataFieldDescriptions.ORIGIN_COUNTRY_CODE_PROPERTY, "Origin Country Code:");
        this.createLabelAndComboForProperty(PartNumberDataFieldDescriptions.JOINT_PRODUCTION_PROPERTY, "Joint Production:");
        this.createLabelAndComboForProperty(PartNumberDataFieldDescriptions.COMMODITY_CODE_PROPERTY, "Commodity Code:");
        this.createLabelAndComboForProperty(PartNumberDataFieldDescriptions.NETCOST_CODE_PROPERTY, "NetCost Code:");
        this.createLabelAndComboForProperty(PartNumberDataFieldDescriptions.NETCOST_BEGINDATE_PROPERTY, "NetCost Begin Date:");
        this.createLabelAndComboForProperty(PartNumberDataFieldDescriptions.NETCOST_ENDDATE_PROPERTY, "NetCost End Date:");
        this.createLabelAndComboForProperty(PartNumberDataFieldDescriptions.PRODUCERINFO_CODE_PROPERTY, "Producer Info Code:");
        this.createLabelAndComboForProperty(PartNumberDataFieldDescriptions.SCHEDULEB_COMMODITY_CODE_PROPERTY, "Schedule B Commodity Code:");
        this.createLabelAndComboForProperty(PartNumberDataFieldDescriptions.PREFERENCE_CRITERIA_CODE_PROPERTY, "Preference Criteria Code:");
        this.createLabelAndComboForProperty(PartNumberDataFieldDescriptions.URL_PROPERTY, "Product URL:");
        this.createLabelAndComboForProperty(PartNumberDataFieldDescriptions.CONDITION_PROPERTY, "Product Condition:");
        this.createLabelAndComboForProperty(PartNumberDataFieldDescriptions.EXPORT_TYPE_CODE_PROPERTY, "Export Type Code:");
	}

}
