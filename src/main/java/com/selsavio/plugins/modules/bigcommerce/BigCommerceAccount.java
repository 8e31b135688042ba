/*
 * Holds the settings and endpoint URLs for one BigCommerce store connection, and creates the tasks
 * that download and update its orders. Each credential and option is read from and written to the
 * shared module settings through a map property accessor. Values pass through KeyHandler
 * encryption and Base64 on the way in, and are reversed on the way out. Setters fire
 * property-change events that carry the plain old and new values. Every API URL is built on
 * getApiPath, which normalizes the stored store URL. The download and update tasks then call those
 * URLs with the stored username and key.
 */
package com.selsavio.plugins.modules.bigcommerce;

import com.selsavio.autoimport.Period;
import com.selsavio.base.MainFrame;
import com.selsavio.cordage.base.Icons;
import com.selsavio.cordage.config.ModuleConfiguration;
import com.selsavio.cordage.plugins.MapPropertyAccessor;
import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.cordage.registration.accounts.AccountCreateControllerFactory;
import com.selsavio.cordage.registration.accounts.AccountSettingsControllerFactory;
import com.selsavio.cordage.registration.accounts.AccountType;
import com.selsavio.cordage.util.Base64;
import com.selsavio.cordage.util.PropertyAccessor;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.data.SemiAbstractTableColumn;
import com.selsavio.importing.DownloadGivenOrdersTask;
import com.selsavio.importing.DownloadOrdersTask;
import com.selsavio.importing.ImportExportModule;
import com.selsavio.importing.UpdateOrdersTask;
import com.selsavio.plugins.modules.bigcommerce.ui.BigCommerceAccountCreateViewController;
import com.selsavio.plugins.modules.bigcommerce.ui.BigCommerceAccountViewController;
import com.selsavio.registration.KeyHandler;
import com.selsavio.registration.accounts.AccountCreateController;
import com.selsavio.registration.accounts.AccountSettingsController;
import com.selsavio.registration.accounts.StoreAccount;
import com.selsavio.ui.PageComposite;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class BigCommerceAccount extends StoreAccount {

    /**
     * Registers the account type with its icons and two factories. The settings factory casts the
     * given Account to BigCommerceAccount, so it must only receive accounts of this type.
     */
    public static AccountType BIGCOMMERCE_STORE_ACCOUNT_TYPE =
            new AccountType("BigCommerce", Icons.bigcommerceSmallIcon, Icons.bigcommerceMediumIcon)
                    .setAccountSettingsControllerFactory(new AccountSettingsControllerFactory() {
                        public AccountSettingsController makeAccountSettingsController(Account account) {
                            return new BigCommerceAccountViewController((BigCommerceAccount)account);
                        }
                    })
                    .setAccountCreateControllerFactory(new AccountCreateControllerFactory() {
                        public AccountCreateController makeAccountCreateController(AccountType accountType) {
                            return new BigCommerceAccountCreateViewController(accountType);
                        }
                    });

    /**
     * Keys into the settings map. The values stored under them are in encoded form, never plain
     * text.
     */
    private static String USERNAME = "BIGCOMMERCE_API_USERNAME";
    private static String STORE_URL = "BIGCOMMERCE_API_PATH";
    private static String USERKEY = "BIGCOMMERCE_API_KEY";
    private static String READY_TO_SHIP_ORDER_STATUSES = "READY_TO_SHIP_ORDER_STATUSES";
    private static String IMPORT_ORDER_WEIGHT = "IMPORT_ORDER_WEIGHT";

    private static final String BIGCOMMERCE_API_ORDERS_URL = "/orders.json";
    private static final String BIGCOMMERCE_API_ORDER_STATUSES_URL = "/orderstatuses.json";
    private static final String BIGCOMMERCE_API_TIME_URL = "/time.json";
    /**
     * The ID, CID and FID tokens stay literal in the URLs returned below; nothing in this class
     * substitutes them.
     */
    private static final String BIGCOMMERCE_API_SHIPMENTS_URL = "/orders/ID/shipments";
    private static final String BIGCOMMERCE_API_SHIPMENTS_COUNT_URL = "/orders/ID/shipments/count.json";
    private static final String BIGCOMMERCE_API_COUPONS_URL = "/orders/ID/coupons/CID.json";
    private static final String BIGCOMMERCE_API_UPDATE_ORDER_SHIPMENTS_URL = "/orders/ID/shipments/FID.json";
    /**
     * Pattern used to format the start-of-day value sent as min_date_created when orders are
     * downloaded.
     */
    public static final String BIGCOMMERCE_ORDER_DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z";
    /**
     * Used both as the limit of each orders request and as the divisor when working out how many
     * pages to fetch.
     */
    public static final int BIGCOMMERCE_ORDER_PAGE_SIZE = 250;
    private static final String BIGCOMMERCE_API_ORDERS_COUNT_URL = "/orders/count.json";

    /**
     * Cache of status name to status id. The download task fills it on its first lookup, and it
     * then persists for the life of this account object.
     */
    public Map<String, String> orderStatusMap = new HashMap<>();

    /* SETTERS AND GETTERS */
    private final PropertyAccessor<DBString> userkey = new MapPropertyAccessor(USERKEY)
            .withConversionTo(DBString.class);
    private final PropertyAccessor<DBString> username = new MapPropertyAccessor(USERNAME)
            .withConversionTo(DBString.class);
    private final PropertyAccessor<DBString> storeUrl = new MapPropertyAccessor(STORE_URL)
            .withConversionTo(DBString.class);
    private final PropertyAccessor<DBString> importWeight = new MapPropertyAccessor(IMPORT_ORDER_WEIGHT)
            .withConversionTo(DBString.class);
    private final PropertyAccessor<DBString> orderStatusesToImport =
            new MapPropertyAccessor(READY_TO_SHIP_ORDER_STATUSES)
                    .withConversionTo(DBString.class);
    public BigCommerceAccount(AccountType accountType, ImportExportModule module, ModuleConfiguration settings) {
        super(accountType, module, settings);
    }

    public BigCommerceImportModule getBigCommerceModule() {
        return (BigCommerceImportModule) this.getModule();
    }

    /**
     * An empty stored value maps straight to EMPTY without decoding. Otherwise the value is
     * Base64-decoded, decrypted, and turned into a String using the platform default charset.
     */
    private static DBString decode(DBString encrypted) {
        if (encrypted.isEmpty()) return DBString.EMPTY;
        byte[] data = Base64.base64Decode(encrypted.toString());
        String unencrypted = new String(KeyHandler.bogoDecrypt(data));
        return DBString.of(unencrypted);
    }

    /**
     * Reverses decode: bytes from the platform default charset are encrypted and then
     * Base64-encoded. A round trip therefore depends on both sides using the same charset.
     */
    private static DBString encode(DBString unencrypted) {
        //Don't encrypt if value was empty.
        if (unencrypted.isEmpty()) return DBString.EMPTY;
        byte[] data = KeyHandler.bogoEncrypt(unencrypted.toString().getBytes());

        String b64 = Base64.base64Encode(data);
        return DBString.of(b64);
    }

    public DBString getUserKey() {
        return decode(userkey.getValue(settings));
    }

    public void setUserkey(DBString userkey) {
        // The old value is read before the write so the event can report both the old and new
        // plain values; an empty value is reported as "".
        DBString oldUserkey = getUserKey();
        this.userkey.setValue(settings, encode(userkey));

        propertyChangeSupport.firePropertyChange("bigcommerceuserkey", oldUserkey.toString(""), userkey.toString(""));
    }

    public DBString getStoreUrl() {
        return decode(storeUrl.getValue(settings));
    }



    public void setStoreUrl(DBString url) {
        DBString oldUrl = getStoreUrl();
        storeUrl.setValue(settings, encode(url));

        propertyChangeSupport.firePropertyChange("bigcommercestoreurl", oldUrl.toString(""), url.toString(""));
    }

    public DBString getBigCommerceUsername() {
        return decode(username.getValue(settings));
    }

    public void setBigCommerceUsername(DBString username) {
        DBString oldUsername = getBigCommerceUsername();
        this.username.setValue(settings, encode(username));

        propertyChangeSupport.firePropertyChange("bigcommerceusername", oldUsername.toString(""), username.toString(""));
    }


    /**
     * @return true if all of the properties required to do an order import are present.
     */
    public boolean isConfigured() {
        // A partially filled account is neither configured nor "all missing". For example, with
        // only the store URL set, both this method and areAllRequiredPropertiesMissing return
        // false.
        return getStoreUrl().isNotEmpty() && getUserKey().isNotEmpty() && getBigCommerceUsername().isNotEmpty();
    }

    /**
     * @return true if all of the properties required to do an order import are NOT present.
     */
    public boolean areAllRequiredPropertiesMissing() {
        return getStoreUrl().isEmpty() && getUserKey().isEmpty() && getBigCommerceUsername().isEmpty();
    }

    public DBString getOrderStatusesToImport() {
        return decode(orderStatusesToImport.getValue(settings));
    }

    public void setOrderStatusesToImport(DBString orderStatusesToImport) {
        // Holds comma-separated status names, which the download task splits and trims. Unlike the
        // other setters, this one fires no property-change event.
        this.orderStatusesToImport.setValue(settings, encode(orderStatusesToImport));

    }

    public DBString getImportWeight() {
        DBString weight = decode(importWeight.getValue(settings));

        // Reads fall back to "Pounds", and the setter stores "Pounds" in place of an empty value,
        // so this getter never returns an empty value.
        if(weight.isEmpty())
            return DBString.of("Pounds");

        return weight;
    }

    public void setImportWeight(DBString importWeight) {
        this.importWeight.setValue(settings, encode(importWeight.isEmpty() ? DBString.of("Pounds") : importWeight));
    }


    @Nullable
    @Override
    public String getId() {
        // Returns the host part of the store URL. It returns null when there is no URL, or when
        // java.net.URL rejects the value, for example one stored without a scheme.
        String storeUrl = getStoreUrl().toString(null);
        if (storeUrl != null) {
            try {
                storeUrl = new URL(storeUrl).getHost();
            } catch (Exception ex) {
                return null;
            }
        }
        return storeUrl;
    }

    public String getApiPath() {

        DBString path = getStoreUrl();
        if (path.isEmpty()) return "";
        String apiPath = path.toString("");
        if (apiPath.startsWith("http://")) {
            apiPath = "https://" + apiPath.substring("http://".length());
        } else if (!apiPath.startsWith("https")) {
            apiPath = "https://" + apiPath;
        }
        if (apiPath.endsWith("/")) {
            apiPath = apiPath.substring(0, apiPath.length() - 1);
        }
        return apiPath;
    }

    public String getOrdersCountAPIUrl() {
        String url = getApiPath() + BIGCOMMERCE_API_ORDERS_COUNT_URL;
        return url;
    }

    public String getOrdersAPIUrl() {
        String url = getApiPath() + BIGCOMMERCE_API_ORDERS_URL;

        return url;
    }

    /**
     * Static, and unlike the instance builders it appends to the path exactly as given, with no
     * scheme or slash normalization.
     */
    public static String getBigCommerceTime(String apiPath) {
        String url = apiPath + BIGCOMMERCE_API_TIME_URL;
        return url;
    }

    public String getOrderStatusesUrl() {
        String url = getApiPath() + BIGCOMMERCE_API_ORDER_STATUSES_URL;
        return url;
    }

    public String getCouponsUrl() {
        String url = getApiPath() + BIGCOMMERCE_API_COUPONS_URL;
        return url;
    }

    public String getOrderShipmentsUrl() {
        String url = getApiPath() + BIGCOMMERCE_API_SHIPMENTS_URL;
        return url;
    }

    public String getOrderShipmentsCount() {
        String url = getApiPath() + BIGCOMMERCE_API_SHIPMENTS_COUNT_URL;
        return url;
    }

    public String getOrderShipmentsUpdateUrl() {
        String url = getApiPath() + BIGCOMMERCE_API_UPDATE_ORDER_SHIPMENTS_URL;
        return url;
    }



    /* ORDER IMPORT LOGIC */
    @Override
    public SemiAbstractTableColumn[] getImportOrdersBrowserColumns() {
        return BigCommerceImportModule.IMPORT_ORDER_BROWSER_COLUMNS;
    }

    /**
     * Downloading a given set of orders is not provided here; callers receive null.
     */
    public DownloadGivenOrdersTask createDownloadGivenOrdersTask() throws Exception {
        return null;
    }

    @Override
    public DownloadOrdersTask createDownloadOrdersTask() throws Exception {

        // The BigCommerce client comes from the owning module, so getModule must really be a
        // BigCommerceImportModule or the cast fails.
        return new BigCommerceDownloadOrdersTask(this, getBigCommerceModule()
                .getBigCommerce(this));
    }

    @Override
    public UpdateOrdersTask createUpdateOrdersTask(UpdateOrdersTask.Input input) {
        return new BigCommerceUpdateOrdersTask(input, this);
    }

    /**
     * Limits the auto-import choices to the infrequent set of periods.
     */
    public Period[] getAutoImportPeriods() {
        return Period.infrequentPeriods;
    }

    @Override
    public void handleLink(String link) {
        // Redirect to Stores Screen
        MainFrame.getInstance().getPageComposite();
        // The link argument is ignored; every link opens the stores settings page. The result of
        // getPageComposite is discarded.
        PageComposite.setPageView(PageComposite.Page.SETTINGS_STORES);
    }
}
