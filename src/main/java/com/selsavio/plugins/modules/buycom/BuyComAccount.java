/*
 * Represents one Buy.com store account whose FTP host, username, password and destination
 * directory live in the account's ModuleConfiguration and are read and written through map
 * property accessors. The password is stored in encoded form: setFtpPassword runs encode before
 * storing, and getFtpPassword runs decode on every read. The host, username and password setters
 * each fire a property change event with old and new values as strings. The constructor creates
 * one BuyComUpdateOrders that is handed to every update task, while each download task is created
 * fresh and reads the credentials back from this account.
 */
package com.selsavio.plugins.modules.buycom;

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
import com.selsavio.importing.DownloadOrdersTask;
import com.selsavio.importing.ImportExportModule;
import com.selsavio.importing.UpdateOrdersTask;
import com.selsavio.plugins.modules.buycom.ui.BuyComAccountCreateViewController;
import com.selsavio.plugins.modules.buycom.ui.BuyComAccountViewController;
import com.selsavio.registration.KeyHandler;
import com.selsavio.registration.accounts.AccountCreateController;
import com.selsavio.registration.accounts.AccountSettingsController;
import com.selsavio.registration.accounts.StoreAccount;

import java.util.ArrayList;

import org.jetbrains.annotations.Nullable;

public class BuyComAccount extends StoreAccount {

    /**
     * Shared by all Buy.com accounts; its settings factory casts the given account to
     * BuyComAccount, so it must only receive accounts of this type, and its create factory builds
     * the view for a new account.
     */
    public static AccountType BUYCOM_STORE_ACCOUNT_TYPE = new AccountType("Buy.com", Icons.buycomSmallIcon, Icons.buycomMediumIcon)
            .setAccountSettingsControllerFactory(new AccountSettingsControllerFactory() {
                @Override
                public AccountSettingsController makeAccountSettingsController(Account account) {
                    return new BuyComAccountViewController((BuyComAccount) account);
                }
            }).setAccountCreateControllerFactory(new AccountCreateControllerFactory() {
                @Override
                public AccountCreateController makeAccountCreateController(AccountType accountType) {
                    return new BuyComAccountCreateViewController(accountType);
                }
            });
    /**
     * Keys under which the values are kept in the account's settings map.
     */
    private static String USERNAME = "BUYCOM_FTP_USERNAME";
    private static String PASSWORD = "BUYCOM_FTP_PASSWORD";

	private static final String BASE_URL = "http://www.buy.com";
    private static final String STORE_URL = "BUYCOM_FTP_URL";
    private static final String DEFAULT_URL = "trade.marketplace.buy.com";

	private static final String SELLER_LISTING_URL = "/pr/SellerListings.aspx";
	private static final String ORDER_DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z";
	private static final String DESTINATION_DIR = "DESTINATION_DIR";

	/**
	 * Each accessor reads and writes its key in the settings passed to getValue or setValue and
	 * converts the stored value to DBString.
	 */
	private final PropertyAccessor<DBString> storeUrl = new MapPropertyAccessor(STORE_URL).withConversionTo(DBString.class);
	private final PropertyAccessor<DBString> username = new MapPropertyAccessor(USERNAME).withConversionTo(DBString.class);
	private final PropertyAccessor<DBString> password = new MapPropertyAccessor(PASSWORD).withConversionTo(DBString.class);
	private final PropertyAccessor<DBString> destinationDir = new MapPropertyAccessor(DESTINATION_DIR).withConversionTo(DBString.class);

    public ArrayList<String> LASTUPDATEFILENAMES = new ArrayList<String>();
    public long[] LASTUPDATEIDS;

    /**
     * Built once per account and passed to every update task, so whatever it keeps lasts across
     * updates and is also reached through the module's update links.
     */
    public BuyComUpdateOrders updateOrders;

    public BuyComAccount(AccountType accountType, ImportExportModule module, ModuleConfiguration settings) {
        super(accountType, module, settings);
        updateOrders = new BuyComUpdateOrders(this);
    }

