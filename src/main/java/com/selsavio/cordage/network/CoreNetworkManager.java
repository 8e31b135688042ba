package com.selsavio.cordage.network;

/**
 * The manager of the network of program nodes (the server and its clients), as the core library
 * knows it.
 */
public abstract class CoreNetworkManager
{
}
