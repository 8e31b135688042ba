package com.selsavio.cordage.plugins;

public class InvalidPluginException extends Exception {
}
