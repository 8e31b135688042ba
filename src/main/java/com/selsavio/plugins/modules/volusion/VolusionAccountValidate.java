/*
 * Checks as a background validation task whether an order URL is accepted: validate sets the URL
 * on a new Volusion client and returns its isValidOrderUrl answer, which call returns boxed.
 */
package com.selsavio.plugins.modules.volusion;

import com.selsavio.plugins.modules.volusion.ws.Volusion;
import com.selsavio.registration.accounts.ValidateAccount;

import org.jetbrains.annotations.NotNull;

/**
 * Task to validate the order url which is necessary for a Volusion account.
 */
public class VolusionAccountValidate extends ValidateAccount {
    private String orderUrl;

    public VolusionAccountValidate(String orderUrl) {
        super("Validate Volusion Account...");
        this.orderUrl = orderUrl;
    }

    @Override
    public Object call() throws Exception {
        return validate();
    }

    @Override
    protected boolean validate() {
        Volusion volusion = new Volusion();
        volusion.orderUrl = orderUrl;
        return volusion.isValidOrderUrl();
    }

    @NotNull
    public String getErrorMessage() {
        // Fixed text; it does not say why validation failed.
        return "Order URL is not valid.";
    }
}
