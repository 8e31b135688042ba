package com.selsavio.cordage.registration.accounts;

import com.selsavio.cordage.config.ModuleConfiguration;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.plugins.Plugin;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An account of a store or carrier module. Its values are kept in the module configuration it was
 * made from; the account type tells which settings hold the username and password.
 */
public abstract class Account {

	public static final String NAME = "ACCOUNT_NAME";
	public static final String ACTIVE = "ACCOUNT_ACTIVE";
	public static final String TEST_ENVIRONMENT = "TEST_ENVIRONMENT";

	@NotNull
	private final AccountType accountType;
	private final Plugin module;
	protected final ModuleConfiguration settings;
	protected final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

	public Account(@NotNull AccountType accountType, Plugin module, ModuleConfiguration settings) {
		this.accountType = accountType;
		this.module = module;
		this.settings = settings;
	}

	@NotNull
	public AccountType getAccountType() {
		return accountType;
	}

	public Plugin getModule() {
		return module;
	}

	public ModuleConfiguration getSettings() {
		return settings;
	}

	@Nullable
	public String getSetting(@NotNull String name) {
		return settings.get(name);
	}

	public void setSetting(@NotNull String name, @Nullable String value) {
		settings.put(name, value);
	}

	/**
	 * The identifier of the account within its type (a store id, an account number...); null when
	 * the account has none.
	 */
	@Nullable
	public String getId() {
		return getUsername();
	}

	@Nullable
	public String getName() {
		return getSetting(NAME);
	}

	public void setName(@Nullable String name) {
		String oldName = getName();
		setSetting(NAME, name);
		propertyChangeSupport.firePropertyChange("name", oldName, name);
	}

	@NotNull
	public String getDefaultName() {
		return accountType.getName();
	}

	/**
	 * The name given by the user, or the account type's name when none is given.
	 */
	@NotNull
	public String getEffectiveName() {
		String name = getName();
		return name != null && !name.trim().isEmpty() ? name : getDefaultName();
	}

	@NotNull
	public String getDescription() {
		String id = getId();
		return id != null && !id.isEmpty() ? id : "Not configured";
	}

	@Nullable
	public String getUsername() {
		String propertyName = accountType.getUsernamePropertyName();
		return propertyName != null ? getSetting(propertyName) : null;
	}

	public void setUsername(@Nullable String username) {
		String propertyName = accountType.getUsernamePropertyName();
		if (propertyName == null) {
			throw new UnsupportedOperationException(accountType.getName() + " accounts have no username.");
		}
		setSetting(propertyName, username);
	}

	@Nullable
	public String getPassword() {
		String propertyName = accountType.getPasswordPropertyName();
		return propertyName != null ? getSetting(propertyName) : null;
	}

	public void setPassword(@Nullable String password) {
		String propertyName = accountType.getPasswordPropertyName();
		if (propertyName == null) {
			throw new UnsupportedOperationException(accountType.getName() + " accounts have no password.");
		}
		setSetting(propertyName, password);
	}

	public boolean isTestEnvironment() {
		return Boolean.parseBoolean(getSetting(TEST_ENVIRONMENT));
	}

	public void setTestEnvironment(boolean testEnvironment) {
		setSetting(TEST_ENVIRONMENT, testEnvironment ? String.valueOf(true) : null);
	}

	public boolean isConfigured() {
		return getId() != null;
	}

	/**
	 * Whether this is the account its module uses.
	 */
	public boolean isActive() {
		return Boolean.parseBoolean(getSetting(ACTIVE));
	}

	/**
	 * Makes this the account its module uses; the module's other accounts stop being active.
	 */
	public void activate() {
		if (module != null) {
			for (Account other : module.getAccounts()) {
				if (other != this && other.isActive()) {
					other.setActive(false);
				}
			}
		}
		setActive(true);
		NotificationCenter.defaultCenter().postNotification("AppDidActivateAccountNotification", this);
	}

	private void setActive(boolean active) {
		boolean wasActive = isActive();
		setSetting(ACTIVE, active ? String.valueOf(true) : null);
		propertyChangeSupport.firePropertyChange("state", wasActive, active);
	}

	public void removeItselfFromModule() {
		if (module != null) {
			module.removeAccount(this);
		}
	}

	@Nullable
	public AccountSettingsSupport getSettingsController() {
		return accountType.getAccountSettingsController(this);
	}

	/**
	 * The name of the TrueKey service this account is registered under.
	 */
	@NotNull
	public String getTrueKeyServiceName() {
		return accountType.getName();
	}

	/**
	 * Whether the settings of a TrueKey service describe this account.
	 */
	public boolean matchesSettings(@NotNull JSONObject settings) {
		String id = getId();
		return id != null && id.equals(settings.optString("ID"));
	}

	@NotNull
	public JSONObject toJSONObject() throws JSONException {
		return new JSONObject()
				.putOpt("ID", getId())
				.putOpt("NAME", getName());
	}

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
	}

	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
	}

	@Override
	public String toString() {
		return getEffectiveName();
	}
}
