/*
 * Row settings that turn the item property combo and the entered value into a rule node of type
 * "action-set-item-property".
 */
package com.selsavio.plugins.scripting.automation.ui;

import com.selsavio.cordage.plugins.scripting.model.OperationAutomationRuleNode;
import com.selsavio.orders.scripting.ScriptingProperty;
import com.selsavio.orders.scripting.item.ScriptingItemProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ItemUpdateOperationRowSettings extends PropertyUpdateOperationRowSettings {

	public ItemUpdateOperationRowSettings(@NotNull OperationRowComposite parent, @Nullable OperationAutomationRuleNode node) {
		super(parent, "action-set-item-property");

		// Without a node, whatever node the superclass set up is kept.
		if (node != null) {
			this.node = node;
		}
	}

	@Override
	@NotNull
	public OperationAutomationRuleNode getNode() {
		// The parameters are rebuilt on each call and replace the node's whole map. "property"
		// holds the name found at the combo index in allProperties order, and is left out when
		// nothing is selected. "value" is always written.
		Map<String, Object> params = new HashMap<String, Object>();

		List<ScriptingProperty> props = ScriptingItemProperty.allProperties();
		int selectionIndex = propertyCombo.getSelectionIndex();
		if (selectionIndex >= 0) {
			params.put("property", props.get(selectionIndex).name());
		}
		params.put("value", getValue());

		node.setParameters(params);

		return node;
	}

}
