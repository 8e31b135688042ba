package com.selsavio.cordage.addressbook;

import com.selsavio.cordage.mapwizard.GeneralMapManager;
import com.selsavio.util.Native;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps the address book import maps, stored in the addressbookmaps folder of the data folder,
 * which is made when it is first asked for.
 */
public class AddressBookMapManager extends GeneralMapManager<AddressBookMap> {

	/**
	 * Built eagerly when the class loads; the private constructor makes this the only instance.
	 */
	@NotNull
	private static final AddressBookMapManager instance = new AddressBookMapManager();

	private AddressBookMapManager() {
	}

	@NotNull
	public static AddressBookMapManager getInstance() {
		return instance;
	}

	@Override
	@NotNull
	public String getMapPath() {
		// ensureFolder() runs on every call, so the folder is made the first time any path is
		// asked for.
		return ensureFolder(Native.getWriteableDataFolder() + File.separator + "addressbookmaps");
	}

	@Override
	@NotNull
	protected AddressBookMap parseMap(@NotNull String name, @NotNull String contents) throws IOException {
		// Any IOException from load() passes to the caller; no map is returned then.
		AddressBookMap map = new AddressBookMap(name);
		map.load(contents);
		return map;
	}
}
