/*
 * Holds the process's network manager, which startup code sets once and any code can read.
 * getNetworkManager returns null until setNetworkManager has been called.
 */
package com.selsavio.cordage.network;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the program's network manager, set once at startup.
 */
public class NetworkManagerProvider
{
	@NotNull
	private static final NetworkManagerProvider instance = new NetworkManagerProvider();

	/**
	 * Volatile, so a manager set on the startup thread is visible to readers on other threads.
	 */
	private volatile CoreNetworkManager networkManager;

	@NotNull
	public static NetworkManagerProvider getInstance()
	{
		return instance;
	}

	public CoreNetworkManager getNetworkManager()
	{
		return networkManager;
	}

	public void setNetworkManager(@NotNull CoreNetworkManager networkManager)
	{
		this.networkManager = networkManager;
	}
}
