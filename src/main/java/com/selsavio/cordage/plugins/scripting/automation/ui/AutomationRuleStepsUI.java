package com.selsavio.cordage.plugins.scripting.automation.ui;

import com.selsavio.cordage.plugins.scripting.model.AutomationAction;
import com.selsavio.cordage.plugins.scripting.model.BaseAutomationRuleNode;

import org.jetbrains.annotations.NotNull;

/**
 * The rule editor's list of steps, which the nodes of a rule fill when the rule is opened.
 */
public interface AutomationRuleStepsUI {

	/**
	 * Adds an editor of the given kind for the node.
	 */
	void addAction(@NotNull AutomationAction action, @NotNull BaseAutomationRuleNode node);
}
