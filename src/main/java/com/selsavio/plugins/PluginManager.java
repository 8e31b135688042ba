package com.selsavio.plugins;

import com.selsavio.base.Application;
import com.selsavio.cordage.base.ApplicationProvider;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.plugins.CorePluginManager;
import com.selsavio.cordage.plugins.InvalidPluginException;
import com.selsavio.cordage.plugins.MetaPlugin;
import com.selsavio.cordage.plugins.Plugin;
import com.selsavio.cordage.plugins.ShippingModule;
import com.selsavio.cordage.plugins.ordermaps.OrderMap;
import com.selsavio.cordage.plugins.ordermaps.OrderMapManager;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.importing.ImportExportModule;
import com.selsavio.plugins.ordermaps.OrderMapImportModule;
import com.selsavio.registration.KeyHandler;
import com.selsavio.util.Native;
import com.selsavio.util.SUtility;
import com.selsavio.util.gui.SStandardDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Manages plug-in code snippets and reusable data resources. Loads plugins and data files
 * and provides access to the resources ReadyShipper has found or setup.
 */
public class PluginManager extends CorePluginManager {
    private static Logger log = Logger.getLogger(PluginManager.class);
    private static Logger trace = Logger.getLogger("trace");
    
    private static final String PLUGIN_FOLDER_NAME = "modules";
    
    @NotNull
    public static PluginManager getInstance() {
        // Double-checked lazy creation: the unlocked read skips the lock once the instance exists,
        // and the check is repeated inside the lock.
        PluginManager r = (PluginManager) instance;

        if (r == null) {
            synchronized(PluginManager.class) {
            	if(instance == null) {
            		instance = new PluginManager();
            	}
            	r = (PluginManager) instance;
            }
        }

        return r;
    }
    
    /**Fills the shared PluginManager with the given plugins instead of
     * loading modules from disk, and marks it as loaded.
     * @param plugins
     */
    public static @Nullable PluginManager createTestInstance(MetaPlugin[] plugins) {
    	PluginManager p = getInstance();
    	// Set before filling, so a later loadPlugins returns at once and does not read from disk.
    	p.loaded = true;
    	p.plugins.clear();
    	List<MetaPlugin> metaPlugins = Arrays.asList(plugins);
    	p.plugins.addAll(metaPlugins);
    	return p;
    }
    
    private PluginManager() {
        super(false);
    }
    
