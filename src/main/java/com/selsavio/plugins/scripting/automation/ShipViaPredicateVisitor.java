package com.selsavio.plugins.scripting.automation;

import com.selsavio.orders.scripting.SHIP_VIA;

import java.util.HashMap;
import java.util.List;

import org.eclipse.swt.predicate.ComparisonPredicate;
import org.eclipse.swt.predicate.CompoundPredicate;
import org.eclipse.swt.predicate.Predicate;
import org.eclipse.swt.predicateeditor.AbstractPredicateVisitor;
import org.eclipse.swt.widgets.PredicateEditor.CompoundPredicateType;
import org.eclipse.swt.widgets.PredicateEditor.PredicateOperatorType;
import org.jetbrains.annotations.NotNull;

/**
 * Uses a depth first search to go from the leaves of a predicate to the root.
 * 
 * Right now this is designed to find a {@link #getRootShipVia() ship via} property of the current predicate
 * The visitor doesn't affect the predicate in anyway. All the ship via information is stored in a {@link #getShipViaNodesMap() hashmap} which maps
 * a particular predicate to a shipvia string, if the predicate should get a ship via associated with it.
 * 
 */
public class ShipViaPredicateVisitor extends AbstractPredicateVisitor {
	
	/**
	 * Holds the ship via for each node that has one; ambiguous or non-equality nodes are left out
	 * or mapped to null.
	 */
	private HashMap<Predicate, String> shipViaNodesMap;
	private String lastSetShipVia;

	public ShipViaPredicateVisitor() {
		shipViaNodesMap = new HashMap<Predicate, String>();
	}

	@Override
	public void visit(Predicate predicate, Object data) {
		if (predicate.isCompoundPredicate()) {
			CompoundPredicate cp = predicate.getCompoundPredicate();
			CompoundPredicateType op = cp.compoundPredicateType();

			List<Predicate> subpredicates = cp.subpredicates();
			for (Predicate p : subpredicates) {
				visit(p);
			}

			// A predicate can have exactly one shipvia different from null
			if (op == CompoundPredicateType.NSAndPredicateType || (op == CompoundPredicateType.NSOrPredicateType && subpredicates.size() == 1)) {

				for (Predicate p : subpredicates) {
					String childNodeShipVia = shipViaNodesMap.get(p);
					// Found first non-null ship via from the children map then
					// we're done, associate that ship via with this predicate
					if (childNodeShipVia != null) {
						shipViaNodesMap.put(predicate, childNodeShipVia);
						lastSetShipVia = childNodeShipVia;
						return;
					}
				}
				// This predicate has a ship via == null
				lastSetShipVia = null;
			}
			else {
				// The content of this node is ambiguous, terminate
				// our search at this point and mark the predicate with null
				lastSetShipVia = null;
			}
		}
		else {
			// This can only be comparison predicate, no other predicate types
			// are supported
			ComparisonPredicate cp = predicate.getComparisonPredicate();
			String left = cp.leftExpressionString();
			String right = cp.rightExpressionString();
			PredicateOperatorType op = cp.predicateOperatorType();

			if (op == PredicateOperatorType.NSEqualToPredicateOperatorType) {
				// Only "ship via equals X" yields a value; other equality comparisons are stored
				// with null.
				String shipVia = SHIP_VIA.instance().name().equalsIgnoreCase(left) ? right : null;

				shipViaNodesMap.put(predicate, shipVia);

				lastSetShipVia = shipVia;
			}
			else {
				lastSetShipVia = null;
			}
		}
	}

	/**
	 * Value set by the last node visited, which is the root after visiting the whole predicate.
	 */
	public String getRootShipVia() {
		return lastSetShipVia;
	}

	@NotNull
	public HashMap<Predicate, String> getShipViaNodesMap() {
		return shipViaNodesMap;
	}

}
