/*
 * Order filter step that supplies the default predicate, the node type "filter-orders", the title
 * and the full scripting property list to FilterActionEditorController. On each predicate change
 * it re-syncs the ship-type rows before the base handling runs.
 */
package com.selsavio.plugins.scripting.automation.ui;

import com.selsavio.orders.scripting.ScriptingProperty;
import com.selsavio.plugins.scripting.automation.ShipTypePredicateVisitor;
import com.selsavio.plugins.scripting.automation.ShipViaPredicateVisitor;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OrderFilterEditorController extends FilterActionEditorController {

	public OrderFilterEditorController(@NotNull AutomationRuleStepsComposite ruleStepsComposite, @Nullable String predicate) {
		super(ruleStepsComposite, predicate);
	}

	@Override
	@NotNull
	protected String getDefaultPredicate() {
		return "shipped == 'false'";
	}

	@Override
	@NotNull
	protected String getNodeType() {
		return "filter-orders";
	}

	@Override
	@NotNull
	protected String getTitle() {
		return "Filter to only Orders which Match";
	}

	@Override
	@NotNull
	protected List<ScriptingProperty> getProperties() {
		return ScriptingProperty.allProperties();
	}

	@Override
	protected void handlePredicateChanged() {
		// The ship-type rows are updated first, and the inherited handling runs only afterwards.
		updateShipTypeRows();
		super.handlePredicateChanged();
	}
	
	private void updateShipTypeRows() {
		// Two passes over the predicate: the ship-via pass collects the ship-via nodes map and the
		// root ship-via, and the ship-type pass needs both of them, so it cannot run first.
		ShipViaPredicateVisitor shipViaVisitor = new ShipViaPredicateVisitor();
		predicateEditor.acceptPredicateVisitor(shipViaVisitor);
	
		ShipTypePredicateVisitor shipTypeVisitor = new ShipTypePredicateVisitor(shipViaVisitor.getShipViaNodesMap(), predicateEditor.allDynamicRowTemplateInstances());
		
		predicateEditor.acceptPredicateVisitor(shipTypeVisitor, shipViaVisitor.getRootShipVia());
	}
}
