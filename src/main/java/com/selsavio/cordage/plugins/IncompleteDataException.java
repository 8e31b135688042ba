package com.selsavio.cordage.plugins;

public class IncompleteDataException extends Exception {
}
