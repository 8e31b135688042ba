/*
 * Declares one typed visit method for each node kind of the format string parser, each returning a
 * value of type T computed for that node. A caller invokes visit on a parse tree node, which leads
 * to the matching method here. That method decides whether and how to visit the node's children,
 * so results pass back up the tree through return values. FormatStringBaseVisitor supplies
 * defaults that visit all children.
 */
package org.eclipse.swt.predicate.formatstring;

import org.antlr.v4.runtime.misc.NotNull;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * The implementation chooses T, for example Boolean to evaluate a predicate or String to render
 * it, and every method of one visitor returns that same T.
 */
public interface FormatStringVisitor<T> extends ParseTreeVisitor<T> {
	T visitStart(@NotNull FormatStringParser.StartContext ctx);
	T visitCompoundPredicate(@NotNull FormatStringParser.CompoundPredicateContext ctx);
	T visitAnyCompoundPredicate(@NotNull FormatStringParser.AnyCompoundPredicateContext ctx);
	T visitAllCompoundPredicate(@NotNull FormatStringParser.AllCompoundPredicateContext ctx);
	T visitNoneCompoundPredicate(@NotNull FormatStringParser.NoneCompoundPredicateContext ctx);
	T visitNotInPredicate(@NotNull FormatStringParser.NotInPredicateContext ctx);
	T visitComparisonPredicate(@NotNull FormatStringParser.ComparisonPredicateContext ctx);
	/**
	 * True and false predicates have their own visit methods, so a visitor can return a constant
	 * for them without looking at any child.
	 */
	T visitTruePredicate(@NotNull FormatStringParser.TruePredicateContext ctx);
	T visitFalsePredicate(@NotNull FormatStringParser.FalsePredicateContext ctx);
	T visitOperation(@NotNull FormatStringParser.OperationContext ctx);
	T visitEqOperation(@NotNull FormatStringParser.EqOperationContext ctx);
	T visitNotEqOperation(@NotNull FormatStringParser.NotEqOperationContext ctx);
	T visitAggregateOperation(@NotNull FormatStringParser.AggregateOperationContext ctx);
	T visitInOperation(@NotNull FormatStringParser.InOperationContext ctx);
	T visitLikeOperation(@NotNull FormatStringParser.LikeOperationContext ctx);
	T visitContainsOperation(@NotNull FormatStringParser.ContainsOperationContext ctx);
	T visitBeginswithOperation(@NotNull FormatStringParser.BeginswithOperationContext ctx);
	T visitEndswithOperation(@NotNull FormatStringParser.EndswithOperationContext ctx);
	T visitMatchesOperation(@NotNull FormatStringParser.MatchesOperationContext ctx);
	T visitExprWeight(@NotNull FormatStringParser.ExprWeightContext ctx);
	T visitExprLength(@NotNull FormatStringParser.ExprLengthContext ctx);
	T visitExprNegativeExpr(@NotNull FormatStringParser.ExprNegativeExprContext ctx);
	T visitExprMultiKeyPath(@NotNull FormatStringParser.ExprMultiKeyPathContext ctx);
	T visitExprNumber(@NotNull FormatStringParser.ExprNumberContext ctx);
	T visitExprDate(@NotNull FormatStringParser.ExprDateContext ctx);
	T visitBinaryExpr(@NotNull FormatStringParser.BinaryExprContext ctx);
	T visitExprString(@NotNull FormatStringParser.ExprStringContext ctx);
	T visitExprMoney(@NotNull FormatStringParser.ExprMoneyContext ctx);
	T visitExprIdentifier(@NotNull FormatStringParser.ExprIdentifierContext ctx);
	T visitDateExpression(@NotNull FormatStringParser.DateExpressionContext ctx);
	T visitMoneyExpression(@NotNull FormatStringParser.MoneyExpressionContext ctx);
	T visitWeightExpression(@NotNull FormatStringParser.WeightExpressionContext ctx);
	T visitLengthExpression(@NotNull FormatStringParser.LengthExpressionContext ctx);
	T visitBinaryOperator(@NotNull FormatStringParser.BinaryOperatorContext ctx);
	T visitNumber(@NotNull FormatStringParser.NumberContext ctx);
	T visitStringOptions(@NotNull FormatStringParser.StringOptionsContext ctx);
}