    /**Loads plugins and data files found in the built-in and external
     * plug-in folders.
     */
    public void loadPlugins() {
        // Runs only once; a loaded manager keeps its list until it is changed through install or
        // uninstall.
        if (loaded) return;
        
        // Collect the module files from the built-in and external folders.
        setInternalList();
        
    	Iterator<MetaPlugin> pi = allPlugins.iterator(); // plugin iterator
        boolean foundAnInvalidPlugin = false;
        ArrayList<String> validPlugins = new ArrayList<String>();
        ArrayList<String> invalidPlugins = new ArrayList<String>();
        ArrayList<MetaPlugin> invalidMetaPlugins = new ArrayList<MetaPlugin>();
        // Every module leaves allPlugins through pi.remove() unless it is valid, allowed, not
        // headless-excluded and not a duplicate.
        while (pi.hasNext()) {
            MetaPlugin pl = pi.next();
            try {
            	try {
            		pl.load();
            		
            		// Skip plugins that can't run without a GUI.
            		if (Application.isHeadless() &&
            			!pl.getInstance().isHeadlessCompatiblePlugin()) {
            			pl.unload();
						pi.remove();
						continue;
					}
            		
                    String name = pl.getInstance().getDebugName();
                    validPlugins.add(name);

                    // A valid copy of an earlier invalid plugin was found; delete the invalid copies.
                    if(invalidPlugins.contains(name)){
                        for(MetaPlugin tmpPlugin: invalidMetaPlugins) {
                        	
                        	Plugin instance = tmpPlugin.getInstance();
                            if(instance == null ? tmpPlugin.getSafeName().equalsIgnoreCase(name) : instance.getDebugName().equalsIgnoreCase(name)){
                            	tmpPlugin.unload();
                                // Try to delete the invalid plugin jar file
                                try {
                                    File mf = new File(tmpPlugin.getJarFile());
                                    if (!mf.delete()) {
                                        throw new IllegalStateException("Unable to delete");
                                    }
                                } catch (IllegalStateException ex) {
                                    log.error(ex.getMessage() + tmpPlugin.getMetaName());
                                }
                            }
                        }
                    }
            	}
            	catch(InvalidPluginException e) {
            		// Remember the first invalid copy of a plugin; delete any further copies.
            		String name = pl.getSafeName();
            		// The first failing copy of a name is kept so a later valid copy can replace
            		// it; repeat copies, or copies of a name already valid, have their files
            		// deleted at once.
            		if (!invalidPlugins.contains(name) && !validPlugins.contains(name)) {
	                	invalidPlugins.add(name);
	                	invalidMetaPlugins.add(pl);
            		} else {
                        // Try to delete the invalid plugin jar file
                        try {
                            File mf = new File(pl.getJarFile());
                            if (!mf.delete()) {
                                throw new IllegalStateException("Unable to delete");
                            }
                        } catch (IllegalStateException ex) {
                            log.error(ex.getMessage() + pl.getMetaName());
                        }
            		}

                    foundAnInvalidPlugin = true;
            		log.error("Invalid plugin: " + name, e);
            		pi.remove();
            		continue;
            	}
            	catch(IOException e) {
            		log.error(e, e);
            		ApplicationProvider.getInstance().getApplication().displayErrorDialog(
            				"Unable to load module " + pl.getMetaName() + ".", true);
            		pi.remove();
            		continue;
            	}
            	
            	// A non-null restriction means this key does not allow the module.
            	KeyHandler.ModuleRestriction moduleRestriction = KeyHandler.getInstance().getModuleRestriction(pl);
                if (moduleRestriction != null) {
                	trace.info(pl.getInstance().getDebugName() + " disabled.");
                	pi.remove();
                	
                	// Record rejected add-on modules unless blocked by the current edition.
                	if (!moduleRestriction.isEditionBlock && !pl.getInstance().isBuiltIn()) {
                		this.rejectedPlugins.add(pl);
                	}
                	
                    // Make sure the plug-in is unloaded.
                    pl.unload();
                    continue;
                }
                trace.debug("Constructed plugin '" + pl.getInstance().getDebugName() + "'.");
                
                // A duplicate matches an already accepted module by meta name or main class,
                // ignoring case.
                MetaPlugin alreadyHave = getDuplicate(pl);
                if (alreadyHave != null) {
                	SStandardDialog dialog = new SStandardDialog("Delete Duplicate Module", "ReadyShipper has detected " +
                					"a duplicate module. One copy will be deleted.\n\n" +
                					alreadyHave.getInstance().getName() + "\n\nThis plugin is a duplicate of another " +
                					"plugin you have installed.\n\n" +
                					"Plugin File Name: " + alreadyHave.getJarFile() + "\n" +
                					"Duplicate Plugin File Name: " + pl.getJarFile() + "\n", SStandardDialog.Icon.ERROR, SStandardDialog.Options.OK_CANCEL, true);
                	dialog.open();
                	pi.remove();
                	// Cancel stops loading entirely and leaves loaded false.
                	if (dialog.getReturnValue() == SWT.CANCEL) {
                		throw new IllegalStateException("Duplicate module: " + pl.getMainClassName()); 
                	} else {
                        uninstallWithoutLoad(pl); // Ensure the plug-in gets unloaded.
                        continue; // To prevent adding the plugin to the official list.
                	}
                }
                
                plugins.add(pl);
            } catch (ClassNotFoundException e) {
                trace.debug("Plugin not found: " + e);
                pi.remove();
            } catch (ClassFormatError e) {
                trace.info("Unable to load plugin: " + e);
                pl.setError(e);
                pi.remove();
            }
        }

        // Also reached when the list is empty; any exception not caught above leaves loaded false.
        loaded = true;
    }
    
    /**Finds an already loaded plug-in with the same meta name or main class.
     */
    public @Nullable MetaPlugin getDuplicate(@NotNull MetaPlugin loadedMeta) {
        // Compares only against modules already accepted, so the first copy in folder order wins.
        Iterator<MetaPlugin> pi = plugins.iterator();
        while (pi.hasNext()) {
	        MetaPlugin pl = pi.next();
	        
	        if (pl.getMetaName().equalsIgnoreCase(loadedMeta.getMetaName()))
	        	return pl;
	        if (pl.getMainClassName().equalsIgnoreCase(loadedMeta.getMainClassName()))
	        	return pl;
        }	
        
        return null;
    }
    
