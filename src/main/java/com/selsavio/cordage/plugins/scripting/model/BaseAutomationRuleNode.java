package com.selsavio.cordage.plugins.scripting.model;

public class BaseAutomationRuleNode {
}
