package com.selsavio.cordage.mapwizard;

import com.selsavio.cordage.util.CoreUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps the maps of one kind: the maps stored as .rsmap files in the manager's folder, and the
 * built-in maps that modules add while they are loaded, which are kept in memory only. Listeners are
 * told whenever the set of maps changes.
 *
 * @param <T> the kind of map
 */
public abstract class GeneralMapManager<T extends RSMap> {
	private static final Logger log = Logger.getLogger(GeneralMapManager.class);

	/** Told when maps are added, replaced or deleted. */
	public interface MapsChangedListener {
		void mapsChanged();
	}

	@NotNull
	private final List<MapsChangedListener> listeners = new CopyOnWriteArrayList<MapsChangedListener>();

	@NotNull
	private final List<T> builtinMaps = new ArrayList<T>();

	/**
	 * @return the folder the maps are stored in
	 */
	@NotNull
	public abstract String getMapPath();

	/**
	 * Makes a map from the contents of a map file.
	 * @param name the name of the map, used when the contents don't name it
	 * @param contents the contents of the file
	 * @return the map
	 * @throws IOException if the contents are not a map of this kind
	 */
	@NotNull
	protected abstract T parseMap(@NotNull String name, @NotNull String contents) throws IOException;

	/**
	 * Makes a folder if it doesn't exist.
	 * @param path the path of the folder
	 * @return the path
	 */
	@NotNull
	protected static String ensureFolder(@NotNull String path) {
		File folder = new File(path);
		// Failure is only logged. The folder then lists as null and writes into it fail.
		if (!folder.isDirectory() && !folder.mkdirs()) {
			log.error("Unable to create map folder " + folder);
		}
		return path;
	}

	/**
	 * @return the folder the maps are stored in, made if it doesn't exist
	 */
	@NotNull
	protected File getMapFolder() {
		return new File(ensureFolder(getMapPath()));
	}

	/**
	 * @param map a map
	 * @return the file a stored map is kept in
	 */
	@NotNull
	protected File fileFor(@NotNull RSMap map) {
		// Different map names can give the same file name; addMap checks for that.
		return new File(getMapFolder(), CoreUtil.alphaNumeritate(map.getName()) + RSMap.EXTENSION);
	}

	/**
	 * @return the maps stored in the folder, read anew each time, since the updater and the user
	 *      may put map files there
	 */
	@NotNull
	private synchronized List<T> getStoredMaps() {
		List<T> maps = new ArrayList<T>();
		// Null when the folder is missing or unreadable, which then means no stored maps.
		File[] files = getMapFolder().listFiles();
		if (files != null) {
			for (File f : files) {
				// The extension is matched without regard to case, so "Orders.RSMAP" counts.
				if (!f.isFile() || !f.getName().toLowerCase().endsWith(RSMap.EXTENSION)) continue;
				try {
					maps.add(readMapFile(f));
				} catch (IOException e) {
					// A bad file is skipped so it doesn't hide the other maps.
					log.error("Unable to read map file " + f, e);
				}
			}
		}
		return maps;
	}

	@NotNull
	private T readMapFile(@NotNull File f) throws IOException {
		// Strips the extension by length, so "Orders.RSMAP" gives "Orders".
		String baseName = f.getName().substring(0, f.getName().length() - RSMap.EXTENSION.length());
		return parseMap(baseName, FileUtils.readFileToString(f, StandardCharsets.UTF_8));
	}

