/*
 * Binds one row of the rule editor (a RuleView) to a ShipTypeConverterRule and keeps the row's
 * dependent combo lists consistent. The constructor fills the carrier and packaging lists, then
 * attaches listeners. setRule copies a rule into the widgets. Changing the carrier rebuilds the
 * service list, which in turn rebuilds the package-type list. Leaving any field writes every
 * widget back into the rule and then asks the parent controller to save. Typing a pre-converted
 * ship type into the last row asks the parent to add a new row. setRule must run before save or
 * applyChanges, because both read the rule.
 */
package com.selsavio.plugins.modules.shiptype.ui;

import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.plugins.ShippingModule;
import com.selsavio.cordage.shipping.CoreShipHandler;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.model.ContainerBuffer;
import com.selsavio.plugins.modules.shiptype.ShipType;
import com.selsavio.plugins.modules.shiptype.ShipTypeConverterRule;
import com.selsavio.shipping.ShipHandler;
import com.selsavio.util.SUtility;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.Nullable;

public class RuleViewController {
    /**
     * Placeholder inserted at index 0 of the packaging, service and package-type lists. A carrier
     * or service equal to it is treated as "nothing chosen" when lists are rebuilt.
     */
    public static final String SELECT_STRING = "<Select>";

    private ConfigurationViewController parentController;

    private RuleView view;
    /**
     * Null until setRule is called. loadRule and save dereference it without a check.
     */
    private ShipTypeConverterRule rule;

    public RuleViewController(ConfigurationViewController parentController, RuleView view) {
        this.parentController = parentController;
        this.view = view;

        // Filling runs before the listeners are attached, so no handler sees changes made while
        // the lists are first populated.
        fillInitialData();
        wireEvents();
    }

    private void wireEvents() {
        // Both weight fields share one keystroke filter, so any change to the allowed characters
        // applies to min and max alike.
        view.minWeight.addListener(SWT.Verify, new Listener() {
            @Override
            public void handleEvent(Event e) {
                verifyWeightInput(e);
            }
        });

        view.maxWeight.addListener(SWT.Verify, new Listener() {
            @Override
            public void handleEvent(Event e) {
                verifyWeightInput(e);
            }
        });

        // Modify handlers form the cascade carrier, then service, then package type, so each list
        // is rebuilt from the choices above it.
        view.shipViaComboBox.addListener(SWT.Modify, new Listener() {
            @Override
            public void handleEvent(Event event) {
                shipViaChanged();
            }
        });

        view.shipTypeComboBox.addListener(SWT.Modify, new Listener() {
            @Override
            public void handleEvent(Event event) {
                updatePackageType();
            }
        });

        view.preconvertedShipType.addListener(SWT.Modify, new Listener() {
            @Override
            public void handleEvent(Event event) {
                preconvertedShipTypeChanged();
            }
        });

        view.packagingComboBox.addListener(SWT.Modify, new Listener() {
            @Override
            public void handleEvent(Event event) {
                packagingChanged();
            }
        });

        // Every field persists the whole row on focus loss, so an edit is saved once the user
        // moves to another control.
        view.minWeight.addListener(SWT.FocusOut, new Listener() {
            @Override
            public void handleEvent(Event event) {
                applyChanges();
            }
        });

        view.maxWeight.addListener(SWT.FocusOut, new Listener() {
            @Override
            public void handleEvent(Event event) {
                applyChanges();
            }
        });

        view.shipViaComboBox.addListener(SWT.FocusOut, new Listener() {
            @Override
            public void handleEvent(Event event) {
                applyChanges();
            }
        });

        view.shipTypeComboBox.addListener(SWT.FocusOut, new Listener() {
            @Override
            public void handleEvent(Event event) {
                applyChanges();
            }
        });

        view.preconvertedShipType.addListener(SWT.FocusOut, new Listener() {
            @Override
            public void handleEvent(Event event) {
                applyChanges();
            }
        });

        view.packagingComboBox.addListener(SWT.FocusOut, new Listener() {
            @Override
            public void handleEvent(Event event) {
                applyChanges();
            }
        });
    }

