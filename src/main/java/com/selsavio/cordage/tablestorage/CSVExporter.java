package com.selsavio.cordage.tablestorage;

public abstract class CSVExporter {
}
