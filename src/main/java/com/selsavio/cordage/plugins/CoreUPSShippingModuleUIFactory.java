package com.selsavio.cordage.plugins;

public class CoreUPSShippingModuleUIFactory {
}
