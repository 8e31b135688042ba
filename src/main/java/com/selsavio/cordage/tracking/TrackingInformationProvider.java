package com.selsavio.cordage.tracking;

public interface TrackingInformationProvider
{
}
