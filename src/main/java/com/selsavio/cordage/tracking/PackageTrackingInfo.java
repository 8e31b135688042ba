package com.selsavio.cordage.tracking;

public class PackageTrackingInfo
{
}
