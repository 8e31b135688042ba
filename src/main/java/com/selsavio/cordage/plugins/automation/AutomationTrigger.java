package com.selsavio.cordage.plugins.automation;

public enum AutomationTrigger {
}
