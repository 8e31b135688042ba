package com.selsavio.cordage.plugins.scripting.automation;

public class AutomationPredicateBuilderVisitor {
}
