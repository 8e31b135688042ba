/*
 * Sets one property of an order's boxes in a rule. It offers a combo of box properties and a value
 * control that matches the chosen one. The combo shows the descriptions in boxProperties order,
 * and both doChangeProperty and Settings.getNode map the combo index back through that same list,
 * so its order ties them together. The constructor fills the combo, selects the saved property or
 * the first, builds its value control and loads the saved value. Only then does it add the
 * listener that rebuilds the control and saves the rule on change. Package types come from the
 * ship via the rule sets, or else from all shipping modules.
 */
package com.selsavio.plugins.scripting.automation.ui;

import com.selsavio.cordage.plugins.CorePluginManager;
import com.selsavio.cordage.plugins.ShippingModule;
import com.selsavio.cordage.plugins.scripting.model.OperationAutomationRuleNode;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.orders.scripting.PredicateEditorLengthProperty;
import com.selsavio.orders.scripting.PredicateEditorWeightProperty;
import com.selsavio.orders.scripting.SHIP_VIA;
import com.selsavio.orders.scripting.ScriptingProperty;
import com.selsavio.orders.scripting.box.DynamicBoxProperty;
import com.selsavio.orders.scripting.box.ReadOnlyBoxProperty;
import com.selsavio.shipping.ShipHandler;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Controller of a row that sets a property of the order's boxes: the property combo, and a value
 * control that fits the chosen property. Package types are offered for the ship via the rule sets,
 * or for all ship vias when the rule sets none.
 */
public class BoxUpdateOperationRowController {

	@NotNull private final Settings settings;
	/**
	 * The property whose value control is shown, or null before the first doChangeProperty;
	 * selecting the same property again keeps the current control.
	 */
	@Nullable private ScriptingProperty property;

	/**
	 * The box properties a rule can set, in the order they are offered.
	 */
	@NotNull
	static List<ScriptingProperty> boxProperties() {
		return Collections.unmodifiableList(Arrays.<ScriptingProperty>asList(
				DynamicBoxProperty.PACKAGE_TYPE,
				ReadOnlyBoxProperty.DELIVERY_CONFIRMATION,
				PredicateEditorWeightProperty.BOX_WEIGHT,
				PredicateEditorLengthProperty.BOX_LENGTH,
				PredicateEditorLengthProperty.BOX_WIDTH,
				PredicateEditorLengthProperty.BOX_HEIGHT));
	}

	/**
	 * The settings of the row; the node stores the property's name and the value.
	 */
	static class Settings extends PropertyUpdateOperationRowSettings {
		Settings(@NotNull OperationRowComposite parent, @Nullable OperationAutomationRuleNode node) {
			super(parent, "action-set-box-property");
			if (node != null) {
				this.node = node;
			}
		}

		@NotNull
		@Override
		public OperationAutomationRuleNode getNode() {
			Map<String, Object> params = new HashMap<>();
			// Looks up the combo index in boxProperties, so the combo items must stay in that
			// order. The constant's name is stored, not the description shown.
			params.put("property", boxProperties().get(propertyCombo.getSelectionIndex()).name());
			params.put("value", getValue());
			node.setParameters(params);
			return node;
		}
	}

	public BoxUpdateOperationRowController(@NotNull OperationRowComposite parentView, @Nullable OperationAutomationRuleNode node) {
		settings = new Settings(parentView, node);
		List<ScriptingProperty> properties = boxProperties();
		String[] items = new String[properties.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = properties.get(i).description();
		}
		settings.getPropertyCombo().setItems(items);

		String saved = node != null ? (String) node.getParameters().get("property") : null;
		int selection = 0;
		// A missing or unknown saved name falls back to index 0, the package type.
		for (int i = 0; saved != null && i < properties.size(); i++) {
			if (properties.get(i).name().equals(saved)) {
				selection = i;
			}
		}
		settings.getPropertyCombo().select(selection);
		// Called directly to build the first value control, because the modify listener is not
		// added until below.
		doChangeProperty();
		String value = node != null ? (String) node.getParameters().get("value") : null;
		// The saved value is loaded after doChangeProperty, so it goes into the control for the
		// selected property.
		if (value != null) {
			settings.setValue(value);
		}

		settings.getPropertyCombo().addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				doChangeProperty();
				CreateAutomationRuleShellController.getInstance().saveRule();
			}
		});
	}

	private void doChangeProperty() {
		int index = settings.getPropertyCombo().getSelectionIndex();
		if (index == -1) {
			return;
		}
		ScriptingProperty newProperty = boxProperties().get(index);
		// Reselecting the same property keeps its control and the value typed into it.
		if (newProperty == property) {
			return;
		}
		property = newProperty;
		if (property == DynamicBoxProperty.PACKAGE_TYPE) {
			// Package type gets a plain combo of package type names; every other property gets the
			// controls addPropertyControls builds for it.
			settings.addCombo(packageTypes());
		} else {
			settings.addPropertyControls(property);
		}
	}

	@NotNull
	private static String[] packageTypes() {
		// The ship via that another row of the rule being edited sets, or null when none does.
		String shipVia = CreateAutomationRuleShellController.getInstance().getPropertyUpdateValue(SHIP_VIA.instance());
		if (shipVia != null) {
			return ShipHandler.getPrimaryShippingModuleFor(DBString.of(shipVia)).getPackageTypes();
		}
		// The LinkedHashSet drops package types repeated across modules and keeps first-seen
		// order: modules offering [A, B] and [B, C] give [A, B, C].
		Set<String> types = new LinkedHashSet<>();
		for (ShippingModule sm : CorePluginManager.getShippingModules()) {
			types.addAll(Arrays.asList(sm.getPackageTypes()));
		}
		return types.toArray(new String[types.size()]);
	}

	@NotNull
	public OperationRowSettings getSettings() {
		return settings;
	}
}
