/*
 * Turns a parsed automation predicate into an SQL filter, alongside the predicate object that the
 * inherited visitor builds in its values map. Each comparison callback looks up the left-hand
 * property by name and stores the SQL that property produces in sqlQueries, keyed by the parse
 * node. The AND, OR, NOT and parenthesis callbacks read the stored strings of their child nodes
 * and combine them, so child nodes must be handled before their parents. A comparison that cannot
 * be mapped returns false and stores nothing, and the combining callbacks skip children that have
 * no SQL. getSearchSet then reads the root's SQL and puts it, together with the built predicate,
 * into a copy of an order search set.
 */
package com.selsavio.plugins.scripting.automation;

import com.google.common.base.Predicate;
import com.selsavio.cordage.plugins.scripting.automation.AutomationPredicateBuilderVisitor;
import com.selsavio.cordage.plugins.scripting.automation.AutomationPredicateParser.AndPredicateContext;
import com.selsavio.cordage.plugins.scripting.automation.AutomationPredicateParser.ComparisonPredicateContext;
import com.selsavio.cordage.plugins.scripting.automation.AutomationPredicateParser.NotPredicateContext;
import com.selsavio.cordage.plugins.scripting.automation.AutomationPredicateParser.OrPredicateContext;
import com.selsavio.cordage.plugins.scripting.automation.AutomationPredicateParser.ParaPredicateContext;
import com.selsavio.cordage.plugins.scripting.automation.AutomationPredicateParser.PredicateContext;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.data.OrderBuffer;
import com.selsavio.orders.OrderFieldDescriptions;
import com.selsavio.orders.OrderSearchSet;
import com.selsavio.orders.scripting.SHIP_TYPE;
import com.selsavio.orders.scripting.SHIP_VIA;
import com.selsavio.orders.scripting.ScriptingProperty;
import com.selsavio.orders.scripting.TRACKING_NUMBERS;
import com.selsavio.util.SUtility;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.ParseTreeProperty;
import org.jetbrains.annotations.NotNull;

public class AutomationSqlBuilderVisitor extends AutomationPredicateBuilderVisitor {
	
	/**
	 * These are taken from the shipping-address field description's children at fixed positions 0
	 * to 3 and 5 to 7, and are used only by the free-text matches query.
	 */
	private static final ScriptingProperty SHIP_TO_COMPANY	 = ScriptingProperty.fromFieldDescription(OrderFieldDescriptions.shippingAddressFieldDescription.getChildren()[0]);
	private static final ScriptingProperty SHIP_TO_FIRSTNAME = ScriptingProperty.fromFieldDescription(OrderFieldDescriptions.shippingAddressFieldDescription.getChildren()[1]);
	private static final ScriptingProperty SHIP_TO_LASTNAME	 = ScriptingProperty.fromFieldDescription(OrderFieldDescriptions.shippingAddressFieldDescription.getChildren()[2]);
	private static final ScriptingProperty SHIP_TO_ADDRESS	 = ScriptingProperty.fromFieldDescription(OrderFieldDescriptions.shippingAddressFieldDescription.getChildren()[3]);
	private static final ScriptingProperty SHIP_TO_CITY		 = ScriptingProperty.fromFieldDescription(OrderFieldDescriptions.shippingAddressFieldDescription.getChildren()[5]);
	private static final ScriptingProperty SHIP_TO_STATE	 = ScriptingProperty.fromFieldDescription(OrderFieldDescriptions.shippingAddressFieldDescription.getChildren()[6]);
	private static final ScriptingProperty SHIP_TO_ZIP		 = ScriptingProperty.fromFieldDescription(OrderFieldDescriptions.shippingAddressFieldDescription.getChildren()[7]);
	
	/**
	 * This holds the SQL for each parse node; a node with no entry, or with an empty one, has no
	 * SQL and is skipped by every callback that reads its children.
	 */
	@NotNull
	private ParseTreeProperty<String> sqlQueries = new ParseTreeProperty<String>();
	
	@SuppressWarnings("unchecked")
	@Override
	public void visitAndPredicateCallback(AndPredicateContext ctx) {
		// For example, child SQL "a = 1" and "b = 2", plus a third child with no entry, gives "a =
		// 1 AND b = 2".
		sqlQueries.put(ctx, CoreUtil.join(subqueries(ctx.predicate()), " AND "));
	}
	
