package com.selsavio.cordage.plugins;

import com.selsavio.cordage.config.ModuleConfiguration;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.cordage.registration.accounts.AccountType;
import com.selsavio.cordage.updater.UpdateTask;
import com.selsavio.util.Native;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of every module: a class loaded from a module file by the plugin manager, with its name,
 * its settings, its accounts and its user interface.
 */
public abstract class Plugin {
	private static Logger log = Logger.getLogger(Plugin.class);

	/**
	 * Set by subclasses in initialize; when none is set the default UI of the host is used.
	 */
	@Nullable
	protected PluginUIManager pluginUI;

	@Nullable
	private MetaPlugin metaPlugin;

	@Nullable
	private List<Account> accounts;

	/**
	 * The name shown to the user.
	 */
	public String getName() {
		return getDebugName();
	}

	/**
	 * A sentence on what the module does.
	 */
	public String getDescription() {
		return "";
	}

	/**
	 * The unique id of the module, used to find it (links, licence restrictions); by default
	 * the name of its class.
	 */
	public String getDebugName() {
		return getClass().getName();
	}

	/**
	 * The major version of the module file ("2" for 2.1.4), or "1" when the file names none. It
	 * is part of most modules' debug names, which identify modules.
	 */
	@NotNull
	public String getVersion() {
		// Examples: "2.1.4" gives "2", " 10 " gives "10", and ".5" gives ".5" because a leading
		// dot is not cut.
		String version = metaPlugin != null ? metaPlugin.getVersion() : null;
		if (version == null || version.trim().isEmpty()) {
			return "1";
		}
		version = version.trim();
		int dot = version.indexOf('.');
		return dot > 0 ? version.substring(0, dot) : version;
	}

	/**
	 * Called after loading; returns whether the plugin is ready. Subclasses set their UI before
	 * calling this.
	 */
	public boolean initialize() {
		// Only filled when the subclass set no UI, so subclasses must assign pluginUI before
		// calling super.initialize.
		if (pluginUI == null) {
			pluginUI = DefaultPluginUIFactoryProvider.getInstance().getPluginUIFactory().makePluginUI(this);
		}
		return true;
	}

	/**
	 * Called before the plugin is unloaded.
	 */
	public void deinitialize() {
	}

	/**
	 * Installation chores, run each time before initialize.
	 */
	public void install() {
	}

	/**
	 * Clean-up run when the user uninstalls the module.
	 */
	public void uninstall() {
	}

	/**
	 * Whether the plugin can run without a graphical interface.
	 */
	public boolean isHeadlessCompatiblePlugin() {
		return true;
	}

	/**
	 * Whether the module comes with the program (from the built-in modules folder) rather than
	 * installed by the user.
	 */
	public boolean isBuiltIn() {
		// A plugin not loaded from a module file counts as built in.
		return metaPlugin == null || metaPlugin.isBuiltIn();
	}

	@Nullable
	public MetaPlugin getMetaPlugin() {
		return metaPlugin;
	}

	void setMetaPlugin(@Nullable MetaPlugin metaPlugin) {
		this.metaPlugin = metaPlugin;
	}

	/**
	 * The plugin's user interface; the type argument names the class the caller expects.
	 */
	@SuppressWarnings("unchecked")
	public <T extends PluginUIManager> T getPluginUI() {
		// The cast is unchecked; asking for the wrong class fails only where the result is used.
		return (T) pluginUI;
	}

	/**
	 * A legal notice shown in the about box, or null.
	 */
	@Nullable
	public String getLegalNoticeText() {
		return null;
	}

	/**
	 * Handles an internal link addressed to this module (the part after the module id).
	 */
	public void handleLink(@NotNull String link) {
		log.warn(getDebugName() + " does not handle link: " + link);
	}

	/**
	 * An internal link that the link handler routes back to handleLink of this module.
	 */
	@NotNull
	public String getLink(@NotNull String path) {
		try {
			// The debug name is encoded because it is one path segment and may contain characters
			// not allowed there.
			return "http://readyshipper/" + URLEncoder.encode(getDebugName(), "utf8") + "/" + path;
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported by Java, so this cannot happen.
			throw new AssertionError(e);
		}
	}

