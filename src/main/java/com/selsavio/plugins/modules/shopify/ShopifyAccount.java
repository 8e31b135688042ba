/*
 * Holds one Shopify store's connection settings in the module configuration map and creates the
 * tasks that download and update its orders. Credentials and store URL are written through encode,
 * which runs KeyHandler.bogoEncrypt and then Base64, and read back through decode. Blank input
 * removes the key instead, and the getters return "" when it is absent. A separate verified flag,
 * not the credentials, decides isConfigured, which DownloadShopifyOrdersTask checks before any
 * request.
 */
package com.selsavio.plugins.modules.shopify;

import com.selsavio.autoimport.Period;
import com.selsavio.cordage.base.Icons;
import com.selsavio.cordage.config.ModuleConfiguration;
import com.selsavio.cordage.plugins.MapPropertyAccessor;
import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.cordage.registration.accounts.AccountCreateControllerFactory;
import com.selsavio.cordage.registration.accounts.AccountSettingsControllerFactory;
import com.selsavio.cordage.registration.accounts.AccountType;
import com.selsavio.cordage.util.Base64;
import com.selsavio.cordage.util.PropertyAccessorTransformer;
import com.selsavio.data.SemiAbstractTableColumn;
import com.selsavio.importing.DownloadOrdersTask;
import com.selsavio.importing.UpdateOrdersTask;
import com.selsavio.plugins.modules.shopify.ui.ShopifyAccountCreateViewController;
import com.selsavio.plugins.modules.shopify.ui.ShopifyAccountViewController;
import com.selsavio.registration.KeyHandler;
import com.selsavio.registration.accounts.AccountCreateController;
import com.selsavio.registration.accounts.AccountSettingsController;
import com.selsavio.registration.accounts.StoreAccount;
import com.selsavio.shopify.ShopifyOrderStatus;

