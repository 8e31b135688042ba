/*
 * Drives one "update property" row of a change action. It fills the property combo with all
 * ScriptingProperty descriptions and restores a saved property and value from an existing node's
 * parameters. doChangeProperty rebuilds the value widget for the chosen property. Ship via gets a
 * combo of available ship systems, and changing it pushes matching ship-type and package-type
 * lists into every UPDATE or BOX_UPDATE row in the rule. Ship type gets a combo built from the
 * rule's current ship via or, when none is set, from every ship system. Other properties use the
 * settings' own controls, and each property change also calls saveRule.
 */
package com.selsavio.plugins.scripting.automation.ui;

import com.selsavio.cordage.orders.ShipType;
import com.selsavio.cordage.plugins.ShippingModule;
import com.selsavio.cordage.plugins.scripting.model.ActionOperation;
import com.selsavio.cordage.plugins.scripting.model.OperationAutomationRuleNode;
import com.selsavio.cordage.shipping.CoreShipHandler;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.orders.scripting.SHIP_TYPE;
import com.selsavio.orders.scripting.SHIP_VIA;
import com.selsavio.orders.scripting.ScriptingProperty;
import com.selsavio.orders.scripting.box.DynamicBoxProperty;
import com.selsavio.shipping.ShipHandler;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Combo;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UpdateOperationRowController {
    @NotNull
    protected final UpdateOperationRowSettings updateOperationRow;

    @NotNull
    private ScriptingProperty property;

    @Nullable
    private OperationAutomationRuleNode node;

    /**
     * Create a new update row controller.
     */
    public UpdateOperationRowController(@NotNull OperationRowComposite parentView,
            @Nullable OperationAutomationRuleNode node) {
        this.node = node;
        updateOperationRow = new UpdateOperationRowSettings(parentView);

        // Combo item i is properties.get(i). doChangeProperty and the settings' getNode depend on
        // this, because they map a selection index back into allProperties order.
        List<ScriptingProperty> properties = ScriptingProperty.allProperties();
        String propertyItems[] = new String[properties.size()];
        for(int i = 0; i < propertyItems.length; i++) {
            ScriptingProperty prop = properties.get(i);
            propertyItems[i] = prop.description();
        }

        updateOperationRow.getPropertyCombo().setItems(propertyItems);

        if(node != null) {
            Map<String, Object> parameters = node.getParameters();
            String property = (String)parameters.get("property");
            if(property != null) {
                // Matches on name(), the same key getNode stores. If no name matches, nothing is
                // selected, doChangeProperty returns at its -1 check, and no value widget is
                // built.
                for(int i = 0; i < properties.size(); i++) {
                    ScriptingProperty p = properties.get(i);
                    if(p.name().equals(property)) {
                        updateOperationRow.getPropertyCombo().select(i);
                    }
                }
            } else {
                updateOperationRow.getPropertyCombo().select(0);
            }

            // The value widget must exist before setValue, so the property is applied before the
            // saved value is restored.
            doChangeProperty();

            String value = (String)parameters.get("value");
            if(value != null) {
                updateOperationRow.setValue(value);
            }
        } else {
            updateOperationRow.getPropertyCombo().select(0);
            doChangeProperty();
        }

        // Add change listener for the property combo so we can
        // reload the value combos when it changes.
        this.updateOperationRow.getPropertyCombo().addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                // doChangeProperty runs before saveRule so the save sees the widget for the newly
                // selected property. This listener is attached only after the initial selection
                // and value are set above.
                doChangeProperty();
                CreateAutomationRuleShellController.getInstance().saveRule();
            }
        });
    }

    public void doChangeProperty() {
        List<ScriptingProperty> properties = ScriptingProperty.allProperties();
        int index = updateOperationRow.getPropertyCombo().getSelectionIndex();

        // -1 means no item is selected, so there is no property to build controls for.
        if(index == -1) {
            return;
        }

        ScriptingProperty newProperty = properties.get(index);

        // Reselecting the same property keeps the current widget and any value already entered. On
        // the first call property is still null, so the widget is always built.
        if(this.property != null && this.property.name().equals(newProperty.name())) {
            return;
        }

        this.property = newProperty;

        // Compared by identity against the property singletons.
        if(this.property == SHIP_VIA.instance()) {
            String[] shipVias = CoreShipHandler.getAvailableShipSystems();

            // The cast below assumes the widget set up by addCombo is a Combo.
            this.updateOperationRow.addCombo(shipVias);

            // If we select a ship via for this property then
            // we need to adjust the properties for all properties
            // that use ship_via as their source and update their
            // values.
            ((Combo)this.updateOperationRow.getValueWidget()).addModifyListener(new ModifyListener() {
                @Override
                public void modifyText(ModifyEvent e) {
                    String shipVia = (String)updateOperationRow.getValue();
                    // The shipping module is resolved once per ship-via change and reused for
                    // every row updated below.
                    ShippingModule res = ShipHandler.getPrimaryShippingModuleFor(DBString.of(shipVia));

                    AutomationRuleStepsComposite stepsComposite = updateOperationRow.
                            getParentOperationRow().getChangeActionEditor().getRuleStepsComposite();

                    // Walks every step in the rule. Only change-action steps hold property update
                    // rows.
                    for(ActionEditorComposite actionEditor : stepsComposite.getSteps()) {
                        if(!(actionEditor instanceof ChangeActionEditorComposite)) {
                            // Not a change action, so therefore we won't have any UPDATE
                            // operations for a property.
                            continue;
                        }

                        List<OperationRowComposite> operations = ((ChangeActionEditorComposite)actionEditor).getOperations();
                        for(OperationRowComposite operation : operations) {

                            // Only UPDATE and BOX_UPDATE rows have a property combo whose values
                            // depend on ship via.
                            if(operation.getOperation() != ActionOperation.UPDATE &&
                                    operation.getOperation() != ActionOperation.BOX_UPDATE) {
                                continue;
                            }

                            // The operation is a UPDATE or BOX_UPDATE so we know
                            // the operation settings must be a subclass of
                            // PropertyUpdateOperationRowSettings.
                            PropertyUpdateOperationRowSettings updateOperation = (PropertyUpdateOperationRowSettings)operation.getOperationSettings();
                            Combo propertyCombo = updateOperation.getPropertyCombo();
                            String[] propertyItems = propertyCombo.getItems();
                            // Rows are identified by the description text shown in their combo,
                            // not by property object.
                            String propertyName = propertyItems[propertyCombo.getSelectionIndex()];

                            if(SHIP_TYPE.instance().description().equals(propertyName)) {
                                ShipType[] shipTypes = res.getShipTypes(DBString.of(shipVia));
                                // The LinkedHashSet drops duplicate display strings and keeps
                                // first-seen order. For example, Ground, Air, Ground becomes
                                // Ground, Air.
                                LinkedHashSet<String> strings = new LinkedHashSet<>(Arrays.asList(ShipType.toDisplayStrings(shipTypes)));
                                String[] items = strings.toArray(new String[strings.size()]);
                                updateOperation.setPropertyValues(items);
                            } else if(DynamicBoxProperty.PACKAGE_TYPE.description().equals(propertyName)) {
                                // Package types come straight from the module, without removing
                                // duplicates.
                                updateOperation.setPropertyValues(res.getPackageTypes());
                            }
                        }
                    }
                }
            });
        } else if(this.property == SHIP_TYPE.instance()) {
            // Reads the ship via currently set elsewhere in the rule. Null means no row has set
            // one yet.
            String shipVia = CreateAutomationRuleShellController.getInstance().getPropertyUpdateValue(SHIP_VIA.instance());
            // This empty default is replaced in both branches below.
            String[] items = new String[0];

            if(shipVia != null) {
                ShippingModule res = ShipHandler.getPrimaryShippingModuleFor(DBString.of(shipVia));
                ShipType[] shipTypes = res.getShipTypes(DBString.of(shipVia));
                LinkedHashSet<String> strings = new LinkedHashSet<>(Arrays.asList(ShipType.toDisplayStrings(shipTypes)));
                items = strings.toArray(new String[strings.size()]);
            } else {
                // This is the case where the ship via for this
                // rule has not been set yet, so load all possible
                // values for the ship type combo box.
                String[] shipVias = CoreShipHandler.getAvailableShipSystems();

                LinkedHashSet<String> shipTypesList = new LinkedHashSet<>();

                // Builds the union across all systems in order. For example, if A gives X, Y and B
                // gives Y, Z, the result is X, Y, Z.
                for(String shipViaItem : shipVias) {
                    ShippingModule res = ShipHandler.getPrimaryShippingModuleFor(DBString.of(shipViaItem));
                    ShipType[] shipTypes = res.getShipTypes(DBString.of(shipViaItem));
                    LinkedHashSet<String> strings = new LinkedHashSet<>(Arrays.asList(ShipType.toDisplayStrings(shipTypes)));
                    shipTypesList.addAll(strings);
                }

                items = shipTypesList.toArray(new String[shipTypesList.size()]);
            }

            this.updateOperationRow.addCombo(items);
        } else {
            // Any other property gets its value controls from the settings class.
            this.updateOperationRow.addPropertyControls(this.property);
        }
    }

    @NotNull
    public OperationRowSettings getSettings() {
        // These settings build the rule node from the row's current widgets.
        return updateOperationRow;
    }
}
