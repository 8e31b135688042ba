/*
 * Supplies a do-nothing implementation of every callback in FormatStringListener, so a tree walk
 * can run a subclass that overrides only the node kinds it cares about. A ParseTreeWalker from the
 * ANTLR runtime drives it. On each rule node it calls enterEveryRule, then the node-specific enter
 * method, then walks the children, then calls the node-specific exit method and finally
 * exitEveryRule. Leaf tokens go to visitTerminal and error nodes to visitErrorNode. The class
 * keeps no fields, so an instance carries no state between walks unless a subclass adds some.
 */
package org.eclipse.swt.predicate.formatstring;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.misc.NotNull;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * Callbacks return void and share nothing, so a subclass that builds a result must keep it in its
 * own fields. One way is a stack: each exit method pushes a value and the parent's exit method
 * pops it, which works because children exit before their parent.
 */
public class FormatStringBaseListener implements FormatStringListener {
	/**
	 * In a walk from the root, Start is entered first and exited last, so when exitStart runs
	 * every node below it has already been seen.
	 */
	@Override public void enterStart(@NotNull FormatStringParser.StartContext ctx) { }
	@Override public void exitStart(@NotNull FormatStringParser.StartContext ctx) { }
	/**
	 * The any, all and none compound callbacks sit beside the plain compound pair. Which pair
	 * fires depends only on the context type the parser built for that node, not on anything in
	 * this class.
	 */
	@Override public void enterCompoundPredicate(@NotNull FormatStringParser.CompoundPredicateContext ctx) { }
	@Override public void exitCompoundPredicate(@NotNull FormatStringParser.CompoundPredicateContext ctx) { }
	@Override public void enterAnyCompoundPredicate(@NotNull FormatStringParser.AnyCompoundPredicateContext ctx) { }
	@Override public void exitAnyCompoundPredicate(@NotNull FormatStringParser.AnyCompoundPredicateContext ctx) { }
	@Override public void enterAllCompoundPredicate(@NotNull FormatStringParser.AllCompoundPredicateContext ctx) { }
	@Override public void exitAllCompoundPredicate(@NotNull FormatStringParser.AllCompoundPredicateContext ctx) { }
	@Override public void enterNoneCompoundPredicate(@NotNull FormatStringParser.NoneCompoundPredicateContext ctx) { }
	@Override public void exitNoneCompoundPredicate(@NotNull FormatStringParser.NoneCompoundPredicateContext ctx) { }
	/**
	 * Enter runs before the node's operands are walked and exit runs after them, so code that
	 * needs the operand values belongs in the exit method.
	 */
	@Override public void enterNotInPredicate(@NotNull FormatStringParser.NotInPredicateContext ctx) { }
	@Override public void exitNotInPredicate(@NotNull FormatStringParser.NotInPredicateContext ctx) { }
	@Override public void enterComparisonPredicate(@NotNull FormatStringParser.ComparisonPredicateContext ctx) { }
	@Override public void exitComparisonPredicate(@NotNull FormatStringParser.ComparisonPredicateContext ctx) { }
	@Override public void enterOperation(@NotNull FormatStringParser.OperationContext ctx) { }
	@Override public void exitOperation(@NotNull FormatStringParser.OperationContext ctx) { }
	@Override public void enterEqOperation(@NotNull FormatStringParser.EqOperationContext ctx) { }
	@Override public void exitEqOperation(@NotNull FormatStringParser.EqOperationContext ctx) { }
	@Override public void enterNotEqOperation(@NotNull FormatStringParser.NotEqOperationContext ctx) { }
	@Override public void exitNotEqOperation(@NotNull FormatStringParser.NotEqOperationContext ctx) { }
	@Override public void enterAggregateOperation(@NotNull FormatStringParser.AggregateOperationContext ctx) { }
	@Override public void exitAggregateOperation(@NotNull FormatStringParser.AggregateOperationContext ctx) { }
	@Override public void enterInOperation(@NotNull FormatStringParser.InOperationContext ctx) { }
	@Override public void exitInOperation(@NotNull FormatStringParser.InOperationContext ctx) { }
	@Override public void enterLikeOperation(@NotNull FormatStringParser.LikeOperationContext ctx) { }
	@Override public void exitLikeOperation(@NotNull FormatStringParser.LikeOperationContext ctx) { }
	@Override public void enterBeginswithOperation(@NotNull FormatStringParser.BeginswithOperationContext ctx) { }
	@Override public void exitBeginswithOperation(@NotNull FormatStringParser.BeginswithOperationContext ctx) { }
	@Override public void enterEndswithOperation(@NotNull FormatStringParser.EndswithOperationContext ctx) { }
	@Override public void exitEndswithOperation(@NotNull FormatStringParser.EndswithOperationContext ctx) { }
	/**
	 * Each expression callback receives the context of one alternative, so a node of one kind
	 * triggers only its own pair, never the pair of a sibling alternative.
	 */
	@Override public void enterExprNegativeExpr(@NotNull FormatStringParser.ExprNegativeExprContext ctx) { }
	@Override public void exitExprNegativeExpr(@NotNull FormatStringParser.ExprNegativeExprContext ctx) { }
	@Override public void enterExprMultiKeyPath(@NotNull FormatStringParser.ExprMultiKeyPathContext ctx) { }
	@Override public void exitExprMultiKeyPath(@NotNull FormatStringParser.ExprMultiKeyPathContext ctx) { }
	@Override public void enterExprNumber(@NotNull FormatStringParser.ExprNumberContext ctx) { }
	@Override public void exitExprNumber(@NotNull FormatStringParser.ExprNumberContext ctx) { }
	@Override public void enterExprDate(@NotNull FormatStringParser.ExprDateContext ctx) { }
	@Override public void exitExprDate(@NotNull FormatStringParser.ExprDateContext ctx) { }
	@Override public void enterBinaryExpr(@NotNull FormatStringParser.BinaryExprContext ctx) { }
	@Override public void exitBinaryExpr(@NotNull FormatStringParser.BinaryExprContext ctx) { }
	@Override public void enterExprString(@NotNull FormatStringParser.ExprStringContext ctx) { }
	@Override public void exitExprString(@NotNull FormatStringParser.ExprStringContext ctx) { }
	@Override public void enterExprMoney(@NotNull FormatStringParser.ExprMoneyContext ctx) { }
	@Override public void exitExprMoney(@NotNull FormatStringParser.ExprMoneyContext ctx) { }
	@Override public void enterExprIdentifier(@NotNull FormatStringParser.ExprIdentifierContext ctx) { }
	@Override public void exitExprIdentifier(@NotNull FormatStringParser.ExprIdentifierContext ctx) { }
	/**
	 * Because the base bodies do no work, a subclass that overrides one of these without calling
	 * super loses nothing.
	 */
	@Override public void enterMoneyExpression(@NotNull FormatStringParser.MoneyExpressionContext ctx) { }
	@Override public void exitMoneyExpression(@NotNull FormatStringParser.MoneyExpressionContext ctx) { }
	@Override public void enterWeightExpression(@NotNull FormatStringParser.WeightExpressionContext ctx) { }
	@Override public void exitWeightExpression(@NotNull FormatStringParser.WeightExpressionContext ctx) { }
	@Override public void enterLengthExpression(@NotNull FormatStringParser.LengthExpressionContext ctx) { }
	@Override public void exitLengthExpression(@NotNull FormatStringParser.LengthExpressionContext ctx) { }
	@Override public void enterBinaryOperator(@NotNull FormatStringParser.BinaryOperatorContext ctx) { }
	@Override public void exitBinaryOperator(@NotNull FormatStringParser.BinaryOperatorContext ctx) { }
	@Override public void enterNumber(@NotNull FormatStringParser.NumberContext ctx) { }
	@Override public void exitNumber(@NotNull FormatStringParser.NumberContext ctx) { }
	@Override public void enterStringOptions(@NotNull FormatStringParser.StringOptionsContext ctx) { }
	@Override public void exitStringOptions(@NotNull FormatStringParser.StringOptionsContext ctx) { }

	/**
	 * These come from ParseTreeListener and fire for every rule node of any kind, which makes them
	 * the place for logging or counting across the whole tree.
	 */
	@Override public void enterEveryRule(@NotNull ParserRuleContext ctx) { }
	@Override public void exitEveryRule(@NotNull ParserRuleContext ctx) { }
	/**
	 * Receives tokens such as literals and operators. Since this body is empty, the walk passes
	 * over them without any effect.
	 */
	@Override public void visitTerminal(@NotNull TerminalNode node) { }
	/**
	 * Error nodes appear where the parser recovered from bad input. Overriding this is how a
	 * subclass notices such input during the walk, because the empty default ignores it.
	 */
	@Override public void visitErrorNode(@NotNull ErrorNode node) { }
}
