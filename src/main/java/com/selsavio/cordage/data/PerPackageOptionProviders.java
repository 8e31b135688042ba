package com.selsavio.cordage.data;

public class PerPackageOptionProviders {
}
