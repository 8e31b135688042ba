/*
 * Keeps a Volusion store account's settings in the shared module configuration and hands out the
 * UI controllers and order tasks that work on the account. Each setting is read and written
 * through a property accessor bound to a database key; the order URL, message preference and order
 * statuses go through encode on the way in and decode on the way out, while the two booleans and
 * the shipping map are stored as they are. The order URL is the one required setting: it decides
 * isConfigured, and its host serves as the account id. The shipping-method mapping is loaded
 * lazily once and written back with saveVolusionShipServiceMap.
 */
package com.selsavio.plugins.modules.volusion;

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
import com.selsavio.plugins.modules.volusion.ui.VolusionAccountCreateViewController;
import com.selsavio.plugins.modules.volusion.ui.VolusionAccountViewController;
import com.selsavio.registration.KeyHandler;
import com.selsavio.registration.accounts.AccountCreateController;
import com.selsavio.registration.accounts.AccountSettingsController;
import com.selsavio.registration.accounts.StoreAccount;

import java.net.URL;

import org.jetbrains.annotations.Nullable;

/**
 * Represents a Volusion account.
 */
public class VolusionAccount extends StoreAccount {
    // Keys for persisting the account settings into the database.
    private static final String ORDERS_URL = "VOLUSION_ORDERS_URL";
    /**
     * Each accessor below stores its value in the settings map under one of these keys.
     */
    private static final String MSG_IMPORT_PREF = "VOLUSION_MSG_IMPORT_PREF";
    private static final String IMPORT_BOX_DIMENSIONS = "VOLUSION_IMPORT_BOX_DIMENSIONS";
    private static final String AUTO_DROP_SHIP = "VOLUSION_AUTO_DROP_SHIP";
    private static final String READY_TO_SHIP_ORDER_STATUSES = "VOLUSION_ORDER_STATUS";
    private static final String VOLUSION_SHIPPING_MAP = "VOLUSION_SHIPPING_MAP";
    public static final String VOLUSION_SHIP_MAPPING_IDS = "Volusion Ship Mapping IDs";
    // P R O P E R T I E S ///////////////////////////////////////////////////////////////////////

    private final PropertyAccessor<DBString> orderUrl = new MapPropertyAccessor(ORDERS_URL) // For download
            .withConversionTo(DBString.class);

    /**
     * Stored encoded; getImportInMessagePreference reads it back as 0 or 1.
     */
    private final PropertyAccessor<DBString> msgPref = new MapPropertyAccessor(MSG_IMPORT_PREF)
            .withConversionTo(DBString.class);

    private final PropertyAccessor<DBBoolean> importDimensions = new MapPropertyAccessor(IMPORT_BOX_DIMENSIONS)
            .withConversionTo(DBBoolean.class);

    private final PropertyAccessor<DBBoolean> autoDropShip = new MapPropertyAccessor(AUTO_DROP_SHIP)
            .withConversionTo(DBBoolean.class);

    /**
     * Shipping-method mapping as serialized by VolusionShipServices; unlike the order URL it is
     * stored without encoding.
     */
    private final PropertyAccessor<DBString> shipMap = new MapPropertyAccessor(VOLUSION_SHIPPING_MAP)
            .withConversionTo(DBString.class);

    /**
     * Stored encoded, like the order URL.
     */
    private final PropertyAccessor<DBString> orderStatusesToImport = new MapPropertyAccessor(READY_TO_SHIP_ORDER_STATUSES)
            .withConversionTo(DBString.class);

    /**
     * Built on first use by getVolusionShipServicesInstance and then reused for the life of this
     * object.
     */
    private VolusionShipServices volusionShipServices;

    // C O N S T R U C T O R S //////////////////////////////////////////////////////////////////

    public VolusionAccount(AccountType accountType, ImportExportModule module, ModuleConfiguration settings) {
        super(accountType, module, settings);
    }

    // P U B L I C  M E T H O D S /////////////////////////////////////////////////////////////

    public static AccountType VOLUSION_STORE_ACCOUNT_TYPE = new AccountType("Volusion",
                                                                      Icons.volusionSmallIcon,
                                                                      Icons.volusionMediumIcon)
        .setAccountSettingsControllerFactory(new AccountSettingsControllerFactory() {
              // The settings controller casts the account, so this factory works only with a
              // VolusionAccount; any other account makes the cast throw ClassCastException.
              @Override
              public AccountSettingsController makeAccountSettingsController(Account account) {
                    return new VolusionAccountViewController((VolusionAccount) account);
              }
          })
        .setAccountCreateControllerFactory(new AccountCreateControllerFactory() {
            @Override
            public AccountCreateController makeAccountCreateController(AccountType accountType) {
                return new VolusionAccountCreateViewController(accountType);
            }
        });

    public VolusionImportModule getVolusionModule() {
        // The cast holds only when the account was created with a VolusionImportModule;
        // createDownloadOrdersTask depends on it.
        return (VolusionImportModule) getModule();
    }

    // For Encryption
    private static DBString decode(DBString encrypted) {
        // Empty values skip Base64 and bogoDecrypt, so an unset setting reads back as
        // DBString.EMPTY instead of failing to decode.
        if (encrypted.isEmpty()) {
            return DBString.EMPTY;
        }
        // Reverses encode: Base64 text to bytes, then bogoDecrypt, then bytes to text in the
        // platform default charset.
        byte[] data = Base64.base64Decode(encrypted.toString());
        String unencrypted = new String(KeyHandler.bogoDecrypt(data));
        return DBString.of(unencrypted);
    }

