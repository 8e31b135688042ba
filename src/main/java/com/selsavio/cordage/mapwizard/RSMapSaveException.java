package com.selsavio.cordage.mapwizard;

public class RSMapSaveException extends Exception {
}