import java.net.MalformedURLException;
import java.net.URL;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ShopifyAccount extends StoreAccount {
	
	/**
	 * The settings factory casts the account it receives to ShopifyAccount, so it must only be
	 * given accounts of this type.
	 */
	public static final AccountType SHOPIFY_ACCOUNT_TYPE = new AccountType("Shopify", Icons.shopifySmallIcon, Icons.shopifyMediumLogo).
																setAccountSettingsControllerFactory(new AccountSettingsControllerFactory() {
																	public AccountSettingsController makeAccountSettingsController(Account account) {
																		return new ShopifyAccountViewController((ShopifyAccount) account);
																	}
																}).
																setAccountCreateControllerFactory(new AccountCreateControllerFactory() {
																	public AccountCreateController makeAccountCreateController(AccountType accountType) {
																		return new ShopifyAccountCreateViewController(accountType);
																	}
																});
	
	private static String SHOPIFY_API_KEY = "SHOPIFY_API_KEY",
						  SHOPIFY_API_PASSWORD = "SHOPIFY_API_PASSWORD",
						  SHOPIFY_STORE_URL = "SHOPIFY_STORE_URL",
						  READY_TO_SHIP_ORDER_STATUSES = "READY_TO_SHIP_ORDER_STATUSES",
						  SHOPIFY_CREDENTIALS_VERIFIED = "SHOPIFY_CREDENTIALS_VERIFIED";
	/**
	 * Reads and writes the ready-to-ship statuses under one settings key. The same transformer is
	 * passed twice because it turns a stored JSON string into a list and a list back into a
	 * string, choosing by the argument's type.
	 */
	private final PropertyAccessorTransformer<ShopifyOrderStatusList> readyToShipOrderStatuses = new PropertyAccessorTransformer(new MapPropertyAccessor(READY_TO_SHIP_ORDER_STATUSES), 
																															ShopifyOrderStatusList.transformer, 
																															ShopifyOrderStatusList.transformer);

	public ShopifyAccount(ShopifyImportModule module, ModuleConfiguration settings) {
		super(SHOPIFY_ACCOUNT_TYPE, module, settings);
	}
	
	@Nullable
	@Override
	public String getId() {
		// Returns null when the normalized URL cannot be parsed, which includes the empty string
		// returned for an unset store URL.
		try {
			URL url = new URL(getStoreUrl());
			String host = url.getHost();
			return host;
		} catch (MalformedURLException e) {
			return null;
		}
	}

	private static String decode(String encrypted) {
		byte[] data = Base64.base64Decode(encrypted);
		return new String(KeyHandler.bogoDecrypt(data));
	}

	private static String encode(String unencrypted) {
		byte[] data = KeyHandler.bogoEncrypt(unencrypted.getBytes());
		return Base64.base64Encode(data);
	}

	public String getAPIKey() {
		return settings.get(SHOPIFY_API_KEY) != null ? decode(settings.get(SHOPIFY_API_KEY)) : "";
	}

	public void setAPIKey(String apiKey) {
		if (apiKey == null || apiKey.trim().equals(""))
			settings.put(SHOPIFY_API_KEY, null);
		else
			settings.put(SHOPIFY_API_KEY, encode(apiKey));
	}
	
	/**
	 * This and areAllRequiredPropertiesMissing test the same key and always give opposite answers;
	 * setConfigured(false) removes the key by storing null.
	 */
	public boolean isConfigured() {
		return settings.get(SHOPIFY_CREDENTIALS_VERIFIED) != null;
	}

	@Override
	public boolean areAllRequiredPropertiesMissing() {
		return settings.get(SHOPIFY_CREDENTIALS_VERIFIED) == null;
	}
	public void setConfigured(boolean configured) {
		settings.put(SHOPIFY_CREDENTIALS_VERIFIED,
				configured ? String.valueOf(true) : null);
	}
	public String getPassword() {
		return settings.get(SHOPIFY_API_PASSWORD) != null ? decode(settings.get(SHOPIFY_API_PASSWORD)) : "";
	}

	public void setPassword(String password) {
		if (password == null || password.trim().equals(""))
			settings.put(SHOPIFY_API_PASSWORD, null);
		else
			settings.put(SHOPIFY_API_PASSWORD, encode(password));
	}
	
	public String getStoreUrl() {
		String storeUrl = settings.get(SHOPIFY_STORE_URL);
		if (storeUrl == null)
			return "";
		else {
			storeUrl = decode(storeUrl);
			storeUrl = storeUrl.startsWith("http://") ? storeUrl.substring(7) : storeUrl;
			storeUrl = storeUrl.contains("/admin/") ? storeUrl.substring(0, storeUrl.indexOf("/admin/")) : storeUrl;
			// Strips embedded "key:password@" only when it matches the stored credentials; with
			// both empty the test is ":@", so a plain URL with a colon is left as it is.
			if(storeUrl.contains(getAPIKey() + ":" + getPassword() + "@"))
				storeUrl = storeUrl.split("@")[1];
			if(!storeUrl.startsWith("https"))
				storeUrl = "https://" + storeUrl;
			if(storeUrl.endsWith("/"))
				storeUrl = storeUrl.substring(0, storeUrl.length() - 1);
			return storeUrl;
		}
	}

	public void setStoreUrl(String storeUrl) {
		if (storeUrl == null || storeUrl.trim().equals(""))
			settings.put(SHOPIFY_STORE_URL, null);
		else
			settings.put(SHOPIFY_STORE_URL, encode(storeUrl));
	}
	
	/**
	 * A null argument leaves the stored statuses unchanged, so this cannot clear them.
	 */
	public void setReadyToShipOrderStatuses(@Nullable ShopifyOrderStatusList statuses) {
		if(statuses != null)
			readyToShipOrderStatuses.setValue(settings, statuses);
	}
	
	@NotNull
	public ShopifyOrderStatusList getReadyToShipOrderStatuses() {
		ShopifyOrderStatusList statuses = readyToShipOrderStatuses.getValue(settings);
		// Only an absent value falls back to PARTIALLY_FULFILLED and PAID, and that default is not
		// saved. A stored empty or unparseable list yields an empty list, so downloading requests
		// no orders.
		if(statuses == null) {
			statuses = new ShopifyOrderStatusList();
			statuses.add(ShopifyOrderStatus.PARTIALLY_FULFILLED);
			statuses.add(ShopifyOrderStatus.PAID);
		}
		
		return statuses;
	}

	public SemiAbstractTableColumn[] getImportOrdersBrowserColumns() {
		return ShopifyImportModule.BROWSER_COLUMNS;
	}

	@Override
	public DownloadOrdersTask createDownloadOrdersTask() throws Exception {
		return new DownloadShopifyOrdersTask(this);
	}

	@Override
	public UpdateOrdersTask createUpdateOrdersTask(UpdateOrdersTask.Input update) {
		return new ShopifyUpdateOrdersTask(update, this);
	}

	public Period[] getAutoImportPeriods() {
		return Period.infrequentPeriods;
	}

}