    /**
     * The cast holds for accounts built by BuyComImportModule.createAccountFromConfiguration.
     */
    public BuyComImportModule getBuyComModule() {
        return ((BuyComImportModule) getModule());
    }

    /**
     * Reverses encode: Base64-decodes the stored text, passes the bytes through
     * KeyHandler.bogoDecrypt and builds a String with the platform default charset. Empty input
     * returns EMPTY without decoding.
     */
    private static DBString decode(DBString encrypted) {
        if (encrypted.isEmpty()) return DBString.EMPTY;
        byte[] data = Base64.base64Decode(encrypted.toString());
        String unencrypted = new String(KeyHandler.bogoDecrypt(data));
        return DBString.of(unencrypted);
    }

    /**
     * Runs the bytes through KeyHandler.bogoEncrypt, then Base64-encodes them. An empty password
     * is stored as EMPTY, so clearing it leaves nothing to decode.
     */
    private static DBString encode(DBString unencrypted) {
        if (unencrypted.isEmpty()) return DBString.EMPTY;
        byte[] data = KeyHandler.bogoEncrypt(unencrypted.toString().getBytes());
        String b64 = Base64.base64Encode(data);
        return DBString.of(b64);
    }

    @Nullable
    public DBString getStoreUrl() {
		return storeUrl.getValue(settings);
	}

	public void setStoreUrl(DBString url) {
		// The old value is read before the write so listeners receive both; toString("") turns an
		// empty value into an empty string in the event.
		DBString oldStoreUrl = getStoreUrl();
		storeUrl.setValue(settings, url);
		propertyChangeSupport.firePropertyChange("buycomstoreurl", oldStoreUrl.toString(""), url.toString(""));
	}
	
	public DBString getFtpPassword() {
		return decode(password.getValue(settings));
	}

	public void setFtpPassword(DBString password) {
		// The old value is decoded first, so both values in the event are in readable form, not
		// the stored encoding.
		DBString oldPassword = getFtpPassword();
		this.password.setValue(settings, encode(password));
		propertyChangeSupport.firePropertyChange("buycomftppassword", oldPassword.toString(""), password.toString(""));
	}
	
	public DBString getFtpUsername() {
		return username.getValue(settings);
	}

	public void setFtpUsername(DBString username) {
		DBString oldUsername = getFtpUsername();
		this.username.setValue(settings, username);
		propertyChangeSupport.firePropertyChange("buycomftpusername", oldUsername.toString(""), username.toString(""));
	}

    /**
     * All three values must be non-empty; BuyComDownloadOrdersTask checks this before connecting.
     */
    public boolean isConfigured() {
        return getStoreUrl().isNotEmpty() && getFtpPassword().isNotEmpty() && getFtpUsername().isNotEmpty();
    }

    /**
     * True only when all three are empty, so it is not the negation of isConfigured: an account
     * with only a username is neither configured nor missing everything.
     */
    public boolean areAllRequiredPropertiesMissing() {
        return getStoreUrl().isEmpty() && getFtpPassword().isEmpty() && getFtpUsername().isEmpty();
    }

    /**
     * The FTP username serves as the account id, with null given as the fallback to toString.
     */
    public String getId() {
        return getFtpUsername().toString(null);
    }

    public DBString getDestinationDir() {
		return destinationDir.getValue(settings);
	}

	/**
	 * Unlike the other setters, this fires no property change event.
	 */
	public void setDestinationDir(DBString dir) {
		destinationDir.setValue(settings, dir);
	}

    public SemiAbstractTableColumn[] getImportOrdersBrowserColumns() {
        return BuyComImportModule.IMPORT_ORDER_BROWSER_COLUMNS;
    }

    public DownloadOrdersTask createDownloadOrdersTask() throws Exception {
        return new BuyComDownloadOrdersTask(this);
    }

    /**
     * Every update task shares this account's single updateOrders instance.
     */
    public UpdateOrdersTask createUpdateOrdersTask(UpdateOrdersTask.Input update) {
        return new BuyComUpdateOrdersTask(update, this, updateOrders);
    }
}
