package com.selsavio.cordage.plugins.scripting.model;

public interface AutomationRuleNode {
}
