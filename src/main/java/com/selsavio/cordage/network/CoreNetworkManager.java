package com.selsavio.cordage.network;

public abstract class CoreNetworkManager
{
}
