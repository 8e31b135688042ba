/*
 * Wizard for creating an order map; unlike MapEditWizard it edits the passed map directly, with
 * the same eight pages in the same order.
 */
package com.selsavio.mapwizard;

import com.selsavio.cordage.plugins.ordermaps.OrderMap;
import com.selsavio.cordage.plugins.ordermaps.OrderMapManager;
import com.selsavio.util.gui.SStandardDialog;
import com.selsavio.util.gui.wizard.SwtWizardPage;

import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

public class MapNewWizard extends MappingWizard {
	public MapNewWizard(String title, boolean modal, Shell parent, OrderMap orderMap) {
		super(title, modal, parent, orderMap);
	}
	
    @NotNull
    @Override
	protected SwtWizardPage[] getPages() {
		// Pages run in array order; each LinkPageController handles one field group under the
		// given title.
		return new SwtWizardPage[] {
			new IntroPageController(this),
			new PickSourceController(this),
			new LinkPageController(this, OrderMap.orderFields, "Orders"),
			new LinkPageController(this, OrderMap.shipToFields, "Ship Address"),
			new LinkPageController(this, OrderMap.billAddressFields, "Billing Address"),
			new LinkPageController(this, OrderMap.itemDataFields, "Line Items"),
			new LinkPageController(this, OrderMap.customFields, "Custom Fields"),
			new OptionsController(this)
		};
	}
	
    @Override
	protected boolean finishWizard() {
		OrderMap orderMap = (OrderMap) this.getMappingModel();
		
		try {
			// Any exception while adding shows a failed-save dialog with a hint to try a different
			// name, and false is returned; otherwise true.
			OrderMapManager.getInstance().addMap(orderMap);
		} catch (Exception e) {
			SStandardDialog.displayErrorDialog("The map couldn't be saved. Try a different name.", true);
			return false;
		}
		
        return true;
    }		
}
