package com.selsavio.cordage.plugins.ordermaps;

public class CSVMapParser {
}