    private static DBString encode(DBString unencrypted) {
        // Empty input stays empty, so clearing a setting stores an empty value that decode passes
        // straight through.
        if (unencrypted.isEmpty()) {
            return DBString.EMPTY;
        }
        // The text's bytes in the platform default charset go through bogoEncrypt and are then
        // Base64-encoded so the stored value is plain text.
        byte[] data = KeyHandler.bogoEncrypt(unencrypted.toString().getBytes());
        String b64 = Base64.base64Encode(data);
        return DBString.of(b64);
    }

    public DBString getOrderUrl() {
        return decode(orderUrl.getValue(settings));
    }

    public void setOrderUrl(DBString url) {
        orderUrl.setValue(settings, encode(url));
        // Listeners receive the plain URL rather than the encoded value, with null as the old
        // value; an empty URL is sent as an empty string.
        propertyChangeSupport.firePropertyChange("orderurl", null, url.toString(""));
    }

    @Nullable
    public String getOrderUrlAsId() {
        try {
            // Any exception, such as from an empty or malformed URL, makes this return null; for a
            // well-formed URL only the host part is kept.
            URL url = new URL(getOrderUrl().toString(null));
            return url.getHost();
        } catch (Exception ex) {
            return null;
        }
    }

    public DBString getShipMap() {
        return shipMap.getValue(settings);
    }

    public void setShipMap(DBString map) {
        shipMap.setValue(settings, map);
    }

    public int getImportInMessagePreference() {
        // Decoded first because the setter stores the value encoded.
        DBString val = decode(msgPref.getValue(settings));
        // read in the preference as a string, if it is missing or not a 1 set it to 0 (zero)
        if (val.isEmpty() || !val.equals(DBString.of("1"))) {
            return 0;
        } else {
            return 1;
        }
    }

    // for encryption
    public void setImportInMessagePreference(int selectionIndex) {
        // Negative indices are clamped to 0; other values are stored as their decimal text, and
        // the getter reads back 1 only for a stored "1".
        if (selectionIndex < 0) {
            selectionIndex = 0;
        }
        msgPref.setValue(settings, encode(DBString.of(String.valueOf(selectionIndex))));
    }

    public Boolean shouldAutoDropShip() {
        return autoDropShip.getValue(settings).isTrue();
    }

    public void setAutoDropShip(Boolean isAutoDropShip) {
        autoDropShip.setValue(settings, DBBoolean.of(isAutoDropShip));
    }

    @Override
    public boolean isConfigured() {
        // Only the order URL is checked, so this and areAllRequiredPropertiesMissing test the same
        // value from opposite sides.
        return getOrderUrl().isNotEmpty();
    }

    @Override
    public boolean areAllRequiredPropertiesMissing() {
        return getOrderUrl().isEmpty();
    }

    // for encryption
    public DBString getOrderStatusesToImport() {
        return decode(orderStatusesToImport.getValue(settings));
    }

    public void setOrderStatusesToImport(DBString orderStatusesToImport) {
        this.orderStatusesToImport.setValue(settings, encode(orderStatusesToImport));
    }

    public Boolean getImportBoxDimensions() {
        return importDimensions.getValue(settings).isTrue();
    }

    public void setImportBoxDimensions(Boolean value) {
        importDimensions.setValue(settings, DBBoolean.of(value));
    }

    @Override
    public String getId() {
        // The id is the order URL's host, so it is null while no well-formed URL is set, and
        // accounts whose URLs share a host share an id.
        return getOrderUrlAsId();
    }

    public VolusionShipServices getVolusionShipServicesInstance() {
        // Built once from the stored map; setShipMap does not reset this cache, so an instance
        // already built keeps the mapping it loaded.
        if (volusionShipServices == null) {
            volusionShipServices = new VolusionShipServices();
            // The stored map is handed to the instance before loadShipmentMappingIfExists is
            // called.
            volusionShipServices.shipMapJson = getShipMap().toString(null);
            volusionShipServices.loadShipmentMappingIfExists();
        }
        return volusionShipServices;
    }

    public void saveVolusionShipServiceMap() {
        // Serializes the cached mapping, building it from the stored map first if needed, and
        // stores it unencoded in place of the previous map.
        shipMap.setValue(settings, DBString.of(getVolusionShipServicesInstance().serialize()));
    }

    @Override
    public SemiAbstractTableColumn[] getImportOrdersBrowserColumns() {
        return VolusionImportModule.IMPORT_ORDER_BROWSER_COLUMNS;
    }

    public DownloadGivenOrdersTask createDownloadGivenOrdersTask() throws Exception {
        return null;
    }

    @Override
    public DownloadOrdersTask createDownloadOrdersTask() throws Exception {
        // Gets the web-service client for this account from the module, relying on the cast in
        // getVolusionModule.
        return new VolusionDownloadOrdersTask(this, getVolusionModule().getVolusion(this));
    }

    @Override
    public UpdateOrdersTask createUpdateOrdersTask(UpdateOrdersTask.Input orders) {
        return new VolusionUpdateOrdersTask(orders, this);
    }

    @Override
    public Period[] getAutoImportPeriods() {
        return Period.infrequentPeriods;
    }
}
