/*
 * Converts between predicate trees and format strings in both directions. parse runs the text
 * through an ANTLR lexer and parser, lets a visitor tied to the editor build the tree, and then
 * flattens nestings that add nothing. toFormatString walks the tree recursively: compound nodes
 * join their children's strings with AND or OR and add parentheses, while comparison nodes write
 * left side, operator, options and a quoted or transformed right side. Both directions read row
 * templates through the predicates, so toFormatString needs row widgets attached.
 */
package org.eclipse.swt.predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.predicate.formatstring.FormatStringLexer;
import org.eclipse.swt.predicate.formatstring.FormatStringParser;
import org.eclipse.swt.predicate.formatstring.PredicateBuilderVisitor;
import org.eclipse.swt.widgets.PredicateEditor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// Converts between predicate trees and NSPredicate-style format strings
public class FormatStringConverter {
	
    public static CompoundPredicate parse(@NotNull String format, @Nullable PredicateEditor predicateEditor) {

        ANTLRInputStream input = new ANTLRInputStream(format);
        FormatStringLexer lexer = new FormatStringLexer(input);
        CommonTokenStream tokens = new CommonTokenStream(lexer);
        
        FormatStringParser parser = new FormatStringParser(tokens);
        // Starting from the compoundPredicate rule means the result root is always a
        // CompoundPredicate.
        FormatStringParser.CompoundPredicateContext tree = parser.compoundPredicate(); 
		
		PredicateBuilderVisitor visitor = new PredicateBuilderVisitor(predicateEditor);
		visitor.visit(tree);
		// The tree is read back from the visitor after visiting, keyed by the root context.
		CompoundPredicate predicate = visitor.getPredicate(tree);

		// Simplify - remove redundant nestings in the tree predicate after parsing
		removeRedundantNestings(predicate);
		
		return predicate;
	}
	
	/**
	 * Repeatedly finds the first mergeable compound child at this level and splices its children
	 * into this node, then recurses into the compound children that remain. Example: ANY[a, ANY[b,
	 * ANY[c]]] becomes ANY[a, b, ANY[c]] in the first pass, then the rescan merges again, giving
	 * ANY[a, b, c].
	 */
	public static void removeRedundantNestings(@NotNull CompoundPredicate predicate) {
		
		// iterate all children, merging the ones that can be simplified
		boolean merged = true;
		while (merged) {
			// Only one child is merged per pass, because splicing shifts indices.
			CompoundPredicate childToMerge = null;
			
			for (int i = 0 ; i < predicate.getChildren().size(); i++) {
				Predicate child = predicate.getChildren().get(i);
				if (child.isCompoundPredicate() && canMergeChild(predicate, child.getCompoundPredicate())) {
					childToMerge = (CompoundPredicate) child;
					break;
				}
			}
			
			if (childToMerge != null) {
				// After the splice, the loop rescans from index 0, because the grandchildren now
				// at this level may be mergeable too.
				childToMerge.replaceInParentWithChildren();
				// start over - we don't know if there are more children to merge in this level
				// (i.e. multiple may have become available after the merging of one child to its parent)
			}
			else {
				// A full scan with nothing to merge ends the loop.
				merged = false;
			}
		}
		
		// recurse into child levels
		for (Predicate child : predicate.getChildren()) {
			// Recursion runs only after this level is stable, so each child is final.
			if (child.isCompoundPredicate()) {
				removeRedundantNestings(child.getCompoundPredicate());
			}
		}
	}
	
	/**
	 * Lists the parent and child type pairs that the flattening treats as equivalent. ANY in ANY
	 * and ANY under NONE merge at any size, because both parents join their children with OR. A
	 * single-child ALL under NONE or ANY, and a single-child ANY under ALL, merge because one
	 * operand makes AND and OR the same. A null type never matches any pair.
	 */
	private static boolean canMergeChild(@NotNull CompoundPredicate parent, @NotNull CompoundPredicate child) {
		boolean parentAnyChildAny = parent.getCompoundPredicateType() == CompoundPredicate.CompoundPredicateType.ANY &&
				child.getCompoundPredicateType() == CompoundPredicate.CompoundPredicateType.ANY;

		boolean parentNoneChildAny = parent.getCompoundPredicateType() == CompoundPredicate.CompoundPredicateType.NONE &&
				child.getCompoundPredicateType() == CompoundPredicate.CompoundPredicateType.ANY;

		boolean parentNoneChildAllWithSingleChild = parent.getCompoundPredicateType() == CompoundPredicate.CompoundPredicateType.NONE &&
				child.getCompoundPredicateType() == CompoundPredicate.CompoundPredicateType.ALL && child.getChildren().size() == 1;

		boolean parentAllChildAnyWithSingleChild = parent.getCompoundPredicateType() == CompoundPredicate.CompoundPredicateType.ALL &&
				child.getCompoundPredicateType() == CompoundPredicate.CompoundPredicateType.ANY && child.getChildren().size() == 1;

		boolean parentAnyChildAllWithSingleChild = parent.getCompoundPredicateType() == CompoundPredicate.CompoundPredicateType.ANY &&
				child.getCompoundPredicateType() == CompoundPredicate.CompoundPredicateType.ALL && child.getChildren().size() == 1;

		return parentAnyChildAny ||
				parentNoneChildAny ||
				parentNoneChildAllWithSingleChild ||
				parentAllChildAnyWithSingleChild ||
				parentAnyChildAllWithSingleChild;
	}
	
