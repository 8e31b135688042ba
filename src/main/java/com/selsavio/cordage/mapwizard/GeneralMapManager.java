package com.selsavio.cordage.mapwizard;

public abstract class GeneralMapManager {
}
