/*
 * Turns an ANTLR parse tree of a predicate format string into Predicate objects by visiting it
 * bottom-up. Each handler visits its children first, then reads their results from the shared
 * values map, builds its own result and stores it under its own node. Leaf expressions store text,
 * numbers or unquoted strings; comparison nodes combine two of them with an operator, and compound
 * nodes collect the predicates of their children. When an editor is given, a right side that is
 * not a list is re-parsed by the row template found for the left side. getPredicate reads the
 * finished result for the root node after the tree has been visited.
 */
package org.eclipse.swt.predicate.formatstring;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.antlr.v4.runtime.misc.NotNull;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.ParseTreeProperty;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.eclipse.swt.predicate.ComparisonPredicate;
import org.eclipse.swt.predicate.CompoundPredicate;
import org.eclipse.swt.predicate.Predicate;
import org.eclipse.swt.predicateeditor.PredicateEditorRowTemplate;
import org.eclipse.swt.predicateeditor.RightHandSideValueTransformer;
import org.eclipse.swt.widgets.PredicateEditor;
import org.eclipse.swt.widgets.PredicateEditor.PredicateOperatorType;

public class PredicateBuilderVisitor extends FormatStringBaseVisitor<Void> {

    /**
     * Maps each visited node to its result, such as a Predicate, a String, a Long or a BigDecimal;
     * parent handlers read their children's entries from it.
     */
    public ParseTreeProperty values = new ParseTreeProperty();
    /**
     * May be null, and then no right side is transformed.
     */
    private final PredicateEditor predicateEditor;

    public PredicateBuilderVisitor(PredicateEditor predicateEditor) {
        this.predicateEditor = predicateEditor;
    }

    @Override
    public Void visitCompoundPredicate(@NotNull FormatStringParser.CompoundPredicateContext ctx) {
        // Children are visited first so that their predicates are already in values before they
        // are collected.
        visitChildren(ctx);

        CompoundPredicate predicate = new CompoundPredicate();
        List<Predicate> children = null;
        if (ctx.allCompoundPredicate() != null) {
            children = subPredicates(ctx.allCompoundPredicate().children);
            predicate.setCompoundPredicateType(CompoundPredicate.CompoundPredicateType.ALL);
        } else if (ctx.anyCompoundPredicate() != null) {
            children = subPredicates(ctx.anyCompoundPredicate().children);
            predicate.setCompoundPredicateType(CompoundPredicate.CompoundPredicateType.ANY);
        } else {
            // For NONE, the child predicates are taken from the ANY group inside the first
            // compound predicate of the none form.
            children = subPredicates(ctx.noneCompoundPredicate().anyCompoundPredicate().compoundPredicate(0).anyCompoundPredicate().children);
            predicate.setCompoundPredicateType(CompoundPredicate.CompoundPredicateType.NONE);
        }

        for (Predicate child: children) {
            predicate.addChild(child);
        }
        values.put(ctx, predicate);
        return null;
    }

    /**
     * Skips terminal tokens and any child with no entry in values; each remaining entry is cast to
     * Predicate, in parse order.
     */
    private List<Predicate> subPredicates(List<ParseTree> children) {
        List<Predicate> result = new ArrayList<>();
        for (ParseTree tree: children) {
            if (tree instanceof TerminalNode) continue;

            Object value = this.values.get(tree);
            if (value != null) {
                result.add((Predicate) value);
            }
        }
        return result;
    }

    @Override
    public Void visitNotInPredicate(@NotNull FormatStringParser.NotInPredicateContext ctx) {
        visitChildren(ctx);

        ComparisonPredicate predicate = new ComparisonPredicate();
        predicate.setLhs(this.values.get(ctx.expression(0)));
        // The second expression's text is split on commas into the list of values, for example
        // "a,b" becomes [a, b].
        predicate.setRhs(parseRhsForIn((String)this.values.get(ctx.expression(1))));
        predicate.setOperator(PredicateEditor.PredicateOperatorType.NSNotInPredicateOperatorType);

        transformRhsIfNeeded(predicate);

        values.put(ctx, predicate);
        return null;
    }

