package com.selsavio.plugins;

/**
 * An exception indicating that an attempt to install a module was unsuccessful
 * because the module is not enabled on the user's ReadyShipper edition.
 */
public class DisabledModuleException extends Exception {

}