	/**
     * Builds the NSPredicate-style format string for the given predicate tree.
     */
    @NotNull
    public static String toFormatString(Predicate predicate) {
        StringBuilder builder = new StringBuilder();
        if (predicate.isCompoundPredicate()) {
            CompoundPredicate compoundPredicate = (CompoundPredicate) predicate;
            List<String> childrenFormatStrings = new ArrayList<>(compoundPredicate.getChildren().size());

            for (Predicate child : compoundPredicate.getChildren()) {
                childrenFormatStrings.add(FormatStringConverter.toFormatString(child));
            }

            // Only ALL joins with AND. ANY, NONE and a null type all join with OR.
            String operatorBetweenChildren = compoundPredicate.getCompoundPredicateType() == CompoundPredicate.CompoundPredicateType.ALL ? " AND " : " OR ";
            String childrenJoined = StringUtils.join(childrenFormatStrings, operatorBetweenChildren);
            
            // Normalize single child complex predicates
            if (compoundPredicate.getCompoundPredicateType() == CompoundPredicate.CompoundPredicateType.NONE) {
            	// Do not simplify negation when there is only one child, always keep 'NOT ( ... OR FALSEPREDICATE )'
            	childrenJoined = StringUtils.join("NOT ((", childrenJoined, ") OR FALSEPREDICATE )");
           	}
            else if (compoundPredicate.getChildren().size() == 1) {
           		// A lone child is padded with a neutral operand, such as "(a op 1 OR
           		// FALSEPREDICATE )", so the output still carries this node's OR or AND. NONE was
           		// already wrapped above, whatever its size.
           		if (compoundPredicate.getCompoundPredicateType() == CompoundPredicate.CompoundPredicateType.ANY) {
           			childrenJoined = StringUtils.join("(", childrenJoined, " OR FALSEPREDICATE )");
           		}
           		else {
           			childrenJoined = StringUtils.join("(", childrenJoined, " AND TRUEPREDICATE )");
           		}
           	}
            	
            // Only the root skips the outer parentheses. Example: root ALL[a op 1, ANY[b op 2, c
            // op 3]] gives "a op 1 AND (b op 2 OR c op 3)".
            if (predicate.getParent() != null) {
            	// Note: Putting nested predicates within parens - not doing it for the top level
                childrenJoined = StringUtils.join("(", childrenJoined, ")");
            }

            builder.append(childrenJoined);
        } else {
        	ComparisonPredicate comparisonPredicate = (ComparisonPredicate) predicate;
        	
            StringBuilder predicateFormatBuilder = new StringBuilder();
            // A null left side is appended as the text "null".
            predicateFormatBuilder.append(comparisonPredicate.getLhs()).append(" ");
            // A null operator throws NullPointerException here.
            predicateFormatBuilder.append(comparisonPredicate.getOperator().formatStringLabel);
            predicateFormatBuilder.append(getPredicateOptions(comparisonPredicate));

            // Handle RHS - a template transformer takes precedence, otherwise strings and collections get quoted
			Object rhsConvertedToString = comparisonPredicate.getRhs();
            
            // A template transformer takes precedence over the type-based quoting below.
            if (comparisonPredicate.getTemplate().getRhsTransformer() != null) {
            	rhsConvertedToString = comparisonPredicate.getTemplate().getRhsTransformer().buildFrom(comparisonPredicate);
            }
	        else if (comparisonPredicate.getRhs() instanceof String) {
	        	// String values are surrounded with "'s
	        	rhsConvertedToString = StringUtils.join("\"", ((String) comparisonPredicate.getRhs()).replace("\\", "\\\\").replace("\"", "\\\""), "\"");
	        }
	        else if (comparisonPredicate.getRhs() instanceof Collection) {
	    		@SuppressWarnings("unchecked")
				Collection<String> values = (Collection<String>) comparisonPredicate.getRhs();
	            // Elements are joined with commas inside one pair of quotes, with no escaping. For
	            // example, [x, y] becomes "x,y".
	            rhsConvertedToString = StringUtils.join("\"", StringUtils.join(values, ","), "\"");
	        }
            
        	// Other right-side values are appended through their string form.
        	predicateFormatBuilder.append(" ").append(rhsConvertedToString);

            String predicateString = predicateFormatBuilder.toString();
            // Comparisons using the NOT IN operator are wrapped as "(NOT ...)".
            if (comparisonPredicate.getOperator() == PredicateEditor.PredicateOperatorType.NSNotInPredicateOperatorType) {
	            // Put parens around negated predicates
	            predicateString = StringUtils.join("(NOT ", predicateString, ")");
            }

            builder.append(predicateString);
        }

        return builder.toString();
    }

    /**
    * @param predicate The comparison predicate to build the option string for
    * @return String with predicate options e.g. [cd] or [d]
    */
    @NotNull
    private static String getPredicateOptions(ComparisonPredicate predicate) {
        // Options come from the row template, not from the predicate itself.
        EnumSet<PredicateEditor.ComparisonPredicateOption> options = predicate.getTemplate().getPredicateOptions();
        
        if (options == null || options.isEmpty()) {
            // No options means no brackets at all.
            return "";
        }
        
        StringBuilder builder = new StringBuilder("[");
        for (PredicateEditor.ComparisonPredicateOption option : options) {
            // EnumSet iterates in declaration order, so the letters always come out in the same
            // order, for example [cd].
            builder.append(option.value());
        }
        builder.append("]");

        return builder.toString();
    }
}
