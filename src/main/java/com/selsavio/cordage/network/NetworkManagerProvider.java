package com.selsavio.cordage.network;

public class NetworkManagerProvider
{
}
