/*
 * Shows a mapping dialog that links CSV column names to product properties and a weight unit, then
 * hands the choices back through a callback. getSpecialComposite fills one combo per property from
 * the supplied headers. OK copies the mapped columns into propertyHeaders, stores the unit text,
 * clears wasCanceled and runs the callback. Cancel only hides the dialog, leaving wasCanceled
 * true, and does not run the callback.
 */
package com.selsavio.ui.products;

import static com.selsavio.data.PartNumberDataFieldDescriptions.*;

import com.selsavio.util.Native;
import com.selsavio.util.gui.SwtIconComponentButtonsDialog;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

public class ProductUploadDialog extends SwtIconComponentButtonsDialog {

	private ProductUploadDialogComposite composite;
	
	private final String[] headers;

	/**
	 * Starts true and becomes false only in handleOkClicked, just before the callback runs, so the
	 * caller can tell an OK from a cancel.
	 */
	protected boolean wasCanceled = true;
	protected String selectedUnitWeightTypeHeader;

	@NotNull
	protected Map<String, String> propertyHeaders = new LinkedHashMap<>();
	
	private final Runnable callback;
	
	public ProductUploadDialog(String headers[], Runnable runnable){
		super("CSV Upload Mapping", "/com/selsavio/images/icons/sale_32.png",
				"Use the drop downs below to associate the columns in your CSV file "
				+ "with columns in the Product list.");
		this.headers = headers;
		this.callback = runnable;
	}
	
	
	@Override
    protected void modifySpecialCompositeLayoutData(Composite specialComposite){
    	// Assumes the special composite carries FormData; fixes its height at 500 so a long list
    	// of combos scrolls inside the ScrolledComposite.
    	FormData data = (FormData)specialComposite.getLayoutData();
    	data.height = 500;
    	specialComposite.setLayoutData(data);
    	specialComposite.pack(true);
    }
	@Override
	protected Composite getSpecialComposite(Composite parent, int flag) {
		ScrolledComposite specialComposite = new ScrolledComposite(parent, SWT.V_SCROLL);
		composite = new ProductUploadDialogComposite(specialComposite, SWT.NONE);
		specialComposite.setContent(composite);
		// Part number gets no "[Do Not Import]" entry, so it always maps to a column, defaulting
		// to the first non-blank header.
		Combo partNumberCombo = composite.propertyCombos.get(PARTNUMBER_PROPERTY);
		partNumberCombo.setItems(headers);
		partNumberCombo.select(0);
		
		for (String propertyName : new String[]{PICKLOCATION_PROPERTY, PRICE_PROPERTY, WEIGHT_PROPERTY, DESCRIPTION_PROPERTY, 
				ORIGIN_COUNTRY_CODE_PROPERTY, COMMODITY_CODE_PROPERTY, NETCOST_CODE_PROPERTY, 
				NETCOST_BEGINDATE_PROPERTY, NETCOST_ENDDATE_PROPERTY, PRODUCERINFO_CODE_PROPERTY,
				SCHEDULEB_COMMODITY_CODE_PROPERTY, PREFERENCE_CRITERIA_CODE_PROPERTY, JOINT_PRODUCTION_PROPERTY,
				URL_PROPERTY, CONDITION_PROPERTY, EXPORT_TYPE_CODE_PROPERTY
			}){
			Combo c = composite.propertyCombos.get(propertyName);
			c.setItems(headers);
			// Index 0 becomes the skip choice; handleOkClicked records a property only when the
			// selection index is above 0.
			c.add("[Do Not Import]", 0);
			c.select(0);
		}
		
		// These strings are matched by name against DBWeight.Unit in ProductController, so they
		// must stay the same names.
		composite.unitWeightTypeCombo.setItems(new String[]{"LBS", "OZ", "KG", "G", "MG"});
		composite.unitWeightTypeCombo.select(0);
		
		composite.layout(true);
		composite.pack(true);
		return specialComposite;
	}
	
	@Override
	protected void initButtons(Composite buttonComp) {
		Button okButton;
		Button cancelButton; 
		// Creation order sets left-to-right placement in the button row, putting Cancel on the
		// side the platform flag selects.
		if(Native.rightSideCancel){
			okButton = new Button(buttonComp, SWT.PUSH);
			cancelButton = new Button(buttonComp, SWT.PUSH);
		}else{
			cancelButton = new Button(buttonComp, SWT.PUSH);
			okButton = new Button(buttonComp, SWT.PUSH);
		}
		okButton.setText("Upload");
		RowData d = new RowData();
		d.width = Native.BUTTON_SML;
		okButton.setLayoutData(d);
		cancelButton.setText("Cancel");
		d = new RowData();
		d.width = Native.BUTTON_SML;
		cancelButton.setLayoutData(d);
		
		okButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleOkClicked();
			}
		});
		cancelButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleCancelClicked();
			}
		});
	}
	
	private void handleOkClicked(){
		propertyHeaders.put(PARTNUMBER_PROPERTY, 
				composite.propertyCombos.get(PARTNUMBER_PROPERTY).getText());
		// This list must stay the same as the one in getSpecialComposite; a name missing there
		// would leave its combo unfilled here.
		for (String propertyName : new String[]{PICKLOCATION_PROPERTY, PRICE_PROPERTY, WEIGHT_PROPERTY, 
				DESCRIPTION_PROPERTY, ORIGIN_COUNTRY_CODE_PROPERTY, 
				COMMODITY_CODE_PROPERTY, NETCOST_CODE_PROPERTY, NETCOST_BEGINDATE_PROPERTY,
				NETCOST_ENDDATE_PROPERTY, PRODUCERINFO_CODE_PROPERTY, SCHEDULEB_COMMODITY_CODE_PROPERTY,
				PREFERENCE_CRITERIA_CODE_PROPERTY, JOINT_PRODUCTION_PROPERTY, URL_PROPERTY,
				CONDITION_PROPERTY, EXPORT_TYPE_CODE_PROPERTY 
			}){
			Combo comboForProperty = composite.propertyCombos.get(propertyName);
			if(comboForProperty.getSelectionIndex() > 0){
				propertyHeaders.put(propertyName, comboForProperty.getText());
			}
		}
		
		this.selectedUnitWeightTypeHeader = composite.unitWeightTypeCombo.getText();
		
		// Hides the dialog and sets wasCanceled to false before the callback runs, because the
		// callback returns at once while wasCanceled is true.
		setVisible(false);
		this.wasCanceled = false;
		callback.run();
	}
	
	private void handleCancelClicked(){
		this.setVisible(false);
	}

}
