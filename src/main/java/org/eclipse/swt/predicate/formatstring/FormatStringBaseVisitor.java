/*
 * Gives every FormatStringVisitor method a default that simply descends into the node's children,
 * so a subclass computing a value of type T overrides only the node kinds whose result it shapes.
 * Unlike a listener, the caller starts it with visit on a node, and each method returns its result
 * to its caller, so results flow up the tree through return values. Default traversal and the
 * combining of results come from AbstractParseTreeVisitor in the ANTLR runtime.
 */
package org.eclipse.swt.predicate.formatstring;

import org.antlr.v4.runtime.misc.NotNull;
import org.antlr.v4.runtime.tree.AbstractParseTreeVisitor;

/**
 * T is the result type of every visit. With the inherited defaults, defaultResult is null and
 * aggregateResult keeps the newest child's result. So a method that is not overridden returns
 * whatever its last child returned, or null when the node has no children.
 */
public class FormatStringBaseVisitor<T> extends AbstractParseTreeVisitor<T> implements FormatStringVisitor<T> {
	/**
	 * For example, a start node with two children whose visits return a and b yields b here. The a
	 * from the first child is dropped unless a subclass overrides aggregateResult.
	 */
	@Override public T visitStart(@NotNull FormatStringParser.StartContext ctx) { return visitChildren(ctx); }
	@Override public T visitCompoundPredicate(@NotNull FormatStringParser.CompoundPredicateContext ctx) { return visitChildren(ctx); }
	@Override public T visitAnyCompoundPredicate(@NotNull FormatStringParser.AnyCompoundPredicateContext ctx) { return visitChildren(ctx); }
	@Override public T visitAllCompoundPredicate(@NotNull FormatStringParser.AllCompoundPredicateContext ctx) { return visitChildren(ctx); }
	@Override public T visitNoneCompoundPredicate(@NotNull FormatStringParser.NoneCompoundPredicateContext ctx) { return visitChildren(ctx); }
	@Override public T visitNotInPredicate(@NotNull FormatStringParser.NotInPredicateContext ctx) { return visitChildren(ctx); }
	@Override public T visitComparisonPredicate(@NotNull FormatStringParser.ComparisonPredicateContext ctx) { return visitChildren(ctx); }
	/**
	 * If a true or false node holds only tokens, visitTerminal returns the default result for each
	 * of them, so this method returns null unless it is overridden.
	 */
	@Override public T visitTruePredicate(@NotNull FormatStringParser.TruePredicateContext ctx) { return visitChildren(ctx); }
	@Override public T visitFalsePredicate(@NotNull FormatStringParser.FalsePredicateContext ctx) { return visitChildren(ctx); }
	@Override public T visitOperation(@NotNull FormatStringParser.OperationContext ctx) { return visitChildren(ctx); }
	@Override public T visitEqOperation(@NotNull FormatStringParser.EqOperationContext ctx) { return visitChildren(ctx); }
	@Override public T visitNotEqOperation(@NotNull FormatStringParser.NotEqOperationContext ctx) { return visitChildren(ctx); }
	@Override public T visitAggregateOperation(@NotNull FormatStringParser.AggregateOperationContext ctx) { return visitChildren(ctx); }
	@Override public T visitInOperation(@NotNull FormatStringParser.InOperationContext ctx) { return visitChildren(ctx); }
	@Override public T visitLikeOperation(@NotNull FormatStringParser.LikeOperationContext ctx) { return visitChildren(ctx); }
	@Override public T visitContainsOperation(@NotNull FormatStringParser.ContainsOperationContext ctx) { return visitChildren(ctx); }
	@Override public T visitBeginswithOperation(@NotNull FormatStringParser.BeginswithOperationContext ctx) { return visitChildren(ctx); }
	@Override public T visitEndswithOperation(@NotNull FormatStringParser.EndswithOperationContext ctx) { return visitChildren(ctx); }
	@Override public T visitMatchesOperation(@NotNull FormatStringParser.MatchesOperationContext ctx) { return visitChildren(ctx); }
	@Override public T visitExprWeight(@NotNull FormatStringParser.ExprWeightContext ctx) { return visitChildren(ctx); }
	@Override public T visitExprLength(@NotNull FormatStringParser.ExprLengthContext ctx) { return visitChildren(ctx); }
	@Override public T visitExprNegativeExpr(@NotNull FormatStringParser.ExprNegativeExprContext ctx) { return visitChildren(ctx); }
	@Override public T visitExprMultiKeyPath(@NotNull FormatStringParser.ExprMultiKeyPathContext ctx) { return visitChildren(ctx); }
	@Override public T visitExprNumber(@NotNull FormatStringParser.ExprNumberContext ctx) { return visitChildren(ctx); }
	@Override public T visitExprDate(@NotNull FormatStringParser.ExprDateContext ctx) { return visitChildren(ctx); }
	/**
	 * An overriding method that still wants its operands evaluated must call visit on the child
	 * contexts itself, because replacing the body removes the default descent.
	 */
	@Override public T visitBinaryExpr(@NotNull FormatStringParser.BinaryExprContext ctx) { return visitChildren(ctx); }
	@Override public T visitExprString(@NotNull FormatStringParser.ExprStringContext ctx) { return visitChildren(ctx); }
	@Override public T visitExprMoney(@NotNull FormatStringParser.ExprMoneyContext ctx) { return visitChildren(ctx); }
	@Override public T visitExprIdentifier(@NotNull FormatStringParser.ExprIdentifierContext ctx) { return visitChildren(ctx); }
	@Override public T visitDateExpression(@NotNull FormatStringParser.DateExpressionContext ctx) { return visitChildren(ctx); }
	@Override public T visitMoneyExpression(@NotNull FormatStringParser.MoneyExpressionContext ctx) { return visitChildren(ctx); }
	@Override public T visitWeightExpression(@NotNull FormatStringParser.WeightExpressionContext ctx) { return visitChildren(ctx); }
	/**
	 * Each method stands alone, so overriding one node kind does not change how its siblings or
	 * children are visited.
	 */
	@Override public T visitLengthExpression(@NotNull FormatStringParser.LengthExpressionContext ctx) { return visitChildren(ctx); }
	@Override public T visitBinaryOperator(@NotNull FormatStringParser.BinaryOperatorContext ctx) { return visitChildren(ctx); }
	@Override public T visitNumber(@NotNull FormatStringParser.NumberContext ctx) { return visitChildren(ctx); }
	@Override public T visitStringOptions(@NotNull FormatStringParser.StringOptionsContext ctx) { return visitChildren(ctx); }
}
