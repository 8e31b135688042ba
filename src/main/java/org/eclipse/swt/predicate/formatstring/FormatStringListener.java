/*
 * Declares the pair of callbacks a tree walk fires for each kind of node the format string parser
 * produces, one enter and one exit per kind. It extends ParseTreeListener, so an implementation
 * must also supply enterEveryRule, exitEveryRule, visitTerminal and visitErrorNode.
 * FormatStringBaseListener implements every method with an empty body and is the usual starting
 * point. A ParseTreeWalker from the ANTLR runtime drives the calls in depth-first order.
 */
package org.eclipse.swt.predicate.formatstring;

import org.antlr.v4.runtime.misc.NotNull;
import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * The methods return nothing, so an implementation passes results between calls through its own
 * state rather than through return values.
 */
public interface FormatStringListener extends ParseTreeListener {
	/**
	 * For a Start node over a single comparison predicate, the calls come in this order:
	 * enterStart, enterComparisonPredicate, the callbacks for everything inside the comparison,
	 * exitComparisonPredicate, then exitStart.
	 */
	void enterStart(@NotNull FormatStringParser.StartContext ctx);
	void exitStart(@NotNull FormatStringParser.StartContext ctx);
	/**
	 * Compound predicates contain other predicates, so the exit here follows the exits of all
	 * nested predicates. That is the point where their combined outcome can be formed.
	 */
	void enterCompoundPredicate(@NotNull FormatStringParser.CompoundPredicateContext ctx);
	void exitCompoundPredicate(@NotNull FormatStringParser.CompoundPredicateContext ctx);
	void enterAnyCompoundPredicate(@NotNull FormatStringParser.AnyCompoundPredicateContext ctx);
	void exitAnyCompoundPredicate(@NotNull FormatStringParser.AnyCompoundPredicateContext ctx);
	void enterAllCompoundPredicate(@NotNull FormatStringParser.AllCompoundPredicateContext ctx);
	void exitAllCompoundPredicate(@NotNull FormatStringParser.AllCompoundPredicateContext ctx);
	void enterNoneCompoundPredicate(@NotNull FormatStringParser.NoneCompoundPredicateContext ctx);
	void exitNoneCompoundPredicate(@NotNull FormatStringParser.NoneCompoundPredicateContext ctx);
	void enterNotInPredicate(@NotNull FormatStringParser.NotInPredicateContext ctx);
	void exitNotInPredicate(@NotNull FormatStringParser.NotInPredicateContext ctx);
	void enterComparisonPredicate(@NotNull FormatStringParser.ComparisonPredicateContext ctx);
	void exitComparisonPredicate(@NotNull FormatStringParser.ComparisonPredicateContext ctx);
	/**
	 * The general operation context and each specific operation, such as eq, in or like, get their
	 * own pair. A node fires only the pair that matches its own context type.
	 */
	void enterOperation(@NotNull FormatStringParser.OperationContext ctx);
	void exitOperation(@NotNull FormatStringParser.OperationContext ctx);
	void enterEqOperation(@NotNull FormatStringParser.EqOperationContext ctx);
	void exitEqOperation(@NotNull FormatStringParser.EqOperationContext ctx);
	void enterNotEqOperation(@NotNull FormatStringParser.NotEqOperationContext ctx);
	void exitNotEqOperation(@NotNull FormatStringParser.NotEqOperationContext ctx);
	void enterAggregateOperation(@NotNull FormatStringParser.AggregateOperationContext ctx);
	void exitAggregateOperation(@NotNull FormatStringParser.AggregateOperationContext ctx);
	void enterInOperation(@NotNull FormatStringParser.InOperationContext ctx);
	void exitInOperation(@NotNull FormatStringParser.InOperationContext ctx);
	void enterLikeOperation(@NotNull FormatStringParser.LikeOperationContext ctx);
	void exitLikeOperation(@NotNull FormatStringParser.LikeOperationContext ctx);
	void enterBeginswithOperation(@NotNull FormatStringParser.BeginswithOperationContext ctx);
	void exitBeginswithOperation(@NotNull FormatStringParser.BeginswithOperationContext ctx);
	void enterEndswithOperation(@NotNull FormatStringParser.EndswithOperationContext ctx);
	void exitEndswithOperation(@NotNull FormatStringParser.EndswithOperationContext ctx);
	/**
	 * These pairs cover the kinds an operand can take, including negation, key paths, numbers,
	 * dates, strings, money, identifiers and binary expressions.
	 */
	void enterExprNegativeExpr(@NotNull FormatStringParser.ExprNegativeExprContext ctx);
	void exitExprNegativeExpr(@NotNull FormatStringParser.ExprNegativeExprContext ctx);
	void enterExprMultiKeyPath(@NotNull FormatStringParser.ExprMultiKeyPathContext ctx);
	void exitExprMultiKeyPath(@NotNull FormatStringParser.ExprMultiKeyPathContext ctx);
	void enterExprNumber(@NotNull FormatStringParser.ExprNumberContext ctx);
	void exitExprNumber(@NotNull FormatStringParser.ExprNumberContext ctx);
	void enterExprDate(@NotNull FormatStringParser.ExprDateContext ctx);
	void exitExprDate(@NotNull FormatStringParser.ExprDateContext ctx);
	void enterBinaryExpr(@NotNull FormatStringParser.BinaryExprContext ctx);
	void exitBinaryExpr(@NotNull FormatStringParser.BinaryExprContext ctx);
	void enterExprString(@NotNull FormatStringParser.ExprStringContext ctx);
	void exitExprString(@NotNull FormatStringParser.ExprStringContext ctx);
	void enterExprMoney(@NotNull FormatStringParser.ExprMoneyContext ctx);
	void exitExprMoney(@NotNull FormatStringParser.ExprMoneyContext ctx);
	void enterExprIdentifier(@NotNull FormatStringParser.ExprIdentifierContext ctx);
	void exitExprIdentifier(@NotNull FormatStringParser.ExprIdentifierContext ctx);
	void enterMoneyExpression(@NotNull FormatStringParser.MoneyExpressionContext ctx);
	void exitMoneyExpression(@NotNull FormatStringParser.MoneyExpressionContext ctx);
	void enterWeightExpression(@NotNull FormatStringParser.WeightExpressionContext ctx);
	void exitWeightExpression(@NotNull FormatStringParser.WeightExpressionContext ctx);
	void enterLengthExpression(@NotNull FormatStringParser.LengthExpressionContext ctx);
	void exitLengthExpression(@NotNull FormatStringParser.LengthExpressionContext ctx);
	/**
	 * Binary operators and numbers get their own nodes, so an implementation can read the operator
	 * or numeric text when these fire rather than from the enclosing node.
	 */
	void enterBinaryOperator(@NotNull FormatStringParser.BinaryOperatorContext ctx);
	void exitBinaryOperator(@NotNull FormatStringParser.BinaryOperatorContext ctx);
	void enterNumber(@NotNull FormatStringParser.NumberContext ctx);
	void exitNumber(@NotNull FormatStringParser.NumberContext ctx);
	/**
	 * Every parameter is marked NotNull, and the walker passes the node being entered or left.
	 */
	void enterStringOptions(@NotNull FormatStringParser.StringOptionsContext ctx);
	void exitStringOptions(@NotNull FormatStringParser.StringOptionsContext ctx);
}