	@Override
	public void visitNotPredicateCallback(NotPredicateContext ctx) {
		// If the child produced no SQL, nothing is stored for this node.
		String query = sqlQueries.get(ctx.predicate());
		if (query != null && !query.isEmpty()) {
			// The leading space keeps NOT apart from whatever text comes before it once the string
			// is joined into a parent.
			sqlQueries.put(ctx, " NOT " + query);
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void visitOrPredicateCallback(OrPredicateContext ctx) {
		sqlQueries.put(ctx, CoreUtil.join(subqueries(ctx.predicate()), " OR "));
	}
	
	@Override
	public void visitParaPredicateCallback(ParaPredicateContext ctx) {
		// The parentheses keep the child's grouping when the string is joined into a parent's AND
		// or OR.
		String query = sqlQueries.get(ctx.predicate());
		if (query != null && !query.isEmpty()) {
			sqlQueries.put(ctx, "(" + query + ")");
		}
	}
	
	/**
	 * Ends-with, string, contains, begins-with and like comparisons all share one builder, which
	 * passes the operator's text to the property unchanged.
	 */
	@Override
	public boolean visitEndsWithOperationCallback(ComparisonPredicateContext ctx) {
		return createQueryForStringOperation(ctx);
	}
	
	@Override
	public boolean visitNumberOperationCallback(ComparisonPredicateContext ctx) {
		return  createQueryForNumberOperation(ctx);
	}
	
	@Override
	public boolean visitStringOperationCallback(ComparisonPredicateContext ctx) {
		return  createQueryForStringOperation(ctx);
	}
	
	@Override
	public boolean visitContainsOperationCallback(ComparisonPredicateContext ctx) {
		return createQueryForStringOperation(ctx);
	}
	
	@Override
	public boolean visitMatchesOperationCallback(ComparisonPredicateContext ctx) {
		return createQueryForMatchesOperation(ctx);
	}
	
	@Override
	public boolean visitBeginsWithOperationCallback(ComparisonPredicateContext ctx) {
		return createQueryForStringOperation(ctx);
	}
	
	@Override
	public boolean visitLikeOperationCallback(ComparisonPredicateContext ctx) {
		return createQueryForStringOperation(ctx);
	}
	
	@Override
	public boolean visitInOperationCallback(ComparisonPredicateContext ctx) {
		return createQueryForInOperation(ctx);
	}
	
	@Override
	public boolean visitDateOperationCallback(ComparisonPredicateContext ctx) {
		return createQueryForDateOperation(ctx);
	}
	
	@Override
	public boolean shouldReducePredicate() {
		return true;
	}
	
	@NotNull
	protected String convertNumericPredicateOperationToSql(ComparisonPredicateContext ctx) {
		// This maps the comparison's operator token to an SQL operator and returns an empty string
		// for any operator not listed here.
		String operation;
		if (ctx.operation().eqOperation() != null) {
			operation = "=";
		} else if (ctx.operation().notEqOperation() != null) {
			operation = "!=";
		} else if (ctx.operation().LESS_THAN_OP() != null) {
			operation = "<";
		} else if (ctx.operation().LESS_THAN_OR_EQ_OP() != null) {
			operation = "<=";
		} else if (ctx.operation().GREATER_THAN_OP() != null) {
			operation = ">";
		} else if (ctx.operation().GREATER_THAN_OR_EQ_OP() != null) {
			operation = ">=";
		} else {
			operation = "";
		}
		return operation;
	}
	
	/**
	 * The right-hand value is passed to the property as it was evaluated, with no conversion; an
	 * empty query from the property counts as a failure.
	 */
	protected boolean createQueryForDateOperation(ComparisonPredicateContext ctx) {
		String lhs = (String) values.get(ctx.expression(0));
		Object rhs = values.get(ctx.expression(1));
		ScriptingProperty property = ScriptingProperty.findByName(lhs);
		if (property == null) {
			return false;
		}
		String query = property.getQuery(convertNumericPredicateOperationToSql(ctx), rhs);
		if (query.isEmpty()) {
			return false;
		}
		sqlQueries.put(ctx, query);
		return true;
	}
	
	protected boolean createQueryForInOperation(ComparisonPredicateContext ctx) {
		String lhs = (String) values.get(ctx.expression(0));
		// The list is taken from the raw source text with every single and double quote removed,
		// so ('x', "y") becomes (x, y) before escaping.
		String rhs = ctx.expression(1).getText().replace("'", "");
		rhs = rhs.replace("\"", "");
		ScriptingProperty property = ScriptingProperty.findByName(lhs);
		if (property != null) {
			sqlQueries.put(ctx, property.getQuery(ctx.operation().getText(),  escapeSQLSpecialChars(rhs)));
			return true;
		}
		return false;
	}
	
	protected boolean createQueryForMatchesOperation(ComparisonPredicateContext ctx) {
		String lhs = (String) values.get(ctx.expression(0));
		// Only the ORDER left-hand side is accepted; any other name stores nothing and returns
		// false.
		if (!"ORDER".equalsIgnoreCase(lhs)) {
			return false; // only order is supported for this operator
		}
		String rhs = (String) values.get(ctx.expression(1));
		if (rhs != null) {
			// The flag is passed as true here, as the string builder does for aggregate
			// operations.
			rhs = escapeSQLSpecialChars(rhs, true);
		}
		ArrayList<String> subQueries = new ArrayList<>();
		// One CONTAINS condition is built for each searchable field: the order ID, ship via, ship
		// type, source, the ship-to name, company, address, city, state and ZIP, and the tracking
		// numbers.
		subQueries.add(ScriptingProperty.fromFieldDescription(OrderFieldDescriptions.primaryId).getQuery("CONTAINS", rhs));
		subQueries.add(SHIP_VIA.instance().getQuery("CONTAINS", rhs));
		subQueries.add(SHIP_TYPE.instance().getQuery("CONTAINS", rhs));
		subQueries.add(ScriptingProperty.fromFieldDescription(OrderFieldDescriptions.sourceField).getQuery("CONTAINS", rhs));
		subQueries.add(SHIP_TO_FIRSTNAME.getQuery("CONTAINS", rhs));
		subQueries.add(SHIP_TO_LASTNAME.getQuery("CONTAINS", rhs));
		subQueries.add(SHIP_TO_COMPANY.getQuery("CONTAINS", rhs));
		subQueries.add(SHIP_TO_ADDRESS.getQuery("CONTAINS", rhs));
		subQueries.add(SHIP_TO_CITY.getQuery("CONTAINS", rhs));
		subQueries.add(SHIP_TO_STATE.getQuery("CONTAINS", rhs));
		subQueries.add(SHIP_TO_ZIP.getQuery("CONTAINS", rhs));
		subQueries.add(TRACKING_NUMBERS.instance().getQuery("CONTAINS", rhs));
		
		// joinNonEmpty leaves out empty subqueries; the result is always wrapped in parentheses
		// and stored, so this path always returns true.
		sqlQueries.put(ctx, "(" + SUtility.joinNonEmpty(subQueries, " OR ") + ")");
		return true;
	}
	
	protected boolean createQueryForNumberOperation(ComparisonPredicateContext ctx) {
		String lhs = (String) values.get(ctx.expression(0));
		Object rhs = values.get(ctx.expression(1));
		ScriptingProperty property = ScriptingProperty.findByName(lhs);
		if (property == null) {
			return false;
		}
		// The right-hand value is passed through the inherited BigDecimal conversion before the
		// property builds its query.
		String query = property.getQuery(convertNumericPredicateOperationToSql(ctx), convertNumberToBigDecimal(rhs));
		if (query.isEmpty()) {
			return false;
		}
		sqlQueries.put(ctx, query);
		return true;
	}
	
	protected boolean createQueryForStringOperation(ComparisonPredicateContext ctx) {
		String lhs = (String) values.get(ctx.expression(0));
		String  rhs = (String) values.get(ctx.expression(1));
		ScriptingProperty property = ScriptingProperty.findByName(lhs);
		if (property != null) {
			// The escape flag is true only when the operation contains an aggregate operation.
			sqlQueries.put(ctx, property.getQuery(ctx.operation().getText(), escapeSQLSpecialChars(rhs, ctx.operation().aggregateOperation() != null)));
			return true;
		}
		return false;
	}

	@NotNull
	public OrderSearchSet getSearchSet(ParseTree tree) {
		// tree must be the same root node that was walked, because only that node holds the
		// combined SQL and the predicate.
		String query = sqlQueries.get(tree);
		OrderSearchSet searchSet;
		// When there is no SQL, the unarchived-orders set is used with no added filter.
		if (query == null || query.isEmpty()) { // backup plan in case something goes wrong
			searchSet = OrderBuffer.SEARCH_SET_ALL_ORDERS_UNARCHIVED.copy();
		} else {
			// A query that mentions archived orders switches to the set of all orders, so it is
			// not limited to unarchived ones; each branch copies the shared set rather than
			// changing it.
			if (query.contains("archived <> 0")) {
				searchSet = OrderBuffer.SEARCH_SET_ALL_ORDERS.copy();
			} else {
				searchSet = OrderBuffer.SEARCH_SET_ALL_ORDERS_UNARCHIVED.copy();
			}
			searchSet.addHorizontalAndSet(query);
		}
		// The built predicate is set in both branches, including the fallback.
		searchSet.setPredicate((Predicate) values.get(tree));
		return searchSet;
	}
	
	/**
	 * This keeps the children's order and drops any child whose SQL is missing or empty.
	 */
	protected ArrayList<String> subqueries(List<PredicateContext> predicateContexts) {
		ArrayList<String> subqueries = new ArrayList<>();
		for (PredicateContext context : predicateContexts) {
			String query = sqlQueries.get(context);
			if (query != null && !query.isEmpty()) {
				subqueries.add(query);
			}
		}
		return subqueries;
	}
	
}
