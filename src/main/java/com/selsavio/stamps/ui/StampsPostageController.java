/*
 * Adapts the shared buy-postage dialog controller to this account type: the superclass gets the
 * module's title name and the logo from its UI provider, and the edit-account link comes from the
 * web service.
 */
package com.selsavio.stamps.ui;

import com.selsavio.cordage.stamps.StampsAccount;
import com.selsavio.cordage.stamps.StampsShipModule;
import com.selsavio.plugins.postage.BuyPostageDialogController;
import com.selsavio.stamps.StampsShipModuleUIProvider;

import org.jetbrains.annotations.NotNull;

public class StampsPostageController extends BuyPostageDialogController {
    protected final StampsShipModule module;

    public StampsPostageController( StampsAccount account, @NotNull StampsShipModule module )
    {
        // The cast requires the module's UI provider to be a StampsShipModuleUIProvider.
        super(account, module.getNameForTitles(),
                ((StampsShipModuleUIProvider)module.getShippingModuleUIProvider()).getLogoImage() );
        this.module = module;
    }

    @Override
    protected String getEditAccountLink() {
        // The link comes from the module's own account, not the account given to the constructor.
        return module.getStampsWebServiceInstance(false, module.getStampsAccount()).getUpdatePaymentInformationLink();
    }
}
