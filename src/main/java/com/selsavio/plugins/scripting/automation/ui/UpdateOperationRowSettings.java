/*
 * Settings for an "update property" row, which pass a fixed action key to the base class. getNode
 * fills a fresh parameter map with the selected property's name and the current value, then sets
 * it on the inherited node. It uses the same "property" and "value" keys the row controller reads
 * when restoring.
 */
package com.selsavio.plugins.scripting.automation.ui;

import com.selsavio.cordage.plugins.scripting.model.OperationAutomationRuleNode;
import com.selsavio.orders.scripting.ScriptingProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class UpdateOperationRowSettings extends PropertyUpdateOperationRowSettings {
    /**
     * Create a new update operation row settings layout.
     */
    public UpdateOperationRowSettings(@NotNull OperationRowComposite parent) {
        super(parent, "action-set-order-property");
    }

    @NotNull
    @Override
    public OperationAutomationRuleNode getNode() {
        Map<String, Object> params = new HashMap<>();
        List<ScriptingProperty> props = ScriptingProperty.allProperties();
        int selectionIndex = propertyCombo.getSelectionIndex();
        // With no selection the "property" key is left out. On reload, the controller then selects
        // the first property.
        if (selectionIndex >= 0) {
            params.put("property", props.get(selectionIndex).name());
        }
        params.put("value", getValue());
        node.setParameters(params);
        return node;
    }
}
