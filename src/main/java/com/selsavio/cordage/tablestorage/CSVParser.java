package com.selsavio.cordage.tablestorage;

public class CSVParser {
}
