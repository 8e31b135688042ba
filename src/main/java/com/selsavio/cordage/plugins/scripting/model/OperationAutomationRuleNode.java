package com.selsavio.cordage.plugins.scripting.model;

import com.selsavio.cordage.plugins.scripting.automation.ui.AutomationRuleStepsUI;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A change step of a rule: one operation (its type) with its parameters, for example the property
 * and value of a "set order property" operation.
 */
public class OperationAutomationRuleNode extends BaseAutomationRuleNode {

	@NotNull
	private Map<String, Object> parameters = new HashMap<String, Object>();

	public OperationAutomationRuleNode(@NotNull String type) {
		super(type);
	}

	public OperationAutomationRuleNode(@NotNull String id, @NotNull String type) {
		super(id, type);
	}

	/**
	 * The operation this node holds, or null for a type no operation has.
	 */
	@Nullable
	public ActionOperation getOperation() {
		return ActionOperation.forNodeType(getType());
	}

	@NotNull
	public Map<String, Object> getParameters() {
		return parameters;
	}

	public void setParameters(@NotNull Map<String, Object> parameters) {
		// The map is kept as given, not copied, so later changes by the caller show up in the
		// stored node.
		this.parameters = parameters;
	}

	@Override
	@NotNull
	public JSONObject getJSONObject() throws JSONException {
		JSONObject node = super.getJSONObject();
		// Wrapped anew at each call, so the stored parameters are those held when the node is
		// serialised.
		node.put("parameters", new JSONObject(parameters));
		return node;
	}

	/**
	 * Reads the parameters of a stored node.
	 */
	public void loadParameters(@Nullable JSONObject stored) throws JSONException {
		// A fresh map replaces the old one, so earlier parameters do not survive a load. A null
		// object leaves the node with no parameters.
		parameters = new HashMap<String, Object>();
		if (stored != null) {
			for (Iterator<?> it = stored.keys(); it.hasNext(); ) {
				String key = (String) it.next();
				// JSON null values become real null entries rather than the library's null marker
				// object.
				parameters.put(key, stored.isNull(key) ? null : stored.get(key));
			}
		}
	}

	@Override
	public void addToUI(AutomationRuleStepsUI ruleStepsComposite) {
		ActionOperation operation = getOperation();
		// A type with no known operation is still shown, under Change Orders.
		ruleStepsComposite.addAction(operation != null ? operation.getParentAction() : AutomationAction.CHANGE_ORDERS, this);
	}
}
