package com.selsavio.cordage.plugins;

public class ShippingModuleGeneralImpossibilityException extends Exception {
}