    private void fillInitialData() {
        loadShipVias();
        loadPackaging();
    }

    private void loadShipVias() {
        // The carrier list gets no placeholder entry, unlike the other three combos.
        view.shipViaComboBox.setItems(CoreShipHandler.getAvailableShipSystems());
    }

    private void loadPackaging() {
        List<String> containerNames = ContainerBuffer.getInstance().getAllNames();
        view.packagingComboBox.setItems(SUtility.toString(containerNames));
        // The placeholder goes in at index 0 and is selected, so a new row shows "<Select>". save
        // stores that text as the packaging if the user never changes it.
        view.packagingComboBox.add(SELECT_STRING, 0);
        view.packagingComboBox.select(0);
    }

    /**
     * Writes the widgets into the rule first, so the parent's save sees this row's current values.
     */
    public void applyChanges() {
        save();
        parentController.save();
    }

    private void preconvertedShipTypeChanged() {
        ifUserStartedToEditLastRuleAddMoreRoom();
    }

    /**
     * The size check runs before getLast, so getLast is never called on an empty list. A new row
     * is requested only when this controller is the last one and its pre-converted text is
     * non-empty.
     */
    private void ifUserStartedToEditLastRuleAddMoreRoom() {
        if (DBString.of(view.preconvertedShipType.getText()).isNotEmpty() &&
                parentController.ruleViewControllers.size() > 0 &&
                this.equals(parentController.ruleViewControllers.getLast())) {
            parentController.addNewRule();
        }
    }

    /**
     * updateShipType always puts the placeholder at index 0, so select(0) shows "<Select>"
     * whenever the service text ends up empty.
     */
    private void shipViaChanged() {
        updateShipType();
        if (DBString.of(view.shipTypeComboBox.getText()).isEmpty()) {
            view.shipTypeComboBox.select(0);
        }
    }

    /**
     * Rebuilds the service list for the current carrier while keeping the current service if it is
     * still offered. For example, a service of "Ground" under a carrier whose module does not list
     * it becomes "<Select>". A carrier with no primary shipping module gets the single entry
     * "<Unknown>". The method ends by refreshing package types, which depend on both carrier and
     * service.
     */
    protected void updateShipType() {
        String shipType = view.shipTypeComboBox.getText();
        String shipVia = view.shipViaComboBox.getText();
        if (shipVia != null && !shipVia.equals(SELECT_STRING)) {
            String[] shipTypes;
            ShippingModule shipper = ShipHandler.getPrimaryShippingModuleFor(
                    DBString.of(shipVia));
            if (shipper == null) {
                shipTypes = new String[] { "<Unknown>" };
            } else {
                shipTypes = CoreUtil.toString(shipper.getShipTypes(DBString.of(shipVia)));
            }
            view.shipTypeComboBox.setItems(shipTypes);
            if (!CoreUtil.stringMatch(shipType, shipTypes)) {
                shipType = SELECT_STRING ;
            }
        }
        // The placeholder is added after setItems, which would otherwise discard it.
        view.shipTypeComboBox.add(SELECT_STRING, 0);
        view.shipTypeComboBox.setText(shipType);
        updatePackageType();
    }

