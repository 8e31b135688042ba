/*
 * Base for one operation row's settings panel, holding the row and a fresh rule node of the given
 * type.
 */
package com.selsavio.plugins.scripting.automation.ui;

import com.selsavio.cordage.plugins.scripting.model.OperationAutomationRuleNode;

import org.jetbrains.annotations.NotNull;

public abstract class OperationRowSettings {
	@NotNull protected OperationRowComposite parentOperationRow;
	@NotNull protected OperationAutomationRuleNode node;
	
	public OperationRowSettings(@NotNull OperationRowComposite parentOperationRow, @NotNull String type) {
		node = new OperationAutomationRuleNode(type);
		this.parentOperationRow = parentOperationRow;
		// Runs before any subclass constructor body or field initializer, so overrides can rely
		// only on node and parentOperationRow.
		createContents();
	}
	
	protected void createContents() {}
	
	public void removeSettings() {}
	
	@NotNull
	public OperationRowComposite getParentOperationRow() {
		return parentOperationRow;
	}
	
	@NotNull
	public OperationAutomationRuleNode getNode() {
		return node;
	}
}
