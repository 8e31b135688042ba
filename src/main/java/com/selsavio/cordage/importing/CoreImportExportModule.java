package com.selsavio.cordage.importing;

public abstract class CoreImportExportModule {
}
