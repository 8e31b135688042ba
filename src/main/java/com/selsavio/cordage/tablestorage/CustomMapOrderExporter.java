package com.selsavio.cordage.tablestorage;

public class CustomMapOrderExporter {
}
