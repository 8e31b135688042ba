/*
 * Keeps one ShopSite store account's settings in its module configuration, under fixed preference
 * keys. It holds two credential sets: a download URL, username and password, and an OAuth
 * authorization URL, client id, secret key and authorization code. The stored OAuth flag decides
 * which set the generic getUsername, getPassword and getUrl methods and their setters use, and
 * which set isConfigured and areAllRequiredPropertiesMissing check. Each string value is written
 * through KeyHandler.bogoEncrypt and then Base64, and is decoded again on every read. Setters fire
 * property change events with the plain old and new values, and the account builds the download
 * task from a ShopSite request that the import module fills from these getters.
 */
package com.selsavio.plugins.modules.shopsite;

import com.selsavio.autoimport.Period;
import com.selsavio.cordage.base.Icons;
import com.selsavio.cordage.config.ModuleConfiguration;
import com.selsavio.cordage.plugins.MapPropertyAccessor;
import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.cordage.registration.accounts.AccountCreateControllerFactory;
import com.selsavio.cordage.registration.accounts.AccountSettingsControllerFactory;
import com.selsavio.cordage.registration.accounts.AccountType;
import com.selsavio.cordage.util.Base64;
import com.selsavio.cordage.util.PropertyAccessor;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.data.SemiAbstractTableColumn;
import com.selsavio.importing.DownloadGivenOrdersTask;
import com.selsavio.importing.DownloadOrdersTask;
import com.selsavio.importing.ImportExportModule;
import com.selsavio.importing.UpdateOrdersTask;
import com.selsavio.plugins.modules.shopsite.ui.ShopSiteAccountCreateViewController;
import com.selsavio.plugins.modules.shopsite.ui.ShopSiteAccountViewController;
import com.selsavio.registration.KeyHandler;
import com.selsavio.registration.accounts.AccountCreateController;
import com.selsavio.registration.accounts.AccountSettingsController;
import com.selsavio.registration.accounts.StoreAccount;

import org.jetbrains.annotations.Nullable;

/**
 * Data acessors for ShopSite information.
 */
public class ShopSiteAccount extends StoreAccount {

  /**
   * The module's getOrdersSourceName returns this same constant, so the account and the module
   * report the same source name.
   */
  public static final String ORDERS_SOURCE = "ShopSite XML";
  /**
   * The settings factory casts the account it receives to ShopSiteAccount, so it can only be given
   * accounts of this class. The create factory only needs the account type, because no account
   * exists yet.
   */
  public static AccountType
      SHOPSITE_STORE_ACCOUNT_TYPE = new AccountType("ShopSite", Icons.shopSiteSmallIcon,
                                                    Icons.shopSiteMediumIcon).setAccountSettingsControllerFactory(new
                                                                                                                AccountSettingsControllerFactory() {
                                                                                                                  @Override
                                                                                                                  public AccountSettingsController makeAccountSettingsController(Account account) {
                                                                                                                    return new ShopSiteAccountViewController(
                                                                                                                        (ShopSiteAccount)
                                                                                                                            account);
                                                                                                                  }
                                                                                                                })
          .setAccountCreateControllerFactory(new AccountCreateControllerFactory() {
            @Override
            public AccountCreateController makeAccountCreateController(AccountType accountType) {
              return new ShopSiteAccountCreateViewController(accountType);
            }
          });
  // Preference keys
  private static final String DOWNLOAD_URL = "PREF_DOWNLOAD_URL";
  private static final String USERNAME = "PREF_USERNAME";
  private static final String PASSWORD = "PREF_PASSWORD";
  private static final String SLL_VALIDATE = "PREF_SSL_VALIDATE";

  // OAuth
  private static final String AUTHORIZATION_URL = "AUTHORIZATION_URL";
  private static final String CLIENT_ID = "CLIENT_ID";
  private static final String SECRET_KEY = "SECRET_KEY";
  private static final String AUTHORIZATION_CODE = "AUTHORIZATION_CODE";

  /**
   * The boolean stored under this key chooses between the OAuth credential set and the
   * username/password set everywhere in the class.
   */
  private static final String AUTHORIZATION_METHOD = "IS_OAUTH";

