/*
 * Reuses the Stamps UI provider for Express 1 and changes only the postage dialog: an Express 1
 * account gets the credit purchase controller, and any other account gets the Stamps one.
 */
package com.selsavio.express1;

import com.selsavio.cordage.express1.Express1Account;
import com.selsavio.cordage.express1.Express1ShipModule;
import com.selsavio.cordage.stamps.StampsAccount;
import com.selsavio.express1.ui.Express1CreditDialogController;
import com.selsavio.stamps.StampsShipModuleUIProvider;
import com.selsavio.stamps.ui.StampsPostageController;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * UI related functionality of Express 1: that of Stamps, buying credit instead of postage.
 */
public class Express1ShipModuleUIProvider extends StampsShipModuleUIProvider {
    public Express1ShipModuleUIProvider(@NotNull Express1ShipModule shipModule) {
        super(shipModule);
    }

    @Override
    protected @Nullable StampsPostageController createPostageDialogController() {
        StampsAccount account = shipModule.getStampsAccount();
        // An account that is not an Express1Account falls back to the Stamps controller, and so
        // does null, because instanceof is false for it.
        if (!(account instanceof Express1Account))
            return super.createPostageDialogController();
        return new Express1CreditDialogController((Express1Account) account, shipModule);
    }
}