    /**Determines whether plugins are loaded, i.e., interactions requiring 
     * plugin resources are currently safe.
     */
    public boolean isLoaded() {
    	return loaded;
    }
    
    public void initializePlugins() {
        Iterator<MetaPlugin> pi = plugins.iterator();
        while (pi.hasNext()) {
            MetaPlugin pl = pi.next();
            initializePlugin(pl);
        }
    }
    
    protected void initializePlugin(final @NotNull MetaPlugin pl) {
        Plugin newI = pl.getInstance();
        if (newI instanceof ImportExportModule) {
        	ImportExportModule iem = (ImportExportModule) newI;
        	iem.setImportExportProgramInterface(ModuleProgramInterface.getInstance());
        }
        
        // install() runs before initialize(); if initialize fails it is only logged, and the
        // plugin stays in the list.
        pl.getInstance().install(); // Gives plug-in a chance to do any installation chores.
        try {
        	pl.initialize();
        } catch (Exception e) {
        	log.error("Unable to initialize " + pl, e);
        }
        
        trace.info("Initialized plugin "  + pl.getInstance().getDebugName() + ".");
    }
    
    /**
     * Adds the module files of the built-in and the external plug-in folders to the list
     * of plugins to be loaded.
     */
    private void setInternalList() {
    	
    	//
        // Get all the plugins in the application directory  
    	//
        addFilesInFolder(getBuiltinPluginsFolder());

    	//
        // Get all the plugins in the external modules directory  
    	//
        addFilesInFolder(getExternalPluginsFolder());
    }
    
    private void addFilesInFolder(String folder) {
    	
    	String directoryName = folder;
    	File directory = new File(directoryName);

    	// listFiles returns null when the folder is missing or unreadable, and then nothing is
    	// added.
    	File[] files = directory.listFiles();
    	if (files != null) {
	    	for( File file : files ) {
	    		// Only .rsmod files count, and the name check is case-sensitive.
	    		if (file.getName().endsWith(".rsmod"))
	    			allPlugins.add(new MetaPlugin(file));
	    	}
    	}
    }
    
	public static @NotNull String getBuiltinPluginsFolder() {
        return ApplicationProvider.getInstance().getApplication().getPath() + File.separator + PLUGIN_FOLDER_NAME;
    }
    
    /**Provides the folder used for external modules.
     * @return the folderName
     */
    protected static String getExternalPluginsFolder() {
    	String name = Native.getWriteableDataFolder();
    	name += File.separator + PLUGIN_FOLDER_NAME;
    	
    	// Create the folder if it doesn't exist
    	File folder = new File(name);
    	// Creates the folder on first use so that copying during install has a place to go; the
    	// mkdirs result is not checked.
    	if (!folder.exists())
    		// create the directory
    		folder.mkdirs();

		return folder.getAbsolutePath();
	}

	/** Plugins which didn't load for a reason other than being rejected by the
     * current edition.
     */
    public @NotNull ArrayList<MetaPlugin> getRejectedModules() {
        // Filled only during loadPlugins, so it is meaningless before loading finishes.
        if (!loaded) {
            throw new IllegalStateException("Plugin system not ready.");
        }
    	return this.rejectedPlugins;
    }

	/**Returns the import/export module with the given debug name.
	 * @param id
	 * @return the module with the given name, or null if none is found.
	 */
	public static @Nullable ImportExportModule getImportExportModule(String id) {
        if (!getInstance().loaded) {
            throw new IllegalStateException("Plugin system not ready.");
        }

        // Collects every name it checks so a miss can be logged with the full list.
        String debugNames = "";
		Iterator<Plugin> pi = importExportModuleIterator();
		while (pi.hasNext()) {
        	Plugin p = pi.next();
        	if (p == null)
        		continue;
        	
        	debugNames += p.getDebugName() +"\n";
        	
			// Exact, case-sensitive match on the debug name.
			if (p.getDebugName().equals(id) ) {
				return (ImportExportModule) p;
			}
		}
		
		trace.debug("Unable to find import/export module " + id + " among " + debugNames);
		return null;
	}

