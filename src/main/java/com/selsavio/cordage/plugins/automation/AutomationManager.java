package com.selsavio.cordage.plugins.automation;

public class AutomationManager {
}
