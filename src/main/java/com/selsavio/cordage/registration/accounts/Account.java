package com.selsavio.cordage.registration.accounts;

import com.selsavio.cordage.config.ModuleConfiguration;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.plugins.Plugin;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
	public static final String CONFIGURED = "ACCOUNT_CONFIGURED";

	@NotNull
	private final AccountType accountType;
	@Nullable
	private final Plugin module;
	@Nullable
	protected final ModuleConfiguration settings;
	protected final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

	public Account(@NotNull AccountType accountType, @Nullable Plugin module, @Nullable ModuleConfiguration settings) {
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

	/**
	 * The stored value, or null; an account made without a configuration has no values.
	 */
	@Nullable
	public String getSetting(@NotNull String name) {
		return settings != null ? settings.get(name) : null;
	}

	public void setSetting(@NotNull String name, @Nullable String value) {
		if (settings == null) {
			// An account without a configuration is read-only, and every setter fails here.
			throw new UnsupportedOperationException("The account has no configuration to store " + name + " in.");
		}
		settings.put(name, value);
	}

	/**
	 * The identifier of the account within its type (a store id, an account number...); null when
	 * the account has none.
	 */
	@Nullable
	public String getId() {
		// By default the id is the username. It is null when the type has no username setting.
		return getUsername();
	}

	@Nullable
	public String getName() {
		return getSetting(NAME);
	}

	public void setName(@Nullable String name) {
		String oldName = getName();
		setSetting(NAME, name);
		// PropertyChangeSupport sends no event when the old and new names are equal and not null.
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
		// A name made only of spaces counts as none.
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
		// Null, or any text other than "true" in any case, reads as false.
		return Boolean.parseBoolean(getSetting(TEST_ENVIRONMENT));
	}

	public void setTestEnvironment(boolean testEnvironment) {
		// False is stored as null rather than "false".
		setSetting(TEST_ENVIRONMENT, testEnvironment ? String.valueOf(true) : null);
	}

	/**
	 * Whether the account is set up to be used: as last marked by setConfigured, or, while never
	 * marked, whether it has an id.
	 */
	public boolean isConfigured() {
		String configured = getSetting(CONFIGURED);
		// A stored "false" wins even when the account has an id. While unmarked, any non-null id
		// counts, even an empty one.
		return configured != null ? Boolean.parseBoolean(configured) : getId() != null;
	}

	/**
	 * Marks whether the account's settings were found to work.
	 */
	public void setConfigured(boolean configured) {
		setSetting(CONFIGURED, String.valueOf(configured));
	}

	/**
	 * Whether this is the account its module uses: the one last activated, or the module's first
	 * account while none has been activated.
	 */
	public boolean isActive() {
		if (isMarkedActive()) {
			return true;
		}
		// An account without a module is active only when it is marked.
		if (module == null) {
			return false;
		}
		List<Account> accounts = module.getAccounts();
		for (Account account : accounts) {
			if (account.isMarkedActive()) {
				return false;
			}
		}
		// Compared by identity. This fallback applies only while no account of the module is
		// marked.
		return !accounts.isEmpty() && accounts.get(0) == this;
	}

	private boolean isMarkedActive() {
		return Boolean.parseBoolean(getSetting(ACTIVE));
	}

	/**
	 * Makes this the account its module uses; the module's other accounts stop being active.
	 */
	public void activate() {
		if (module != null) {
			for (Account other : module.getAccounts()) {
				// The other accounts are unmarked before this one is marked, so at most one
				// account stays marked.
				if (other != this && other.isMarkedActive()) {
					other.setActive(false);
				}
			}
		}
		setActive(true);
		// Posted after marking, so listeners already see this account as active.
		NotificationCenter.defaultCenter().postNotification("AppDidActivateAccountNotification", this);
	}

	private void setActive(boolean active) {
		// Read before the change. The first account can already be active without a mark, so
		// marking it fires no event.
		boolean wasActive = isActive();
		setSetting(ACTIVE, active ? String.valueOf(true) : null);
		propertyChangeSupport.firePropertyChange("state", wasActive, active);
	}

	public void removeItselfFromModule() {
		if (module != null) {
			module.removeAccount(this);
		}
	}

	/**
	 * Follows a link of a message about the account; by default its module follows it.
	 */
	public void handleLink(@NotNull String link) {
		if (module == null) {
			throw new UnsupportedOperationException("The account has no module to follow " + link + ".");
		}
		module.handleLink(link);
	}

	@Nullable
	public AccountSettingsSupport getSettingsController() {
		// Each call makes a new controller.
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
		// optString gives "" when there is no "ID". An account without an id never matches.
		return id != null && id.equals(settings.optString("ID"));
	}

	@NotNull
	public JSONObject toJSONObject() throws JSONException {
		// putOpt leaves out null values, so a missing id or name leaves its key out.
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

	/**
	 * The settings of an account that isn't stored, kept in memory.
	 */
	protected static class UnstoredConfiguration extends ModuleConfiguration {
		@NotNull
		private final Map<String, String> values = new HashMap<String, String>();

		public UnstoredConfiguration() {
		}

		@Nullable
		@Override
		public String get(@NotNull String name) {
			return values.get(name);
		}

		@Override
		public void put(@NotNull String name, @Nullable String value) {
			// Null removes the key, so get returns null just as for a value never set.
			if (value == null)
				values.remove(name);
			else
				values.put(name, value);
		}
	}
}
