/*
 * Builds and drives the settings row that sets one item property. The combo lists
 * ScriptingItemProperty.allProperties() by description, so a combo index is also an index into
 * that list; ItemUpdateOperationRowSettings.getNode relies on the same order. The constructor
 * either restores the stored property and value from a node or selects the first property.
 * doChangeProperty rebuilds the value controls only when the chosen property really changes, and
 * later user changes to the combo rebuild those controls and save the rule.
 */
package com.selsavio.plugins.scripting.automation.ui;

import com.selsavio.cordage.plugins.scripting.model.OperationAutomationRuleNode;
import com.selsavio.orders.scripting.ScriptingProperty;
import com.selsavio.orders.scripting.item.ScriptingItemProperty;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ItemUpdateOperationRowController {

	@NotNull
	private static final Logger log = Logger.getLogger(ItemUpdateOperationRowController.class);

	@NotNull
	protected final ItemUpdateOperationRowSettings updateOperationRow;

	@NotNull
	private ScriptingProperty property;

	public ItemUpdateOperationRowController(@NotNull OperationRowComposite parentView, @Nullable OperationAutomationRuleNode node) {
		updateOperationRow = new ItemUpdateOperationRowSettings(parentView, node);
		List<ScriptingProperty> properties = ScriptingItemProperty.allProperties();
		String[] propertyItems = new String[properties.size()];
		for (int i = 0; i < propertyItems.length; i++) {
			propertyItems[i] = properties.get(i).description();
		}
		updateOperationRow.getPropertyCombo().setItems(propertyItems);

		// The stored property name is mapped back to its index: a name matching the third property
		// selects index 2. A name that matches nothing leaves the selection as it was, and
		// doChangeProperty does nothing if that index is -1.
		if (node != null) {
			Map<String, Object> parameters = node.getParameters();
			String property = (String) parameters.get("property");

			if (property != null) {
				for (int i = 0; i < properties.size(); i++) {
					ScriptingProperty p = properties.get(i);
					if (p.name().equals(property)) {
						updateOperationRow.getPropertyCombo().select(i);
						break;
					}
				}
			} else {
				updateOperationRow.getPropertyCombo().select(0);
			}

			// doChangeProperty creates the value controls, so the stored value can only be set
			// after this call.
			doChangeProperty();

			String value = (String) parameters.get("value");
			if (value != null) {
				updateOperationRow.setValue(value);
			}
		} else {
			updateOperationRow.getPropertyCombo().select(0);
			doChangeProperty();
		}

		// The listener is attached last, so selections made while restoring never save the rule.
		updateOperationRow.getPropertyCombo().addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				doChangeProperty();
				CreateAutomationRuleShellController.getInstance().saveRule();
			}
		});
	}

	public void doChangeProperty() {
		List<ScriptingProperty> properties = ScriptingItemProperty.allProperties();
		int index = updateOperationRow.getPropertyCombo().getSelectionIndex();
		if (index == -1) {
			return;
		}

		ScriptingProperty newProperty = properties.get(index);
		// Choosing the property already shown returns early, which keeps the current value
		// controls and their contents. On the first call property is still null, so the controls
		// are always built then.
		if (property != null && property.name().equals(newProperty.name())) {
			return;
		}

		property = newProperty;
		updateOperationRow.addPropertyControls(property);
	}

	@NotNull
	public OperationRowSettings getSettings()  {
		return updateOperationRow;
	}

}
