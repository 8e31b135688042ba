package com.selsavio.cordage.readycloud;

public enum ReadyCloudRequestResult
{
}
