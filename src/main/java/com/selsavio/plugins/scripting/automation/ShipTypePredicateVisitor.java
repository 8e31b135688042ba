/*
 * Walks a predicate tree from the top down and sets a ship-via criterion on every row template
 * whose predicate matches a visited node. A compound node uses its own entry in shipViaNodesMap,
 * which has the shape ShipViaPredicateVisitor builds, or else the value passed in from its parent.
 * It then passes that value down to its subpredicates, while a leaf node takes its parent's value
 * as it is.
 */
package com.selsavio.plugins.scripting.automation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.eclipse.swt.predicate.CompoundPredicate;
import org.eclipse.swt.predicate.Predicate;
import org.eclipse.swt.predicateeditor.DynamicRightValuesRowTemplate;
import org.eclipse.swt.predicateeditor.PredicateVisitor;

public class ShipTypePredicateVisitor implements PredicateVisitor {
	
	private final HashMap<Predicate, String> shipViaNodesMap;
	/**
	 * These are the row templates to update; each is matched against nodes by predicate equality.
	 */
	private HashSet<DynamicRightValuesRowTemplate> shipTypePredicateRowMap;
	
	public ShipTypePredicateVisitor(HashMap<Predicate, String> shipViaNodesMap, HashSet<DynamicRightValuesRowTemplate> shipTypePredicateRowMap) {
		this.shipViaNodesMap = shipViaNodesMap;
		this.shipTypePredicateRowMap = shipTypePredicateRowMap;
	}
	
	@Override
	public void visit(Predicate predicate, Object shipVia) {
		if (predicate.isCompoundPredicate()) {
			CompoundPredicate compoundPredicate = predicate.getCompoundPredicate();
			// With no entry of its own, a compound node inherits its parent's value, which may be
			// null at the root.
			String nodeShipVia = shipViaNodesMap.get(predicate);
			if (nodeShipVia == null) {
				nodeShipVia = (String) shipVia;
			}
			setRowShipVia(predicate, nodeShipVia);
			List<Predicate> subpredicates = compoundPredicate.subpredicates();
			for (Predicate p : subpredicates) {
				visit(p, nodeShipVia);
			}
		} else {
			// it has to be a comparison predicate for a row
			setRowShipVia(predicate, (String) shipVia);
		}
	}
	
	private void setRowShipVia(Predicate predicate, String shipVia) {
		for (DynamicRightValuesRowTemplate t : shipTypePredicateRowMap) {
			// Only the first template whose predicate equals this node is updated.
			if (predicate.equals(t.getPredicate())) {
				t.setCriterion(shipVia);
				break;
			}
		}
	}
	
}
