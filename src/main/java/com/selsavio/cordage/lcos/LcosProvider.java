/*
 * Holds the program's single ObjectStorage in a volatile field, so a storage set on one thread is
 * seen by others; getObjectStorage returns null until a storage is set.
 */
package com.selsavio.cordage.lcos;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the program's large custom object storage, set at startup.
 */
public class LcosProvider
{
	@NotNull
	private static final LcosProvider instance = new LcosProvider();

	@Nullable
	private volatile ObjectStorage objectStorage;

	@NotNull
	public static LcosProvider getInstance()
	{
		return instance;
	}

	@Nullable
	public ObjectStorage getObjectStorage()
	{
		return objectStorage;
	}

	/**
	 * Passing null clears the storage again.
	 */
	public void setObjectStorage(@Nullable ObjectStorage objectStorage)
	{
		this.objectStorage = objectStorage;
	}
}
