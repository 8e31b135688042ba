package com.selsavio.cordage.plugins;

import com.selsavio.cordage.base.ApplicationProvider;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A module file (.rsmod) and the plugin loaded from it. The file is a jar archive: its manifest
 * names the module class in the Main-Class attribute (a subclass of Plugin with a public
 * constructor without arguments), and may give the module's title (Implementation-Title) and
 * version (Implementation-Version). The classes and resources of the module are read from the
 * archive.
 */
public class MetaPlugin {
	private static Logger log = Logger.getLogger(MetaPlugin.class);

	private static final String EXTENSION = ".rsmod";

	@NotNull
	private final File file;
	@Nullable
	private String mainClassName;
	@Nullable
	private String metaName;
	@Nullable
	private String version;
	@Nullable
	private URLClassLoader classLoader;
	@Nullable
	private Plugin instance;
	private boolean initialized;
	@Nullable
	private Throwable error;

	public MetaPlugin(@NotNull File file) {
		this.file = file;
	}

	/**
	 * Reads the manifest of the module file and creates the module object.
	 *
	 * @throws IOException the file can't be read.
	 * @throws InvalidPluginException the file names no module class, or the class is not a
	 * plugin that can be created.
	 * @throws ClassNotFoundException the named class is not in the file.
	 * @throws ClassFormatError the class file is damaged or made for a newer Java.
	 */
	public synchronized void load() throws IOException, InvalidPluginException, ClassNotFoundException {
		// Loading again after success does nothing; unload first to reload.
		if (instance != null) {
			return;
		}

		// The archive is closed before the class loader opens the file, so only the loader keeps
		// it open.
		JarFile jar = new JarFile(file);
		try {
			Manifest manifest = jar.getManifest();
			Attributes attributes = manifest != null ? manifest.getMainAttributes() : null;
			// A manifest without Main-Class leaves every field unchanged.
			if (attributes == null || attributes.getValue(Attributes.Name.MAIN_CLASS) == null) {
				throw new InvalidPluginException("No module class named in " + file.getName(), null);
			}
			mainClassName = attributes.getValue(Attributes.Name.MAIN_CLASS).trim();
			String title = attributes.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
			// A blank title is ignored, so getMetaName falls back to the file name.
			if (title != null && title.trim().length() > 0) {
				metaName = title.trim();
			}
			version = attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
		} finally {
			jar.close();
		}

		// The parent is the loader of Plugin, so the module sees the host's Plugin class; with any
		// other parent the isAssignableFrom check below would fail.
		URLClassLoader loader = new URLClassLoader(new URL[] { file.toURI().toURL() }, Plugin.class.getClassLoader());
		Class<?> mainClass;
		try {
			// Initializing here runs the class's static initializers, which is why
			// ExceptionInInitializerError can arise.
			mainClass = Class.forName(mainClassName, true, loader);
		} catch (ClassNotFoundException e) {
			// Every failure closes the loader so the module file is not left open, and classLoader
			// and instance stay null.
			loader.close();
			throw e;
		} catch (ClassFormatError e) {
			loader.close();
			throw e;
		} catch (NoClassDefFoundError e) {
			loader.close();
			throw new InvalidPluginException(mainClassName + " needs a class that is missing.", e);
		} catch (ExceptionInInitializerError e) {
			loader.close();
			throw new InvalidPluginException(mainClassName + " failed to load.", e);
		}
		if (!Plugin.class.isAssignableFrom(mainClass)) {
			loader.close();
			throw new InvalidPluginException(mainClassName + " is not a module class.", null);
		}
		Plugin plugin;
		try {
			plugin = (Plugin) mainClass.newInstance();
		} catch (InstantiationException e) {
			loader.close();
			throw new InvalidPluginException("Unable to create " + mainClassName, e);
		} catch (IllegalAccessException e) {
			loader.close();
			throw new InvalidPluginException("Unable to create " + mainClassName, e);
		} catch (RuntimeException e) {
			loader.close();
			throw new InvalidPluginException("Unable to create " + mainClassName, e);
		}
		// Fields are set only after every step succeeded, so a failed load leaves the object
		// unloaded.
		plugin.setMetaPlugin(this);
		classLoader = loader;
		instance = plugin;
		initialized = false;
	}

