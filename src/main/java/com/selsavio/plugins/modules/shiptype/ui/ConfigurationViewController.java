/*
 * Links a ConfigurationView to a RuleBasedShipTypeConverter and keeps one RuleViewController per
 * rule, in the same order as the rows. On construction it wires the plus, minus and deactivate
 * events, then builds rows for the converter's rules after letting the converter add empty ones.
 * Adding a rule appends it to both the converter and the view; removing drops the last row.
 * Deactivating the view saves all rules through the plugin.
 */
package com.selsavio.plugins.modules.shiptype.ui;

import com.selsavio.cordage.plugins.automation.AutomationException;
import com.selsavio.plugins.modules.shiptype.RuleBasedShipTypeConverter;
import com.selsavio.plugins.modules.shiptype.ShipTypeConverterRule;
import com.selsavio.plugins.modules.shiptype.ShipTypePlugin;
import com.selsavio.util.gui.SStandardDialog;

import java.util.LinkedList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;

public class ConfigurationViewController {
	
	private ShipTypePlugin shipTypePlugin;
	private ConfigurationView view;
	protected RuleBasedShipTypeConverter ruleBasedShipTypeConverter;
	/**
	 * The order matches the rows top to bottom, so the last entry is the bottom row that
	 * removeLastRule takes.
	 */
	protected final LinkedList<RuleViewController> ruleViewControllers;
	// dirty hack for initial loading of editor
	
	private boolean firstLoad;
	
	public ConfigurationViewController(ConfigurationView view, ShipTypePlugin shipTypePlugin, RuleBasedShipTypeConverter ruleBasedShipTypeConverter) {
		ruleViewControllers = new LinkedList<>();
		
		this.shipTypePlugin = shipTypePlugin;
		this.ruleBasedShipTypeConverter = ruleBasedShipTypeConverter;
		this.view = view;
		// While this is true, addRuleView gets false and no resize is done per row;
		// loadConverterRules resizes once at the end and then clears the flag.
		firstLoad = true;
		wireEvents();
		loadConverterRules();
	}
	
	private void wireEvents() {
		view.getAddButton().addListener(SWT.Selection, new Listener() {
				@Override
				public void handleEvent(Event event) {
					addButtonClicked();
				}
			});
		
		view.getRemoveButton().addListener(SWT.Selection, new Listener() {
				@Override
				public void handleEvent(Event event) {
					removeButtonClicked();
				}
			});

		view.addListener(SWT.Deactivate, new Listener() {
			@Override
			public void handleEvent(Event e) { viewDeactivated(); }
		});
	}

	private void loadConverterRules() {
		// The converter may add empty rules first, and rows are then built for the padded list.
		ruleBasedShipTypeConverter.addSomeEmptyRulesIfNeeded();
		for (ShipTypeConverterRule rule : ruleBasedShipTypeConverter.getRules()) {
			addRuleToView(rule);
		}
		view.rulesGridChanged();
		firstLoad = false;
	}

	public void addRule(ShipTypeConverterRule rule) {
		// The rule goes into the converter before the row is built, so the rule count checked in
		// addRuleToView already includes it.
		ruleBasedShipTypeConverter.addRule(rule);
		addRuleToView(rule);
	}
	
	private void addRuleToView(ShipTypeConverterRule rule) {
		RuleViewController ruleViewController = new RuleViewController(this, view.getRulesPane().addRuleView(!firstLoad));
		ruleViewController.setRule(rule);
		ruleViewControllers.add(ruleViewController);
		// The minus button is enabled only when more than one rule exists. For example, going from
		// 2 rules to 1 disables it.
		view.getRemoveButton().setEnabled(ruleBasedShipTypeConverter.getRules().size() > 1);
		if (!firstLoad)
			view.rulesGridChanged();
	}

	public void removeLastRule() {
		// Needs at least one row controller, because LinkedList.getLast throws
		// NoSuchElementException on an empty list.
		removeRule(ruleViewControllers.getLast());
	}
	
	private void removeRule(@NotNull RuleViewController ruleViewController) {
		ruleViewControllers.remove(ruleViewController);
		// The row's widgets are removed before its rule leaves the converter; the button state and
		// scroll size are then recomputed from the smaller rule list.
		ruleViewController.remove();
		ruleBasedShipTypeConverter.removeRule(ruleViewController.getRule());
		view.getRemoveButton().setEnabled(ruleBasedShipTypeConverter.getRules().size() > 1);
		view.rulesGridChanged();
	}

	public void addButtonClicked() {
		addNewRule();
	}
	
	public void addNewRule() {
		addRule(ShipTypeConverterRule.empty());
	}
	
	public void removeButtonClicked() {
		removeLastRule();
	}

	private void viewDeactivated() {
		save();
	}
	
	public void save() {
		// Each row controller writes its fields into its rule first, so the plugin persists the
		// current edits.
		for (RuleViewController ruleController : ruleViewControllers) {
			ruleController.save();
		}
		try {
			shipTypePlugin.save();
		} catch (AutomationException e) {
			// The failure is shown in an error dialog and not rethrown, so a failed save does not
			// interrupt the deactivate handler.
			SStandardDialog.displayErrorDialog(e.getMessage(), false);
		}
	}

	public ConfigurationView getView() {
		return view;
	}
}
