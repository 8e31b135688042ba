/*
 * Holds an account status reply as three immutable strings, where success is marked by an absent
 * code and an absent error message.
 */
package com.selsavio.plugins.modules.endicia.ws;

public class AccountStatus {

    public final String code;
    public final String errorMessage;
    public final String balanceString;

    public AccountStatus(final String code, final String errorMessage, final String balanceString) {
        this.code = code;
        this.errorMessage = errorMessage;
        this.balanceString = balanceString;
    }

    /**
     * balanceString is ignored here, and a non-null code alone counts as failure even without a
     * message.
     */
    public boolean isOk() {
        return code == null && errorMessage == null;
    }

}
