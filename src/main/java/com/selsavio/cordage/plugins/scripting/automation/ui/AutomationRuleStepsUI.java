package com.selsavio.cordage.plugins.scripting.automation.ui;

public class AutomationRuleStepsUI {
}