	/**
	 * Initializes the loaded module.
	 *
	 * @throws IllegalStateException the module is not loaded, or reports that it could not
	 * initialize.
	 */
	public synchronized void initialize() {
		if (instance == null) {
			throw new IllegalStateException("Module not loaded: " + getMetaName());
		}
		// Set before the module's own initialize, so unload deinitializes it even when initialize
		// returns false or throws.
		initialized = true;
		if (!instance.initialize()) {
			throw new IllegalStateException("Module failed to initialize: " + getMetaName());
		}
	}

	/**
	 * Deinitializes the module if it was initialized and releases the module file.
	 */
	public synchronized void unload() {
		// Module code may throw; the error is logged so the file is still released.
		if (instance != null && initialized) {
			try {
				instance.deinitialize();
			} catch (RuntimeException e) {
				log.error("Unable to deinitialize " + getMetaName(), e);
			}
		}
		if (instance != null) {
			// Clears the back reference so the released module no longer points at this file.
			instance.setMetaPlugin(null);
		}
		instance = null;
		initialized = false;
		if (classLoader != null) {
			try {
				classLoader.close();
			} catch (IOException e) {
				log.error(e, e);
			}
			classLoader = null;
		}
	}

	/**
	 * The module object, or null when the module is not loaded.
	 */
	public Plugin getInstance() {
		return instance;
	}

	/**
	 * The path of the module file.
	 */
	@NotNull
	public String getJarFile() {
		return file.getAbsolutePath();
	}

	/**
	 * The module class named by the file, or "" before the file was read.
	 */
	@NotNull
	public String getMainClassName() {
		return mainClassName != null ? mainClassName : "";
	}

	/**
	 * The module's title from the file, or the file name without extension.
	 */
	@NotNull
	public String getMetaName() {
		if (metaName != null) {
			return metaName;
		}
		String name = file.getName();
		// The extension is matched in any case: "Labels.RSMOD" gives "Labels".
		if (name.toLowerCase().endsWith(EXTENSION)) {
			name = name.substring(0, name.length() - EXTENSION.length());
		}
		return name;
	}

	/**
	 * A name for the module that is available whether or not it loaded: its debug name when it is
	 * loaded, else its meta name.
	 */
	@NotNull
	public String getSafeName() {
		// Read once into a local so the check and the call use the same object.
		Plugin plugin = instance;
		if (plugin != null) {
			try {
				// getDebugName is module code and may throw; the meta name is the fallback.
				return plugin.getDebugName();
			} catch (RuntimeException e) {
				log.error(e, e);
			}
		}
		return getMetaName();
	}

	/**
	 * The version from the module file, or null.
	 */
	@Nullable
	public String getVersion() {
		return version;
	}

	/**
	 * Whether the file lies in the program's own modules folder.
	 */
	public boolean isBuiltIn() {
		try {
			File builtinFolder = new File(ApplicationProvider.getInstance().getApplication().getPath(), "modules");
			File parent = file.getAbsoluteFile().getParentFile();
			// Canonical paths make "..", links and other spellings of the folder compare equal. A
			// file with no parent is never built in.
			return parent != null && parent.getCanonicalFile().equals(builtinFolder.getCanonicalFile());
		} catch (IOException e) {
			log.error(e, e);
			// An unreadable path counts as not built in.
			return false;
		}
	}

	/**
	 * Records why the module could not be loaded.
	 */
	public void setError(@Nullable Throwable error) {
		this.error = error;
	}

	@Override
	public String toString() {
		return getMetaName() + " (" + file.getName() + ")";
	}
}