	/**
	 * @return all maps, built-in and stored, by name
	 */
	@NotNull
	public synchronized List<T> getMaps() {
		// Built-ins go first, and the sort is stable, so a built-in sorts before a stored map
		// whose name differs only in case. mapForName therefore finds the built-in.
		List<T> all = new ArrayList<T>(builtinMaps);
		all.addAll(getStoredMaps());
		Collections.sort(all, new Comparator<T>() {
			@Override
			public int compare(T a, T b) {
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});
		return all;
	}

	/**
	 * @param name a map name
	 * @return the map with the name, compared without regard to case, or null if there is none
	 */
	@Nullable
	public synchronized T mapForName(@Nullable String name) {
		if (name == null) return null;
		// Reads the map folder on every call.
		for (T map : getMaps()) {
			if (map.getName().equalsIgnoreCase(name)) {
				return map;
			}
		}
		return null;
	}

	/**
	 * Adds a map. A built-in map is kept in memory; any other is stored in the map folder.
	 * @param map the map
	 * @throws RSMapSaveException if another map has the map's name, or the map can't be stored
	 */
	public void addMap(@NotNull T map) throws RSMapSaveException {
		addMap(map, false);
	}

	/**
	 * Adds a map. A built-in map is kept in memory; any other is stored in the map folder. A map
	 * edited from a stored map replaces it.
	 * @param map the map
	 * @param overwrite true to replace another stored map that has the map's name
	 * @throws RSMapSaveException if a map that can't be replaced has the map's name, or the map
	 *      can't be stored
	 */
	public void addMap(@NotNull T map, boolean overwrite) throws RSMapSaveException {
		synchronized (this) {
			T existing = mapForName(map.getName());
			// A name clash is allowed with the map itself, or with the map it was edited from (the
			// same object, or a stored map in the same file).
			if (existing != null && existing != map && !isSameMap(existing, map.originalMap)) {
				// A built-in can never be replaced, even with overwrite.
				if (existing.isBuiltin || !overwrite) {
					throw new RSMapSaveException("A map named '" + map.getName() + "' already exists.");
				}
			}
			if (map.isBuiltin) {
				// Removes existing only when it is a built-in. A stored map of that name stays on
				// disk.
				builtinMaps.remove(existing);
				builtinMaps.add(map);
			} else {
				File target = fileFor(map);
				// Also refuses a different map whose name gives the same file name. The file of
				// the original, or of the map being overwritten, may be replaced.
				if (target.exists() && !isSameMap(map, map.originalMap) && (existing == null || !isSameMap(map, existing))) {
					throw new RSMapSaveException("A map stored as '" + target.getName() + "' already exists.");
				}
				try {
					// The new file is written before the original's file is deleted, so a failed
					// write leaves the old map in place.
					FileUtils.writeStringToFile(target, map.toMapString(), StandardCharsets.UTF_8);
				} catch (IOException e) {
					throw new RSMapSaveException("Unable to save map '" + map.getName() + "'.", e);
				}
				RSMap original = map.originalMap;
				if (original != null && !original.isBuiltin) {
					File originalFile = fileFor(original);
					// A renamed map's old file goes only when it differs from the new one. A
					// failed delete is only logged and leaves both files.
					if (!originalFile.equals(target) && originalFile.exists() && !originalFile.delete()) {
						log.error("Unable to delete renamed map file " + originalFile);
					}
				}
				// Cleared so a later save of the same object isn't taken for a rename again.
				map.originalMap = null;
			}
		}
		// Fired after the lock is released, so listeners run without holding it.
		fireMapsChanged();
	}

	/**
	 * @return true if both are the same map: the same object, or stored maps kept in the same file
	 */
	private boolean isSameMap(@NotNull RSMap map, @Nullable RSMap other) {
		if (other == null) return false;
		if (map == other) return true;
		return !map.isBuiltin && !other.isBuiltin && fileFor(map).equals(fileFor(other));
	}

	/**
	 * Deletes a map: a built-in map is dropped from memory, a stored map's file is deleted.
	 * @param map the map, null for none
	 * @return false if the map could not be deleted
	 */
	public boolean deleteMap(@Nullable T map) {
		if (map == null) return false;
		boolean deleted;
		synchronized (this) {
			if (map.isBuiltin) {
				deleted = builtinMaps.remove(map);
			} else {
				File f = fileFor(map);
				// A file that is already gone counts as deleted. Listeners are told even when
				// nothing was deleted.
				deleted = !f.exists() || f.delete();
			}
		}
		fireMapsChanged();
		return deleted;
	}

	/**
	 * Deletes the map with a name.
	 * @param name the name
	 * @return false if there is no such map or it could not be deleted
	 */
	public boolean deleteMapByName(@NotNull String name) {
		return deleteMap(mapForName(name));
	}

	/**
	 * Stores a copy of a map file in the map folder, replacing a stored map of the same name.
	 * @param fileName the path of the map file
	 * @return false if the file can't be read as a map or the map can't be stored
	 */
	public boolean installMap(@NotNull String fileName) {
		T map;
		try {
			map = readMapFile(new File(fileName));
		} catch (IOException e) {
			log.error("Unable to read map file " + fileName, e);
			return false;
		} catch (RuntimeException e) {
			log.error("Unable to read map file " + fileName, e);
			return false;
		}
		// Forced to a stored map with no original, so addMap writes it to the folder and deletes
		// no other file.
		map.isBuiltin = false;
		map.originalMap = null;
		try {
			addMap(map, true);
			return true;
		} catch (RSMapSaveException e) {
			log.error("Unable to install map file " + fileName, e);
			return false;
		}
	}

	/**
	 * @param map a built-in map that is being copied
	 * @return a name for the copy that no map has yet
	 */
	@NotNull
	public String pickupNameForBuiltinMapCopy(@NotNull RSMap map) {
		String name = map.getName() + " Copy";
		// Gives "Orders Copy", then "Orders Copy 2", "Orders Copy 3" and so on. Names are compared
		// without regard to case, and each check rereads the folder.
		for (int i = 2; mapForName(name) != null; i++) {
			name = map.getName() + " Copy " + i;
		}
		return name;
	}

	public void addMapsChangedListener(@NotNull MapsChangedListener listener) {
		listeners.add(listener);
	}

	public void removeMapsChangedListener(@Nullable MapsChangedListener listener) {
		listeners.remove(listener);
	}

	/** Tells the listeners that the maps changed. */
	protected void fireMapsChanged() {
		for (MapsChangedListener l : listeners) {
			try {
				// One failing listener doesn't keep the others from being told.
				l.mapsChanged();
			} catch (RuntimeException e) {
				log.error(e, e);
			}
		}
	}
}
