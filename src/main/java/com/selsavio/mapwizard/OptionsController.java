/*
 * Wizard page that copies the map options between the wizard's OrderMap model and an
 * OptionsComposite. prepare loads the model's values and the choice lists into the widgets. next
 * and previous both write the widgets back to the model, so edits survive in either direction.
 * getView must create the view before prepare can fill it.
 */
package com.selsavio.mapwizard;

import com.selsavio.cordage.plugins.ordermaps.OrderMap;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.util.gui.SGuiUtil;
import com.selsavio.util.gui.wizard.SwtWizard;
import com.selsavio.util.gui.wizard.SwtWizardPage;

import java.util.Arrays;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class OptionsController extends SwtWizardPage {
	private static Logger log = Logger.getLogger( OptionsController.class );


	OptionsComposite view;
	
	/* Constructor */
	public OptionsController(SwtWizard wizard) {
		super(wizard);
	}
	

	public Composite getView(Composite parent) {
		view = new OptionsComposite(parent, SWT.NONE);
		return view;
	}

	@Override
	protected void prepare() {
		// prepare can run before getView has built the widgets; in that case nothing is loaded.
		if (view != null) {
			MappingWizard mwizard = (MappingWizard) wizard;
			OrderMap map = (OrderMap) mwizard.getMappingModel();
			
			// Sorting makes the list alphabetical no matter how the encodings map orders its keys.
			String[] encodingNames = OrderMap.SUPPORTED_ENCODINGS.keySet().toArray(new String[0]);
			Arrays.sort(encodingNames);
			view.encodingCombo.setItems (encodingNames);
			SGuiUtil.select(view.encodingCombo, map.getEncoding());
			
			// Encoding is editable only for CSV maps. A disabled combo still shows the loaded
			// value, and next still writes it back.
			view.encodingCombo.setEnabled(map.isCSV());
			view.dateFormatCombo.setItems(MappingWizard.DATE_FORMATS);
			SGuiUtil.select(view.dateFormatCombo, map.getOrderTimeFormat());
			view.weightUnitCombo.setItems(CoreUtil.toString(DBWeight.Unit.values()));
			SGuiUtil.select(view.weightUnitCombo, map.getWeightUnits());
			view.subBillBox.setSelection(map.getUseBillIfNoShip());
			view.addressLastNameFirst.setSelection(map.getAddressLastNameFirst());
			view.mapNameText.setText(map.getName());
		}
	}
	
	@Override
	protected boolean isNextAllowed() {
		// Blank or whitespace-only names such as "  " block Next. This reads the view directly, so
		// it expects getView to have run.
		return ! view.mapNameText.getText().trim().equals("");
	}

	@Override
	protected void next() {
		OrderMap orderMap = (OrderMap) ((MappingWizard) wizard).getMappingModel();
		// The name is stored as typed, without the trimming used in the check above.
		orderMap.setName(view.mapNameText.getText());
		orderMap.setEncoding(view.encodingCombo.getText());
		orderMap.setOrderTimeFormat(view.dateFormatCombo.getText());
		orderMap.setWeightUnits(view.weightUnitCombo.getText());
		orderMap.setUseBillIfNoShip(view.subBillBox.getSelection());
		orderMap.setAddressLastNameFirst(view.addressLastNameFirst.getSelection());
	}

	@Override
	protected void previous() {
		// Going back saves the same values as going forward, so nothing entered here is lost.
		next();
	}
	
	@Override
	public String getTitle() { return "Options"; }





}