    /**
     * Rebuilds the package-type list for the current carrier. When a real service is chosen, it
     * asks the module for types valid for that carrier and service; otherwise it asks for the
     * module's general list. The current package type is kept if it is in the new list, or if it
     * is empty or the placeholder; any other value falls back to "<Select>".
     */
    protected void updatePackageType() {
        String packageType = view.packageTypeComboBox.getText();
        String shipVia = view.shipViaComboBox.getText();
        String shipType = view.shipTypeComboBox.getText();

        if (shipVia != null && !shipVia.equals(SELECT_STRING)) {
            String[] packageTypes;
            ShippingModule shipper = ShipHandler.getPrimaryShippingModuleFor(
                    DBString.of(shipVia));

            if (shipper == null) {
                packageTypes = new String[] { "<Unknown>" };
            } else if (shipType != null && !shipType.equals(SELECT_STRING)) {
                // A throwaway Order that carries only carrier and service, used solely as a query
                // to the module.
                Order tmpOrder = new Order();
                tmpOrder.setShipVia(DBString.of(shipVia));
                tmpOrder.setShipType(DBString.of(shipType));
                packageTypes = CoreUtil.toString(shipper.getPackageTypes(tmpOrder));
            } else {
                packageTypes = CoreUtil.toString(shipper.getPackageTypes());
            }
            if (!CoreUtil.stringMatch(packageType, packageTypes) &&
                    !CoreUtil.stringMatch(packageType, new String[] { "", SELECT_STRING })) {
                packageType = SELECT_STRING;
            }
            view.packageTypeComboBox.setItems(packageTypes);
        }

        view.packageTypeComboBox.add(SELECT_STRING, 0);
        view.packageTypeComboBox.setText(packageType);
    }

    private void packagingChanged() { }

    public void setRule(ShipTypeConverterRule rule) {
        this.rule = rule;
        loadRule();
    }

    /**
     * Order matters here. The carrier is set before the service and package type, because setting
     * the carrier rebuilds those lists, and setting their text first would be wiped. Setting the
     * pre-converted text fires its Modify handler, so loading a non-empty rule into the last row
     * also runs the add-row check.
     */
    public void loadRule() {
        view.preconvertedShipType.setText(rule.getPreconvertedShipType());
        view.setWeightField(view.minWeight, rule.getMinWeight());
        view.setWeightField(view.maxWeight, rule.getMaxWeight());
        setShipViaComboFromRule();
        setShipTypeComboFromRule();
        setPackageTypeComboFromRule();
        setPackagingComboFromRule();
    }

    private void setShipViaComboFromRule() {
        view.shipViaComboBox.setText(rule.getTargetShipType().getShipVia());
        updateShipType();
        updatePackageType();
    }

    private void setPackageTypeComboFromRule() {
        view.packageTypeComboBox.setText(rule.getTargetShipType().getPackageType());
    }

    private void setShipTypeComboFromRule() {
        view.shipTypeComboBox.setText(rule.getTargetShipType().getShipType());
    }

    private void setPackagingComboFromRule() {
        view.packagingComboBox.setText(rule.getTargetShipType().getPackaging());
    }

    /**
     * Builds a new ShipType from the four combo texts exactly as shown, including "<Select>" when
     * nothing was chosen. A blank weight field is stored as a null weight.
     */
    public void save() {
        rule.setPreconvertedShipType(view.preconvertedShipType.getText());
        rule.setTargetShipType(new ShipType(
                view.shipViaComboBox.getText(),
                view.shipTypeComboBox.getText(),
                view.packageTypeComboBox.getText(),
                view.packagingComboBox.getText()));

        rule.setMinWeight(getWeightFrom(view.minWeight));
        rule.setMaxWeight(getWeightFrom(view.maxWeight));
    }

    /**
     * Returns null for a missing or blank field. Otherwise a comma becomes a dot before parsing in
     * the preferred weight units, so "2,5" is read as "2.5".
     */
    @Nullable
    private DBWeight getWeightFrom(Text textField) {
        if (textField.getText() == null || textField.getText().trim().equals("")) {
            return null;
        } else {
            String stringValue = textField.getText().replace(",",".");
            return DBWeight.of(stringValue, Preferences.getInstance().getWeightUnits());
        }
    }

    /**
     * Accepts digits, '.', ',' and backspace. Events whose character is 0, such as text set by
     * code, pass unchecked.
     */
    public void verifyWeightInput(Event event) {
        event.doit = event.character == 0 || Character.isDigit(event.character)
                || event.character == SWT.BS || (event.character == '.')
                || (event.character == ',');
    }

    /**
     * The parent is captured before dispose, because the view cannot be queried afterwards. pack
     * then shrinks the parent to fit the remaining rows.
     */
    public void remove() {
        Composite parent = view.getParent();
        view.dispose();
        parent.pack();
    }

    public ShipTypeConverterRule getRule() {
        return rule;
    }
}
