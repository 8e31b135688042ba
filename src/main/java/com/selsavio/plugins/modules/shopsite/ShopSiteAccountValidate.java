/*
 * Checks ShopSite credentials locally, without contacting the store. The task result is true when
 * the url, username and password are all non-empty and, if an authorization code was given, the
 * code is non-empty too.
 */
package com.selsavio.plugins.modules.shopsite;

import com.selsavio.registration.accounts.ValidateAccount;

import org.jetbrains.annotations.Nullable;

public class ShopSiteAccountValidate extends ValidateAccount {
  private final String url;
  private final boolean isOauth;
  private final String authCode;
  private final String username;
  private final String password;

  public ShopSiteAccountValidate(String url, String username, String password,@Nullable String authCode) {
    super("Validate ShopSite Account...");
    this.url = url;
    this.username = username;
    this.password = password;
    // Passing a null authCode selects non-OAuth mode, so no code is required in that case.
    this.isOauth = (authCode != null);
    this.authCode = authCode;
  }

  @Override
  public Object call() throws Exception {
      return validate();
  }

  @Override
  protected boolean validate() {
    return !url.isEmpty() && !username.isEmpty() && !password.isEmpty() && (!isOauth || !authCode.isEmpty());
  }

  @Override
  public String getErrorMessage() {
    return "Credentials are not valid.";
  }
}
