package com.selsavio.cordage.plugins;

import com.selsavio.cordage.config.ModuleConfiguration;
import com.selsavio.util.Native;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The stored settings of one module and the configurations of its accounts, each kept as a
 * properties file in the modules settings folder of the writeable data folder. Every change is
 * written at once.
 */
class PluginSettings {
	private static Logger log = Logger.getLogger(PluginSettings.class);

	private static final String ACCOUNT_PREFIX = ".account";
	private static final String EXTENSION = ".properties";

	@NotNull
	private final String baseName;
	@NotNull
	private final StoredProperties settings;
	@NotNull
	private final ArrayList<AccountConfiguration> accountConfigurations = new ArrayList<AccountConfiguration>();

	PluginSettings(@NotNull String moduleName) {
		this.baseName = moduleName.replaceAll("[^A-Za-z0-9._-]", "_");
		this.settings = new StoredProperties(new File(getFolder(), baseName + EXTENSION));
		File[] files = getFolder().listFiles();
		if (files != null) {
			ArrayList<String> names = new ArrayList<String>();
			for (File file : files) {
				if (file.getName().startsWith(baseName + ACCOUNT_PREFIX) && file.getName().endsWith(EXTENSION)) {
					names.add(file.getName());
				}
			}
			Collections.sort(names);
			for (String name : names) {
				accountConfigurations.add(new AccountConfiguration(new StoredProperties(new File(getFolder(), name))));
			}
		}
	}

	@NotNull
	private static File getFolder() {
		File folder = new File(Native.getWriteableDataFolder() + File.separator + "modules" + File.separator + "settings");
		if (!folder.exists() && !folder.mkdirs()) {
			log.error("Unable to create " + folder);
		}
		return folder;
	}

	@Nullable
	String get(@NotNull String name) {
		return settings.get(name);
	}

	void put(@NotNull String name, @Nullable String value) {
		settings.put(name, value);
	}

	@NotNull
	synchronized List<ModuleConfiguration> getAccountConfigurations() {
		return new ArrayList<ModuleConfiguration>(accountConfigurations);
	}

	@NotNull
	synchronized ModuleConfiguration createAccountConfiguration() {
		long n = System.currentTimeMillis();
		File file;
		do {
			file = new File(getFolder(), baseName + ACCOUNT_PREFIX + (n++) + EXTENSION);
		} while (file.exists());
		StoredProperties properties = new StoredProperties(file);
		properties.save();
		AccountConfiguration configuration = new AccountConfiguration(properties);
		accountConfigurations.add(configuration);
		return configuration;
	}

	synchronized void removeAccountConfiguration(@Nullable ModuleConfiguration configuration) {
		if (configuration instanceof AccountConfiguration && accountConfigurations.remove(configuration)) {
			File file = ((AccountConfiguration) configuration).properties.file;
			if (!file.delete()) {
				log.error("Unable to delete " + file);
			}
		}
	}

	/**
	 * A module configuration whose values live in one properties file.
	 */
	static class AccountConfiguration extends ModuleConfiguration {
		@NotNull
		private final StoredProperties properties;

		AccountConfiguration(@NotNull StoredProperties properties) {
			this.properties = properties;
		}

		@Override
		@Nullable
		public String get(@NotNull String name) {
			return properties.get(name);
		}

		@Override
		public void put(@NotNull String name, @Nullable String value) {
			properties.put(name, value);
		}
	}

	/**
	 * A properties file read once and written after each change.
	 */
	static class StoredProperties {
		@NotNull
		private final File file;
		@NotNull
		private final Properties properties = new Properties();

		StoredProperties(@NotNull File file) {
			this.file = file;
			if (file.exists()) {
				InputStream in = null;
				try {
					in = new FileInputStream(file);
					properties.load(in);
				} catch (IOException e) {
					log.error("Unable to read " + file, e);
				} finally {
					close(in);
				}
			}
		}

		@Nullable
		synchronized String get(@NotNull String name) {
			return properties.getProperty(name);
		}

		synchronized void put(@NotNull String name, @Nullable String value) {
			if (value == null) {
				properties.remove(name);
			} else {
				properties.setProperty(name, value);
			}
			save();
		}

		synchronized void save() {
			OutputStream out = null;
			try {
				out = new FileOutputStream(file);
				properties.store(out, null);
			} catch (IOException e) {
				log.error("Unable to write " + file, e);
			} finally {
				close(out);
			}
		}

		private static void close(@Nullable Closeable c) {
			if (c != null) {
				try {
					c.close();
				} catch (IOException e) {
					log.error(e, e);
				}
			}
		}
	}
}
