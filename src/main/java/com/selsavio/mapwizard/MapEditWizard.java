/*
 * Wizard for editing an existing order map: the pages work on a clone of the passed map, set as
 * the mapping model, and finishWizard hands that clone to OrderMapManager.addMap. The page
 * sequence is intro, source selection, five link pages for order, ship-to, billing, line-item and
 * custom fields, then options.
 */
package com.selsavio.mapwizard;

import com.selsavio.cordage.plugins.ordermaps.OrderMap;
import com.selsavio.cordage.plugins.ordermaps.OrderMapManager;
import com.selsavio.cordage.util.Debug;
import com.selsavio.util.gui.SStandardDialog;
import com.selsavio.util.gui.wizard.SwtWizardPage;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

public class MapEditWizard extends MappingWizard {
    private final Logger trace = Logger.getLogger("trace");

    public MapEditWizard(String title, boolean modal, Shell parent, final @NotNull OrderMap ordermap) {
        super(title, modal, parent, ordermap.clone());
    }

    @Override
    protected SwtWizardPage[] getPages() {
        return new SwtWizardPage[]{new IntroPageController(this), new PickSourceController(this),
                new LinkPageController(this, OrderMap.orderFields, "Orders"),
                new LinkPageController(this, OrderMap.shipToFields, "Ship Address"),
                new LinkPageController(this, OrderMap.billAddressFields, "Billing Address"),
                new LinkPageController(this, OrderMap.itemDataFields, "Line Items"),
                new LinkPageController(this, OrderMap.customFields, "Custom Fields"),
                new OptionsController(this)};
    }

    @Override
    protected boolean finishWizard() {
        OrderMap orderMap = (OrderMap) this.getMappingModel();

        try {
            OrderMapManager.getInstance().addMap(orderMap);
        } catch (Exception e) {
            // Any exception from saving shows an error dialog and returns false to report that
            // finishing failed.
            SStandardDialog.displayErrorDialog("The map couldn't be saved.", true);
            return false;
        }

        // The check skips building the Debug.dump text when tracing is off.
        if (trace.isDebugEnabled())
            trace.debug("Created map " + Debug.dump(orderMap));

        return true;
    }
}
