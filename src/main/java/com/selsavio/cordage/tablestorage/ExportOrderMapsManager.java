package com.selsavio.cordage.tablestorage;

import com.selsavio.cordage.mapwizard.GeneralMapManager;
import com.selsavio.util.Native;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps the order export maps, stored in the exportmaps folder of the data folder.
 */
public class ExportOrderMapsManager extends GeneralMapManager<ExportOrderMap> {

	/**
	 * The one instance is built when the class loads.
	 */
	@NotNull
	private static final ExportOrderMapsManager instance = new ExportOrderMapsManager();

	private ExportOrderMapsManager() {
	}

	@NotNull
	public static ExportOrderMapsManager getInstance() {
		return instance;
	}

	/**
	 * @return the folder the export maps are stored in, made if it doesn't exist
	 */
	@NotNull
	public static String mapPath() {
		return ensureFolder(Native.getWriteableDataFolder() + File.separator + "exportmaps");
	}

	@Override
	@NotNull
	public String getMapPath() {
		return mapPath();
	}

	@Override
	@NotNull
	protected ExportOrderMap parseMap(@NotNull String name, @NotNull String contents) throws IOException {
		ExportOrderMap map = new ExportOrderMap(name);
		map.load(contents);
		return map;
	}

	/**
	 * @param odbc true for the maps that export to ODBC tables, false for those that write CSV files
	 * @return the names of the maps of that kind, by name
	 */
	@NotNull
	public ArrayList<String> getMaps(boolean odbc) {
		ArrayList<String> names = new ArrayList<String>();
		// A map with no IS_ODBC setting counts as CSV. Names keep the order of getMaps().
		for (ExportOrderMap map : getMaps()) {
			if (map.isODBC() == odbc) {
				names.add(map.getName());
			}
		}
		return names;
	}

	/**
	 * @param name a map name
	 * @return the map with the name, or null if there is none
	 */
	@Nullable
	public ExportOrderMap findMapByName(@Nullable String name) {
		return mapForName(name);
	}
}
