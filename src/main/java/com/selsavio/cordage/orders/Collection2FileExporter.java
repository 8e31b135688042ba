package com.selsavio.cordage.orders;

public abstract class Collection2FileExporter {
}
