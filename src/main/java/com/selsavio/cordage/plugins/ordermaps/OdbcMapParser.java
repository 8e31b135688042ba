package com.selsavio.cordage.plugins.ordermaps;

public class OdbcMapParser {
}