	/**Provides an iterator for all of the installed import/export modules as well
	 * as the CSV order map wrappers (which implemented the importexport interface).
	 */
	public static @NotNull Iterator<Plugin> importExportModuleIterator() {
        if (!getInstance().loaded) {
            throw new IllegalStateException("Plugin system not ready.");
        }

		ArrayList<Plugin> iems = new ArrayList<Plugin>();
        Iterator<MetaPlugin> pi = getInstance().plugins.iterator();
        while (pi.hasNext()) {
            MetaPlugin pl = pi.next();
            Plugin p = pl.getInstance();
            if (p == null)
            	continue;

            if (p instanceof ImportExportModule) {
            	iems.add(p);
            }
        }
        
        // A new wrapper is made for each CSV map on every call.
        for (OrderMap csvMap : OrderMapManager.getInstance().getMaps()) {
        	iems.add(new OrderMapImportModule(csvMap));
        }
        
		return iems.iterator();
	}
    
    /**Returns all the plugins. The first plugin in the list is
     * the "None" plugin.
     */
    public static @NotNull ArrayList<Plugin> getAllPlugins() {
    	return getInstance()._getAllPlugins();
    }
    
    /**Returns all the plugins. The first plugin in the list is
     * the "None" plugin.
     */
    private @NotNull ArrayList<Plugin> _getAllPlugins() {
        if (!loaded) {
            throw new IllegalStateException("Plugin system not ready.");
        }
        
    	ArrayList<Plugin> resultPlugins = new ArrayList<Plugin>();

        Iterator<MetaPlugin> pi = plugins.iterator();
        Plugin noneModule = null;
        while (pi.hasNext()) {
            MetaPlugin pl = pi.next();
            Plugin p = pl.getInstance();
            if (p == null)
            	continue;
            
            // The module offering the "Form Only" ship via is moved to the front; if several offer
            // it, the last one found wins.
            if (p instanceof ShippingModule &&
            		((ShippingModule) p).hasShipVia("Form Only")) {
            	noneModule = p;
            } else {
            	resultPlugins.add(p);
            }
        }

        // Callers count on index 0 being this module.
        if (noneModule == null)
        	throw new AssertionError("None module not loaded!");
        resultPlugins.add(0, noneModule);
        
    	return resultPlugins;
    }
    
	/**Determines whether the given plugin can be uninstalled by deleting
     * the module file.
     * @param plugin Plugin to be tested.
     */
    public static boolean canUninstall(final @NotNull Plugin plugin) {
    	// Built-in modules and modules with read-only files are never uninstalled.
    	return !plugin.isBuiltIn() && plugin.getMetaPlugin() != null &&
    			new File(plugin.getMetaPlugin().getJarFile()).canWrite();
    }
    
	/**Uninstalls the given module.
     * @param plugin
     * @throws IOException Thrown if the module file can't be deleted. 
     */
    public static void uninstall(@Nullable Plugin plugin) throws IOException {
    	if (plugin == null)
    		throw new IllegalArgumentException("null plugin");

    	Logger.getLogger("trace").info("Attempting to uninstall " + plugin.getDebugName());
    	
    	if (!canUninstall(plugin))
    		throw new IllegalArgumentException("Unable to uninstall provided module.");
    	
    	MetaPlugin meta = plugin.getMetaPlugin();
    	if (meta == null)
    		throw new IllegalStateException("No meta plugin found!");
    	
    	// Removes the module from every list before unloading, so nothing lists it once it is
    	// unloaded.
    	getInstance().allPlugins.remove(meta);
    	getInstance().plugins.remove(meta);
    	getInstance().rejectedPlugins.remove(meta);
    	meta.unload();
    	plugin.uninstall();
    	
        // References are dropped so the garbage collection below can release the module's file
        // handle before the delete.
        plugin = null;
        File mf = new File(meta.getJarFile());
        meta = null;
        NotificationCenter.defaultCenter().postNotification("PluginDidReloadNotification", PluginManager.getInstance());
        
        // Collect garbage so the unloaded module file can be released before deleting it.
        System.gc();
		if (!mf.delete()) {
			throw new IOException("Unable to delete module.");
		}
    }
	public static void uninstallWithoutLoad(@Nullable MetaPlugin meta) {
    	if (meta == null)
    		throw new IllegalStateException("No meta plugin found!");
    	
    	// Remove plugin from the lists so that the menu modules manager accesses the modules
    	// list properly.
    	//
    	getInstance().allPlugins.remove(meta);
    	getInstance().plugins.remove(meta);
    	getInstance().rejectedPlugins.remove(meta);
    	
    	//
    	// Unload the plug-ins so that they are not in use anymore
    	//
    	meta.unload();
    	
    	// The plugin's jar file, deleted below.
        File mf = new File(meta.getJarFile());
        
        // Reset the meta plugin as null
        meta = null;
	    
        NotificationCenter.defaultCenter().postNotification("PluginDidReloadNotification", PluginManager.getInstance());

        // Deletion runs after the notification, and any failure is left to SUtility.
        SUtility.deleteFile(mf);
	}
	
