/*
 * Checks BigCommerce credentials by requesting the store's time endpoint with the given username
 * and key. The result counts as valid only when the HTTP status is 200.
 */
package com.selsavio.plugins.modules.bigcommerce;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.selsavio.cordage.util.HttpRequest;
import com.selsavio.plugins.modules.bigcommerce.ws.BigCommerce;
import com.selsavio.registration.accounts.ValidateAccount;

import java.net.HttpURLConnection;

import org.jetbrains.annotations.NotNull;

public class BigCommerceAccountValidate extends ValidateAccount {
    private final String url;
    private final String key;
    private final String username;

    public BigCommerceAccountValidate(String url, String key, String username) {
        super("Validate BigCommerce Account...");
        this.url = url;
        this.key = key;
        this.username = username;
    }

    @Override
    public Object call() throws Exception {
        // Returns the boolean from validate, boxed as the task result.
        return validate();
    }

    /**
     * @return whether the account is valid with provided account credentials
     */
    protected boolean validate() {
        try {
            new HttpRequest();
            // The URL is used exactly as passed in, so the caller must supply a usable API path.
            HttpResponse<JsonNode> response = BigCommerce.getJson(BigCommerceAccount.getBigCommerceTime(url), username, key);

            return response.getStatus() == HttpURLConnection.HTTP_OK;
        } catch (Exception ex) {
            // Any failure, including network errors and malformed URLs, is reported as invalid
            // credentials rather than propagated.
            return false;
        }
    }

    @Override
    public @NotNull String getErrorMessage() {
        return "Credentials are not valid.";
    }
}
