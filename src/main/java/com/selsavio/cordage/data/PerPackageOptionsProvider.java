package com.selsavio.cordage.data;

public interface PerPackageOptionsProvider {
}
