package com.selsavio.cordage.plugins;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The lists of module files the plugin manager found, loaded or rejected, and look-ups over the
 * loaded modules. The host program's subclass loads the modules and keeps the shared instance.
 */
public abstract class CorePluginManager {

	/**
	 * The shared manager, created by the subclass.
	 */
	@Nullable
	protected static volatile CorePluginManager instance;

	/**
	 * Whether loading has finished.
	 */
	protected volatile boolean loaded;

	/**
	 * Every module file found, before loading.
	 */
	@NotNull
	protected final List<MetaPlugin> allPlugins = new ArrayList<MetaPlugin>();

	/**
	 * The modules that loaded and are in use.
	 */
	@NotNull
	protected final List<MetaPlugin> plugins = new ArrayList<MetaPlugin>();

	/**
	 * Add-on modules the licence does not allow.
	 */
	@NotNull
	protected final ArrayList<MetaPlugin> rejectedPlugins = new ArrayList<MetaPlugin>();

	/**
	 * Subclasses pass true when the modules are already loaded; otherwise loaded is set once
	 * loading ends.
	 */
	protected CorePluginManager(boolean loaded) {
		this.loaded = loaded;
	}

	@NotNull
	private static CorePluginManager getLoadedInstance() {
		// The volatile field is read once, so the null check, the loaded check and the return all
		// see the same manager.
		CorePluginManager manager = instance;
		if (manager == null || !manager.loaded) {
			throw new IllegalStateException("Plugin system not ready.");
		}
		return manager;
	}

	/**
	 * The loaded modules, in load order.
	 */
	@NotNull
	public static Iterator<Plugin> pluginIterator() {
		CorePluginManager manager = getLoadedInstance();
		ArrayList<Plugin> result = new ArrayList<Plugin>();
		// Copies under the lock on plugins, so callers iterate without holding it and later
		// changes to the list don't reach them.
		synchronized (manager.plugins) {
			for (MetaPlugin meta : manager.plugins) {
				Plugin plugin = meta.getInstance();
				// Modules whose instance is null are left out.
				if (plugin != null) {
					result.add(plugin);
				}
			}
		}
		return result.iterator();
	}

	/**
	 * The loaded shipping modules, in load order.
	 */
	@NotNull
	public static List<ShippingModule> getShippingModules() {
		ArrayList<ShippingModule> result = new ArrayList<ShippingModule>();
		// Throws IllegalStateException, as pluginIterator does, until loading has finished.
		for (Iterator<Plugin> it = pluginIterator(); it.hasNext(); ) {
			Plugin plugin = it.next();
			if (plugin instanceof ShippingModule) {
				result.add((ShippingModule) plugin);
			}
		}
		return result;
	}

	/**
	 * The loaded module with the given debug name, or null.
	 */
	@Nullable
	public static Plugin getPluginById(@Nullable String id) {
		for (Iterator<Plugin> it = pluginIterator(); it.hasNext(); ) {
			Plugin plugin = it.next();
			// A null id matches no module, so the result is null.
			if (plugin.getDebugName().equals(id)) {
				return plugin;
			}
		}
		return null;
	}

	/**
	 * The loaded module with the given debug name, or null; for callers holding the manager.
	 */
	@Nullable
	public Plugin getPluginInstanceById(@Nullable String id) {
		// Looks in the shared instance, not necessarily this one.
		return getPluginById(id);
	}
}