    /**
     * Looks up the row template by the left side's field path and lets its transformer parse the
     * String right side into the predicate, which may replace the right side and set extra
     * parameters.
     */
    private void transformRhsIfNeeded(ComparisonPredicate predicate) {
        if (this.predicateEditor == null) return; // PredicateEditor is needed for getting template by field path

        PredicateEditorRowTemplate template = this.predicateEditor.getTemplateByFieldPath(predicate.getLhs());
        RightHandSideValueTransformer transformer = template.getRhsTransformer();
        // An IN or NOT IN right side is already a list and is kept as it is.
        if (transformer != null && !(predicate.getRhs() instanceof List)){
            transformer.parseInto((String)predicate.getRhs(), predicate);
        }
    }

    /**
     * String.split drops trailing empty parts and does not trim, so "a, b," gives [a,  b]. An
     * empty string gives [""], which is mapped to an empty list. The list from Arrays.asList has a
     * fixed size.
     */
    private List<String> parseRhsForIn(@NotNull String rhs) {
        String[] split = rhs.split(",");
        if (split.length == 1 && split[0].isEmpty()) {
            return Collections.emptyList();
        }
        return Arrays.asList(split);
    }

    /**
     * Returns null if the node has no entry, and throws ClassCastException if its entry is not a
     * CompoundPredicate.
     */
    public CompoundPredicate getPredicate(ParseTree parseTree) {
        return (CompoundPredicate) this.values.get(parseTree);
    }

    @Override
    public Void visitExprMoney(FormatStringParser.ExprMoneyContext ctx) {
        // Keeps the raw source text, which a row transformer may parse later.
        values.put(ctx, ctx.getText());
        return null;
    }

    @Override
    public Void visitExprLength(@NotNull FormatStringParser.ExprLengthContext ctx) {
        values.put(ctx, ctx.getText());
        return null;
    }

    @Override
    public Void visitExprWeight(@NotNull FormatStringParser.ExprWeightContext ctx) {
        values.put(ctx, ctx.getText());
        return null;
    }

    @Override
    public Void visitExprDate(FormatStringParser.ExprDateContext ctx) {
        values.put(ctx, ctx.getText());
        return null;
    }

    @Override
    public Void visitLengthExpression(@NotNull FormatStringParser.LengthExpressionContext ctx) {
        values.put(ctx, ctx.getText());
        return null;
    }

    @Override
    public Void visitWeightExpression(@NotNull FormatStringParser.WeightExpressionContext ctx) {
        values.put(ctx, ctx.getText());
        return null;
    }

    @Override
    public Void visitExprString(FormatStringParser.ExprStringContext ctx) {
        // The token text still includes its opening and closing quote marks.
        String value = ctx.STRING().getText();

        // Eliminate ' and " marks from string, and the backslashes that escape quotes and
        // backslashes inside it.
        values.put(ctx, value.substring(1, value.length() - 1).replaceAll("(?s)\\\\(.)", "$1"));
        return null;
    }

    @Override
    public Void visitExprMultiKeyPath(FormatStringParser.ExprMultiKeyPathContext ctx) {
        values.put(ctx, ctx.getText());
        return null;
    }

    @Override
    public Void visitExprIdentifier(FormatStringParser.ExprIdentifierContext ctx) {
        // Only the identifier token's text is stored, not the full text of the context.
        values.put(ctx, ctx.Identifier().getText());
        return null;
    }

    @Override
    public Void visitExprNumber(FormatStringParser.ExprNumberContext ctx) {

        // Whole numbers become a Long, and Long.valueOf throws NumberFormatException if the number
        // is outside the long range. Decimals become a BigDecimal so that no digits are lost.
        if (ctx.number().INTEGER() != null) {
            values.put(ctx, Long.valueOf(ctx.number().INTEGER().getText()));
        } else
        {
            // Decimal
            values.put(ctx, new BigDecimal(ctx.number().DECIMAL().getText()));
        }
        return null;
    }

    @Override
    public Void visitComparisonPredicate(FormatStringParser.ComparisonPredicateContext ctx) {
        visitChildren(ctx);

        ComparisonPredicate predicate = new ComparisonPredicate();
        predicate.setLhs(this.values.get(ctx.expression(0)));
        predicate.setRhs(this.values.get(ctx.expression(1)));
        predicate.setOperator(getOperator(ctx));
        // An IN right side arrives as one comma-separated string and is turned into a list before
        // the transform step, which leaves lists alone.
        if (predicate.getOperator() == PredicateEditor.PredicateOperatorType.NSInPredicateOperatorType) {
            predicate.setRhs(parseRhsForIn((String)predicate.getRhs()));
        }

        transformRhsIfNeeded(predicate);

        values.put(ctx, predicate);
        return null;
    }

