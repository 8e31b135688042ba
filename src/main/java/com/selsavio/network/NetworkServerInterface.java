package com.selsavio.network;

import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.rmi.ObjectSpace;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Callables for the network.
 * 
 */
public class NetworkServerInterface implements Serializable {
	// Shared instance.
	@Nullable
	private static NetworkServerInterface instance;

	@Nullable
	private ObjectSpace objectSpace;

	// Set on client to be the Connection to the server, used to respond.
	@Nullable
	private Connection serverConnection;

	/**
	 * Private constructor, use the shared instance.
	 */
	private NetworkServerInterface() {
		objectSpace = new ObjectSpace();
	}

	/**
	 * @return shared instance
	 */
	@NotNull
	public static NetworkServerInterface getSharedNetworkServerInterface() {
		// Read once into a local so the check and the return use the same value.
		NetworkServerInterface shared = instance;
		if (shared == null) {
			synchronized (NetworkServerInterface.class) {
				if (instance == null) {
					instance = new NetworkServerInterface();
				}
				shared = instance;
			}
		}
		return shared;
	}

	public void destroy() {
		synchronized (NetworkServerInterface.class) {
			if (serverConnection != null) {
				serverConnection.close();
				serverConnection = null;
			}

			if (objectSpace != null) {
				objectSpace.close();
				objectSpace = null;
			}

			// Clearing the instance makes the next lookup build a new ObjectSpace; holders of this
			// instance now see getObjectSpace() return null.
			instance = null;
		}
	}

	/**
	 * 
	 * @param aServerConnection
	 */
	public synchronized void setServerConnection(@Nullable Connection aServerConnection) {
		// The previous server connection is removed from the object space before being replaced.
		if (serverConnection != null) {
			objectSpace.removeConnection(serverConnection);
		}
		serverConnection = aServerConnection;
		if (aServerConnection != null) {
			objectSpace.addConnection(aServerConnection);
		}
	}

	public synchronized void addClient(Connection clientConnection) {
		objectSpace.addConnection(clientConnection);
	}

	public synchronized void removeClient(Connection clientConnection) {
		objectSpace.removeConnection(clientConnection);
	}

	/**
	 * Returns the current ObjectSpace, or null if the server has disconnected.
	 * 
	 * @return objectSpace
	 */
	@Nullable
	public ObjectSpace getObjectSpace() {
		return this.objectSpace;
	}

	/**
	 * 
	 * @param aCallable
	 */
	public void registerNetworkCallable(@NotNull NetworkCallable aCallable) {
		// Allowed only while no server connection is set, that is, on the server side.
		if (serverConnection != null) {
			throw new IllegalStateException("A client can't register network callables.");
		}

		// Keyed by the class's uid, the same key clients use in getNetworkCallable.
		objectSpace.register(NetworkCallable.getUid(aCallable.getClass()), aCallable);
	}

	/**
	 * 
	 * @param aCallableClass
	 * @param aClass
	 * @return null if on the server, else instance of aClass
	 */
	@Nullable
	@SuppressWarnings("unchecked")
	public <T> T getNetworkCallable(@NotNull Class<? extends NetworkCallable> aCallableClass, Class<T> aClass) {
		if (serverConnection == null) {
			return null;
		}

		return ObjectSpace.getRemoteObject(serverConnection, NetworkCallable.getUid(aCallableClass), aClass);
	}
}
