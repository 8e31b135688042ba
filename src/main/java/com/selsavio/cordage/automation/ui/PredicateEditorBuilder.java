package com.selsavio.cordage.automation.ui;

public interface PredicateEditorBuilder {
}
