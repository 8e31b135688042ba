package com.selsavio.cordage.readycloud;

public class ReadyCloudApiClient
{
}
