package com.selsavio.cordage.data;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the program's item data list, set when the program starts.
 */
public class ItemDataListProvider {

	@NotNull
	private static final ItemDataListProvider instance = new ItemDataListProvider();

	/**
	 * Volatile so a list set on the starting thread is seen by other threads.
	 */
	@Nullable
	private volatile CoreItemDataList itemDataList;

	private ItemDataListProvider() {
	}

	@NotNull
	public static ItemDataListProvider getInstance() {
		return instance;
	}

	public void setItemDataList(@Nullable CoreItemDataList itemDataList) {
		this.itemDataList = itemDataList;
	}

	/**
	 * @return the item data list
	 * @throws IllegalStateException if none has been set
	 */
	@NotNull
	public CoreItemDataList getItemDataList() {
		// Read once so the check and the return see the same value.
		CoreItemDataList list = itemDataList;
		if (list == null) {
			throw new IllegalStateException("No item data list has been set.");
		}
		return list;
	}
}
