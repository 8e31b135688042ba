package com.selsavio.cordage.plugins.automation;

public class AutomationException extends Exception {
}