	/**
	 * The folder of the module's file, where the files it comes with lie; the modules folder of
	 * the data folder for a module not loaded from a file.
	 */
	@NotNull
	public String getFolder() {
		if (metaPlugin != null) {
			// Parent is null only for a bare relative file name; the data folder is the fallback
			// then.
			File parent = new File(metaPlugin.getJarFile()).getParentFile();
			if (parent != null) {
				return parent.getAbsolutePath();
			}
		}
		return new File(Native.getWriteableDataFolder(), "modules").getAbsolutePath();
	}

	/**
	 * Database or settings updates the module brings along.
	 */
	@NotNull
	public List<UpdateTask> getUpdateTasks() {
		return Collections.emptyList();
	}

	/* --- SETTINGS */

	/*
	 * A module's settings are kept in the "modules" entry of the program's settings under its
	 * debug name, as a list of configurations, each a set of named text values; a module with
	 * accounts has one configuration for each account. The module's own settings are held in
	 * every one of its configurations, or apart while it has none, so they make no account.
	 */

	@Nullable
	public String getSetting(@NotNull String name) {
		return Preferences.getInstance().getModuleValue(getDebugName(), name);
	}

	/**
	 * The setting's value, or defaultValue when it is not set.
	 */
	public String getSetting(@NotNull String name, @Nullable String defaultValue) {
		String value = getSetting(name);
		return value != null ? value : defaultValue;
	}

	/**
	 * Stores the setting at once; a null value removes it.
	 */
	public void setSetting(@NotNull String name, @Nullable String value) {
		Preferences.getInstance().setModuleValue(getDebugName(), name, value);
	}

	/* --- ACCOUNTS */

	/**
	 * The type of the accounts of this module, or null when the module has no accounts.
	 */
	@Nullable
	public AccountType getAccountType() {
		return null;
	}

	public boolean hasAccount() {
		// Subclasses with accounts need only override getAccountType; this follows it.
		return getAccountType() != null;
	}

	/**
	 * Makes an account object around the given stored configuration. Modules with accounts
	 * override this.
	 */
	@NotNull
	protected Account createAccountFromConfiguration(ModuleConfiguration configuration) {
		// Called only when hasAccount is true; a module that has accounts without overriding this
		// fails on the first getAccounts.
		throw new UnsupportedOperationException(getDebugName() + " has no accounts.");
	}

	/**
	 * The module's accounts, one for each stored configuration; accounts already made are kept
	 * while their configuration is, and the list follows the configurations when the settings are
	 * reloaded.
	 */
	@NotNull
	public synchronized List<Account> getAccounts() {
		if (!hasAccount()) {
			// Modules without accounts get one empty list, kept between calls and never filled
			// from settings.
			if (accounts == null) {
				accounts = new ArrayList<Account>();
			}
			return accounts;
		}
		List<ModuleConfiguration> configurations = Preferences.getInstance().getModuleConfigurations(getDebugName());
		ArrayList<ModuleConfiguration> current = new ArrayList<ModuleConfiguration>();
		if (accounts != null) {
			for (Account account : accounts) {
				current.add(account.getSettings());
			}
		}
		// Rebuilt only when the stored configurations differ from those of the cached accounts, so
		// account objects keep their identity across calls.
		if (accounts == null || !current.equals(configurations)) {
			ArrayList<Account> found = new ArrayList<Account>();
			for (ModuleConfiguration configuration : configurations) {
				int index = current.indexOf(configuration);
				// An account whose configuration is still stored is reused; new configurations get
				// a new account.
				found.add(index >= 0 ? accounts.get(index) : createAccountFromConfiguration(configuration));
			}
			accounts = found;
		}
		return accounts;
	}

	/**
	 * Makes a new account with an empty stored configuration and adds it to the module.
	 */
	@SuppressWarnings("unchecked")
	@NotNull
	public synchronized <T extends Account> T createEmptyAccount() {
		// Synced before adding so the new account joins an up-to-date list.
		List<Account> known = getAccounts();
		Account account = createAccountFromConfiguration(Preferences.getInstance().addModuleConfiguration(getDebugName()));
		// Added to the cached list so the account object returned here is the one later calls
		// keep.
		known.add(account);
		return (T) account;
	}

	/**
	 * Removes the account and its stored configuration.
	 */
	public synchronized void removeAccount(@NotNull Account account) {
		// The account leaves the cached list and its stored configuration goes too, so the next
		// getAccounts does not make it again.
		getAccounts().remove(account);
		Preferences.getInstance().removeModuleConfiguration(getDebugName(), account.getSettings());
	}
}