  /**
   * Each accessor reads and writes one key in the settings map that is passed to getValue or
   * setValue. The string accessors always hold the encoded form, so values must go through encode
   * and decode.
   */
  private final PropertyAccessor<DBString>
      downloadUrl = new MapPropertyAccessor(DOWNLOAD_URL).withConversionTo(DBString.class);
  private final PropertyAccessor<DBString>
      username = new MapPropertyAccessor(USERNAME).withConversionTo(DBString.class);
  private final PropertyAccessor<DBString>
      password = new MapPropertyAccessor(PASSWORD).withConversionTo(DBString.class);
  private final PropertyAccessor<DBBoolean>
      sslValidation = new MapPropertyAccessor(SLL_VALIDATE).withConversionTo(DBBoolean.class);
  private final PropertyAccessor<DBBoolean> oauth = new MapPropertyAccessor(AUTHORIZATION_METHOD)
      .withConversionTo(DBBoolean.class);
  private final PropertyAccessor<DBString>
      authorizationURL = new MapPropertyAccessor(AUTHORIZATION_URL).withConversionTo(DBString.class);
  private final PropertyAccessor<DBString>
      clientId = new MapPropertyAccessor(CLIENT_ID).withConversionTo(DBString.class);
  private final PropertyAccessor<DBString>
      secretKey = new MapPropertyAccessor(SECRET_KEY).withConversionTo(DBString.class);
  private final PropertyAccessor<DBString>
      authorizationCode = new MapPropertyAccessor(AUTHORIZATION_CODE).withConversionTo(DBString.class);

  public ShopSiteAccount(AccountType accountType, ImportExportModule module, ModuleConfiguration settings) {
    super(accountType, module, settings);
  }

  public ShopSiteImportModule getShopSiteModule() {
    return (ShopSiteImportModule)getModule();
  }

  /**
   * The reverse of encode. An empty value returns EMPTY without going through Base64. Any other
   * value is Base64-decoded, passed through KeyHandler.bogoDecrypt and turned back into a String
   * with the platform default charset.
   */
  private static DBString decode(DBString encrypted) {
    if (encrypted.isEmpty())
      return DBString.EMPTY;

    byte[] data = Base64.base64Decode(encrypted.toString());
    String unencrypted = new String(KeyHandler.bogoDecrypt(data));
    return DBString.of(unencrypted);
  }

  /**
   * An empty value is stored as EMPTY, so an unset field and a cleared field look the same when
   * read back. Any other value is turned into bytes, passed through KeyHandler.bogoEncrypt and
   * Base64-encoded.
   */
  private static DBString encode(DBString unencrypted) {
    if (unencrypted.isEmpty())
      return DBString.EMPTY;

    byte[] data = KeyHandler.bogoEncrypt(unencrypted.toString().getBytes());
    String b64 = Base64.base64Encode(data);
    return DBString.of(b64);
  }

  /**
   * In OAuth mode this returns the client id, otherwise the ShopSite username. Callers therefore
   * see one login field for both modes.
   */
  @Nullable
  public String getUsername() {
    if (isOauthAuthorization().isTrue())
      return getClientId().toString("");
    else
      return getShopSiteUsername().toString("");
  }

  /**
   * The value goes into whichever field the current flag selects. The flag must be set before
   * calling the generic setters, because changing it later leaves the value in the other
   * credential set.
   */
  public void setUsername(String username) {
    DBString name = DBString.of(username);
    if (isOauthAuthorization().isTrue())
      setClientId(name);
    else
      setShopSiteUsername(name);
  }

  /**
   * In OAuth mode this returns the secret key, otherwise the ShopSite password.
   */
  public String getPassword() {
    if (isOauthAuthorization().isTrue())
      return getSecretKey().toString("");
    else
      return getShopSitePassword().toString("");
  }

  public void setPassword(String pass) {
    DBString password = DBString.of(pass);
    if (isOauthAuthorization().isTrue())
      setSecretKey(password);
    else
      setShopSitePassword(password);
  }

  /**
   * In OAuth mode this returns the authorization URL, otherwise the download URL.
   */
  public String getUrl() {
    if (isOauthAuthorization().isTrue())
      return getAuthorizationUrl().toString("");
    else
      return getDownloadUrl().toString("");
  }

  public void setUrl(String u) {
    DBString url = DBString.of(u);
    if (isOauthAuthorization().isTrue())
      setAuthorizationUrl(url);
    else
      setDownloadUrl(url);
  }

  public DBString getShopSiteUsername() {
    return decode(username.getValue(settings));
  }

  /**
   * Every encoded setter follows the same order: read the old decoded value, store the new encoded
   * value, then fire the event with plain strings. The event name is shared with setClientId, as
   * the password name is shared with setSecretKey and "shopsiteurl" with both URLs, so listeners
   * cannot tell the two modes apart by name.
   */
  public void setShopSiteUsername(DBString username) {
    DBString oldUsername = getShopSiteUsername();
    this.username.setValue(settings, encode(username));
    propertyChangeSupport.firePropertyChange("shopsiteusername", oldUsername.toString(""), username.toString(""));

  }

  public DBString getShopSitePassword() {
    return decode(password.getValue(settings));
  }

  public void setShopSitePassword(DBString password) {
    DBString oldPassword = getShopSitePassword();
    this.password.setValue(settings, encode(password));
    propertyChangeSupport.firePropertyChange("shopsitepassword", oldPassword.toString(""), password.toString(""));
  }

  public DBString getDownloadUrl() {
    return decode(downloadUrl.getValue(settings));
  }

