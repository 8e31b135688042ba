package com.selsavio.cordage.plugins.automation;

public interface AutomationRuleStep {
}