	/**Installs a module, replacing any installed duplicate.
	 * @param filename
	 * @throws IOException If the file can't be read or the module can't be installed.
	 * @throws InvalidPluginException 
	 * @throws DisabledModuleException If the module is restricted.
	 */
	public static String install(final @Nullable String filename)
               			throws IOException, InvalidPluginException, DisabledModuleException {
		if (filename == null)
			throw new IllegalArgumentException("null filename");
		
		File modFile = new File(filename);
		if (!modFile.exists() || !modFile.canRead()) {
			PluginManager.log.error("Can't read or find '" + filename + "'.");
			throw new IOException("Unable to load module.");
		}

		// Make sure no duplicate is installed
		try {
			// Loads a temporary copy only to find duplicates, and unloads it after.
			MetaPlugin test = new MetaPlugin(modFile);
			test.load();
			
			// Make sure module can be uninstalled if it must be replaced
			MetaPlugin alreadyHave;
			// Loops until no duplicate is left, because one module can match on both meta name and
			// main class.
			while ( (alreadyHave = getInstance().getDuplicate(test)) != null) {
            	try {
					uninstall(alreadyHave.getInstance());
				} catch (IOException e) {
					// Display a dialog to the user informing them they need to
					// shut down RS and uninstall manually.
	            	SStandardDialog dialog = new SStandardDialog("Unable to Reinstall Module",
	            			"ReadyShipper was unable to uninstall an existing copy of this module. " +
	            			"Please shut down ReadyShipper and manually delete the following file " +
	            			"before retrying:\n\n" +
	            			alreadyHave.getJarFile(),
	            			SStandardDialog.Icon.WARNING,
	            			SStandardDialog.Options.OK,
	            			true);
	            	dialog.open();
	            	Native.revealFolder(new File(getExternalPluginsFolder()));
	            	throw new IOException();
				} catch (Exception e) {
					log.error(e, e);
					throw new IOException("Unable to reinstall " + alreadyHave.getInstance().getName() + ".");
				}
			}
			test.unload();
		} catch (Exception e) {
			log.error(e, e);
			throw new InvalidPluginException(null, null);
		}
		
		// Copy file
		CoreUtil.copyFile(modFile, new File(getExternalPluginsFolder()));

        // The path of the copy within the external folder, under the same file name.
        File installedMod = new File(getExternalPluginsFolder() + 
                File.separator + modFile.getName());
        
        // Load plugin from external directory
		MetaPlugin meta = new MetaPlugin(installedMod);
		try {
			meta.load();
		} catch (Exception e) {
			log.error(e, e);
			throw new InvalidPluginException(null, null);
		}

		// Check to see if this plug-in is disabled
		KeyHandler.ModuleRestriction moduleRestriction = KeyHandler.getInstance().getModuleRestriction(meta);

		// Handle disabled modules.
		if (moduleRestriction != null)
			throw new DisabledModuleException();
		
        // Initialize plug-in.
		try {
			getInstance().initializePlugin(meta);
		} catch (Exception e) {
			log.error(e, e);
			throw new IOException("The module failed to initialize.");
		}
		
    	Logger.getLogger("trace").debug("Constructed plugin '" + meta.getInstance().getDebugName() + "'.");
    	
    	// Add the plug-in successfully to the list of known plug-ins
    	getInstance().plugins.add(meta);
    	
    	// Send a notification that a new plug-in has been loaded successfully
    	NotificationCenter.defaultCenter().postNotification("PluginDidReloadNotification", meta);
    	
    	// Return the name of the new plug-in.
    	return meta.getInstance().getName();
	}
}
