package com.selsavio.cordage.plugins.ordermaps;

public class OrderMapParser {
}