  public void setDownloadUrl(DBString url) {
    DBString oldUrl = getDownloadUrl();
    downloadUrl.setValue(settings, encode(url));
    propertyChangeSupport.firePropertyChange("shopsiteurl", oldUrl.toString(""), url.toString(""));
  }

  public DBString getAuthorizationUrl() {
    return decode(authorizationURL.getValue(settings));
  }

  public void setAuthorizationUrl(DBString url) {
    DBString oldUrl = getAuthorizationUrl();
    authorizationURL.setValue(settings, encode(url));
    propertyChangeSupport.firePropertyChange("shopsiteurl", oldUrl.toString(""), url.toString(""));
  }

  public DBString getAuthorizationCode() {
    return decode(authorizationCode.getValue(settings));
  }

  public void setAuthorizationCode(DBString code) {
    DBString oldCode = getAuthorizationCode();
    authorizationCode.setValue(settings, encode(code));
    propertyChangeSupport.firePropertyChange("shopsiteauthorizationcode", oldCode.toString(""), code.toString(""));
  }

  public DBString getClientId() { return decode(clientId.getValue(settings)); }

  public void setClientId(DBString id) {
    DBString oldId = getClientId();
    clientId.setValue(settings, encode(id));
    propertyChangeSupport.firePropertyChange("shopsiteusername", oldId.toString(""), id.toString(""));
  }

  public DBString getSecretKey() { return decode(secretKey.getValue(settings)); }

  public void setSecretKey(DBString key) {
    DBString oldKey = getSecretKey();
    secretKey.setValue(settings, encode(key));
    propertyChangeSupport.firePropertyChange("shopsitepassword", oldKey.toString(""), key.toString(""));
  }

  /**
   * The SSL validation flag is stored as a plain DBBoolean and is not encoded.
   */
  public DBBoolean getSslValidateSetting() {
    return sslValidation.getValue(settings);
  }

  public void setSslValidateSetting(DBBoolean validateSsl) {
    sslValidation.setValue(settings, validateSsl);
  }

  /**
   * Any exception while reading or converting the flag gives FALSE, so an unreadable value falls
   * back to username/password mode.
   */
  public DBBoolean isOauthAuthorization() {
    try {
      return (oauth.getValue(settings));
    }
    catch (Exception ex) {
      return DBBoolean.FALSE;
    }
  }

  public void setAuthorizationMethod(DBBoolean val) {
    this.oauth.setValue(settings, val);
  }

  /**
   * In OAuth mode, all four OAuth fields must be non-empty; otherwise the download URL, username
   * and password must be. For example, an OAuth account without an authorization code is not
   * configured. The SSL setting is never required.
   */
  @Override
  public boolean isConfigured() {
    if(isOauthAuthorization().isTrue())
      return getClientId().isNotEmpty() && getAuthorizationCode().isNotEmpty() && getAuthorizationUrl()
          .isNotEmpty() && getSecretKey().isNotEmpty();
    else
      return getDownloadUrl().isNotEmpty() && getShopSiteUsername().isNotEmpty() && getShopSitePassword()
          .isNotEmpty();
  }

  /**
   * Returns true only when every required field of the active set is empty. A partly filled
   * account is therefore neither configured nor all-missing.
   */
  @Override
  public boolean areAllRequiredPropertiesMissing() {
    if(isOauthAuthorization().isTrue())
      return getClientId().isEmpty() && getAuthorizationCode().isEmpty() && getAuthorizationUrl()
          .isEmpty() && getSecretKey().isEmpty();
    else
      return getDownloadUrl().isEmpty() && getShopSiteUsername().isEmpty() && getShopSitePassword()
          .isEmpty();
  }

  /**
   * Returns null when the mode's login value (the client id in OAuth mode) is empty, otherwise
   * that value.
   */
  @Override
  public String getId() {
    return (getUsername().isEmpty() ? null : getUsername());
  }

  public SemiAbstractTableColumn[] getImportOrdersBrowserColumns() {
    return ShopSiteImportModule.IMPORT_ORDER_BROWSER_COLUMNS;
  }

  @Override
  public DownloadGivenOrdersTask createDownloadGivenOrdersTask() throws Exception {
    return null;
  }

  /**
   * The cast requires this account's module to be a ShopSiteImportModule. The module builds the
   * request from this account's active credentials.
   */
  @Override
  public DownloadOrdersTask createDownloadOrdersTask() throws Exception {
    return new ShopSiteDownloadOrdersTask(this, getShopSiteModule().getShopSite(this));
  }

  @Override
  public UpdateOrdersTask createUpdateOrdersTask(UpdateOrdersTask.Input update) {
    return null;
  }

  @Override
  public Period[] getAutoImportPeriods() {
    // Only the infrequent auto-import periods are offered for this account.
    return Period.infrequentPeriods;
  }

  @Override
  public String getOrdersSourceName() {
    return ORDERS_SOURCE;
  }
}