    /**
     * Checks the operator kinds in a fixed order and returns the first that matches; it returns
     * null if none matches.
     */
    private PredicateOperatorType getOperator(FormatStringParser.ComparisonPredicateContext ctx) {
        if (isInOperation(ctx)) {
            return PredicateOperatorType.NSInPredicateOperatorType;
        }
        if (isLikeOperation(ctx)) {
            return PredicateOperatorType.NSLikePredicateOperatorType;
        }
        if (isBeginsWithOperation(ctx)) {
            return PredicateOperatorType.NSBeginsWithPredicateOperatorType;
        }
        if (isEndsWithOperation(ctx)) {
            return PredicateOperatorType.NSEndsWithPredicateOperatorType;
        }
        if (ctx.operation().eqOperation() != null) {
            return PredicateOperatorType.NSEqualToPredicateOperatorType;
        }
        if (ctx.operation().notEqOperation() != null) {
            return PredicateOperatorType.NSNotEqualToPredicateOperatorType;
        }
        if (ctx.operation().LESS_THAN_OP() != null) {
            return PredicateOperatorType.NSLessThanPredicateOperatorType;
        }
        if (ctx.operation().LESS_THAN_OR_EQ_OP() != null) {
            return PredicateOperatorType.NSLessThanOrEqualToPredicateOperatorType;
        }
        if (ctx.operation().GREATER_THAN_OP() != null) {
            return PredicateOperatorType.NSGreaterThanPredicateOperatorType;
        }
        if (ctx.operation().GREATER_THAN_OR_EQ_OP() != null) {
            return PredicateOperatorType.NSGreaterThanOrEqualToPredicateOperatorType;
        }
        if (isContainsOperation(ctx)) {
            return PredicateOperatorType.NSContainsPredicateOperatorType;
        }
        if (isMatchesOperation(ctx)) {
            return PredicateOperatorType.NSMatchesPredicateOperatorType;
        }

        return null;
    }

    /**
     * aggregateOperation() is null for the plain symbol operators, so each of these checks tests
     * it for null first.
     */
    private boolean isInOperation(FormatStringParser.ComparisonPredicateContext ctx) {
        FormatStringParser.AggregateOperationContext aggregateOperationContext = ctx.operation().aggregateOperation();
        return (aggregateOperationContext != null && aggregateOperationContext.inOperation() != null);
    }

    private boolean isLikeOperation(FormatStringParser.ComparisonPredicateContext ctx) {
        FormatStringParser.AggregateOperationContext aggregateOperationContext = ctx.operation().aggregateOperation();
        return (aggregateOperationContext != null && aggregateOperationContext.likeOperation() != null);
    }

    private boolean isBeginsWithOperation(FormatStringParser.ComparisonPredicateContext ctx) {
        FormatStringParser.AggregateOperationContext aggregateOperationContext = ctx.operation().aggregateOperation();
        return (aggregateOperationContext != null && aggregateOperationContext.beginswithOperation() != null);
    }

    private boolean isEndsWithOperation(FormatStringParser.ComparisonPredicateContext ctx) {
        FormatStringParser.AggregateOperationContext aggregateOperationContext = ctx.operation().aggregateOperation();
        return (aggregateOperationContext != null && aggregateOperationContext.endswithOperation() != null);
    }

    private boolean isMatchesOperation(FormatStringParser.ComparisonPredicateContext ctx) {
        FormatStringParser.AggregateOperationContext aggregateOperationContext = ctx.operation().aggregateOperation();
        return (aggregateOperationContext != null && aggregateOperationContext.matchesOperation() != null);
    }

    private boolean isContainsOperation(FormatStringParser.ComparisonPredicateContext ctx) {
        FormatStringParser.AggregateOperationContext aggregateOperationContext = ctx.operation().aggregateOperation();
        return (aggregateOperationContext != null && aggregateOperationContext.containsOperation() != null);
    }
}
