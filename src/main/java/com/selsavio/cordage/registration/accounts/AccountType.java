package com.selsavio.cordage.registration.accounts;

import com.selsavio.cordage.plugins.CorePluginManager;
import com.selsavio.cordage.plugins.ShippingModule;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A kind of account (a store or a carrier): its name, its icons, the settings that hold its
 * credentials and the factories of its create and settings controllers.
 */
public class AccountType {

	@NotNull
	private final String name;
	@NotNull
	private final String smallIconPath;
	@NotNull
	private final String mediumIconPath;
	/**
	 * Null means the type's accounts have no username. setUsername then throws, and getId gives
	 * null by default.
	 */
	@Nullable
	private String usernamePropertyName;
	@Nullable
	private String passwordPropertyName;
	@Nullable
	private AccountCreateControllerFactory accountCreateControllerFactory;
	@Nullable
	private AccountSettingsControllerFactory accountSettingsControllerFactory;
	/**
	 * Defaults to 0, so a type never given an order lists before types with a positive order.
	 */
	private int order;
	@Nullable
	private AccountTypeImageManager imageManager;

	public AccountType(@NotNull String name, @NotNull String smallIconPath, @NotNull String mediumIconPath) {
		this.name = name;
		this.smallIconPath = smallIconPath;
		this.mediumIconPath = mediumIconPath;
	}

	@NotNull
	public String getName() {
		return name;
	}

	@NotNull
	public AccountType setUsernamePropertyName(@Nullable String usernamePropertyName) {
		this.usernamePropertyName = usernamePropertyName;
		return this;
	}

	@Nullable
	public String getUsernamePropertyName() {
		return usernamePropertyName;
	}

	@NotNull
	public AccountType setPasswordPropertyName(@Nullable String passwordPropertyName) {
		this.passwordPropertyName = passwordPropertyName;
		return this;
	}

	@Nullable
	public String getPasswordPropertyName() {
		return passwordPropertyName;
	}

	public boolean hasUsernameAndPassword() {
		// True only when both a username setting and a password setting are named.
		return usernamePropertyName != null && passwordPropertyName != null;
	}

	@NotNull
	public AccountType setAccountCreateControllerFactory(@Nullable AccountCreateControllerFactory accountCreateControllerFactory) {
		this.accountCreateControllerFactory = accountCreateControllerFactory;
		return this;
	}

	@NotNull
	public AccountType setAccountSettingsControllerFactory(@Nullable AccountSettingsControllerFactory accountSettingsControllerFactory) {
		this.accountSettingsControllerFactory = accountSettingsControllerFactory;
		return this;
	}

	/**
	 * A new create controller for this type, or null when accounts of this type aren't created by
	 * the user.
	 */
	@Nullable
	public AccountCreateSupport getAccountCreateController() {
		return accountCreateControllerFactory != null ? accountCreateControllerFactory.makeAccountCreateController(this) : null;
	}

	/**
	 * A new settings controller for the account, or null when this type has no settings.
	 */
	@Nullable
	public AccountSettingsSupport getAccountSettingsController(@NotNull Account account) {
		return accountSettingsControllerFactory != null ? accountSettingsControllerFactory.makeAccountSettingsController(account) : null;
	}

	/**
	 * Types are listed by ascending order.
	 */
	@NotNull
	public AccountType setOrder(int order) {
		this.order = order;
		return this;
	}

	public int getOrder() {
		return order;
	}

	@NotNull
	public AccountTypeImageManager getImageManager() {
		// Made on first use, so the image manager factory must be set before any icon is needed.
		if (imageManager == null) {
			imageManager = AccountTypeImageManagerFactoryProvider.getInstance().getAccountTypeImageManagerFactory().makeAccountTypeImageManager(smallIconPath, mediumIconPath);
		}
		return imageManager;
	}

	/**
	 * The installed shipping module whose accounts are of this type, or null when there is none.
	 */
	@Nullable
	public ShippingModule getShippingModule() {
		for (ShippingModule module : CorePluginManager.getShippingModules()) {
			// Compared by identity, so the module must hold this very instance. The first matching
			// module wins.
			if (module.getAccountType() == this) {
				return module;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return name;
	}
}
