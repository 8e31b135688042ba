package com.selsavio.cordage.mapwizard;

public class LinkDestination {
}
