package com.selsavio.cordage.plugins.ordermaps;

import com.selsavio.cordage.mapwizard.GeneralMapManager;
import com.selsavio.util.Native;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps the order import maps: those modules bring along (built-in, in memory) and those the user
 * made, stored in the importmaps folder of the data folder.
 */
public class OrderMapManager extends GeneralMapManager<OrderMap> {

	/**
	 * The single instance, made eagerly when the class loads; the private constructor keeps it the
	 * only one.
	 */
	@NotNull
	private static final OrderMapManager instance = new OrderMapManager();

	private OrderMapManager() {
	}

	@NotNull
	public static OrderMapManager getInstance() {
		return instance;
	}

	/**
	 * The folder of the stored maps. It is not made here, so a file in its place can be found and
	 * fixed by the updater.
	 */
	@Override
	@NotNull
	public String getMapPath() {
		// Recomputed on each call from the writeable data folder, so it follows that folder if it
		// changes.
		return Native.getWriteableDataFolder() + File.separator + "importmaps";
	}

	@Override
	@NotNull
	protected OrderMap parseMap(@NotNull String name, @NotNull String contents) throws IOException {
		// The map gets its name before loading; an IOException from load goes to the caller
		// unchanged.
		OrderMap map = new OrderMap(name);
		map.load(contents);
		return map;
	}
}
