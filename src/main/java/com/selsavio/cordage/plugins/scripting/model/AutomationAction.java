package com.selsavio.cordage.plugins.scripting.model;

public enum AutomationAction {
}
