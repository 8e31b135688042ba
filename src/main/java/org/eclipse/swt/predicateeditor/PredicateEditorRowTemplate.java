/*
 * Holds the settings for one predicate editor row: key paths on the left, candidate right-hand
 * values, attribute type, operators, options, modifier, compound types, and optional callbacks for
 * dynamic values and right-hand transformation. Builders fill it through setters, and the editor
 * reads it back through getters. getDefaultRhs picks the initial right-hand value by checking, in
 * order, fixed right expressions, date types, a tokens callback and numeric types.
 * setHasCustomAlternative copies the current right expressions, so setRightExpressions has to run
 * before it.
 */
package org.eclipse.swt.predicateeditor;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.eclipse.swt.widgets.PredicateEditor;
import org.jetbrains.annotations.NotNull;

public class PredicateEditorRowTemplate {
	
	/**
	 * Label that setHasCustomAlternative appends as the final right expression.
	 */
	public static final String CUSTOM_VALUE_LABEL = "Other...";
	
	@NotNull
	private Map<String, List<String>> additionalParameters = new HashMap<>();

	/**
	 * Only tested for emptiness: isCompound is true when this set is non-null and holds at least
	 * one element.
	 */
	private EnumSet<PredicateEditor.CompoundPredicateType> compoundTypes;
	private boolean hasCustomAlternative;
	/**
	 * Filled by ReadOnlyAlternativeRowTemplateBuilder; this class only stores and returns it.
	 */
	private List<String> alternativeToRightExpressions;

	public void setCompoundTypes(EnumSet<PredicateEditor.CompoundPredicateType> compoundTypes) {
        this.compoundTypes = compoundTypes;
    }

	private List<String> leftExpressions;							//Must be key Paths
	private List<String> rightExpressions;							//can be values or other key paths
	
    private PredicateEditor.AttributeType attributeType;
    
    private PredicateEditor.ComparisonPredicateModifier predicateModifier;
    private EnumSet<PredicateEditor.PredicateOperatorType> predicateOperators;
    private EnumSet<PredicateEditor.ComparisonPredicateOption> predicateOptions;
    private boolean hasDateWithTimeRightExpression;
    private Map<String, String> keyPathToTitleMap;
    
    /**
     * A non-null callback makes isDynamic true, and getDefaultRhs then returns an empty list
     * unless an earlier check in that method has already matched.
     */
    private RightValuesCallback tokensCallback;
    private RightHandSideValueTransformer rhsTransformer;

    public PredicateEditorRowTemplate() {}

    public void setLeftExpressions(List<String> leftExpressions) {
		this.leftExpressions = leftExpressions;
	}

	public List<String> getLeftExpressions() {
        return leftExpressions;
    }

    public void setRightExpressions(List<String> rightExpressions) {
        this.rightExpressions = rightExpressions;
    }

    public List<String> getRightExpressions() {
        return rightExpressions;
    }

    public void setAttributeType(PredicateEditor.AttributeType attributeType) {
        this.attributeType = attributeType;
    }

    public PredicateEditor.AttributeType getAttributeType() {
        return attributeType;
    }

    public void setPredicateModifier(PredicateEditor.ComparisonPredicateModifier predicateModifier) {
        this.predicateModifier = predicateModifier;
    }

    public PredicateEditor.ComparisonPredicateModifier getPredicateModifier() {
        return predicateModifier;
    }

    public void setPredicateOperators(EnumSet<PredicateEditor.PredicateOperatorType> predicateOperators) {
        this.predicateOperators = predicateOperators;
    }
    
    public EnumSet<PredicateEditor.PredicateOperatorType> getPredicateOperators() {
        return predicateOperators;
    }

    public void setPredicateOptions(EnumSet<PredicateEditor.ComparisonPredicateOption> predicateOptions) {
        this.predicateOptions = predicateOptions;
    }

    public EnumSet<PredicateEditor.ComparisonPredicateOption> getPredicateOptions() {
        return predicateOptions;
    }
    
	public void setHasDateWithTimeRightExpression(boolean hasDateWithTimeRightExpression) {
        this.hasDateWithTimeRightExpression = hasDateWithTimeRightExpression;
    }

	public boolean isHasDateWithTimeRightExpression() {
        return hasDateWithTimeRightExpression;
    }

	public void setKeyPathToTitleMap(Map<String, String> keyPathToTitleMap) {
		this.keyPathToTitleMap = keyPathToTitleMap;	
	}

	public Map<String, String> getKeyPathToTitleMap() {
		return keyPathToTitleMap;
	}

	public void setTokensCallback(RightValuesCallback tokensCallback) {
		this.tokensCallback = tokensCallback;
	}

	public RightValuesCallback getTokensCallback() { return tokensCallback; }

	@NotNull
	public Map<String, List<String>> getAdditionalParameters() {
		return additionalParameters;
	}

	public void setAdditionalParameters(@NotNull Map<String, List<String>> additionalParameters) {
		this.additionalParameters = additionalParameters;
	}

	public boolean isCompound() {
        return CollectionUtils.isNotEmpty(compoundTypes);
    }

    public boolean isDynamic() {
	    return tokensCallback != null;
    }

	public void setRhsTransformer(RightHandSideValueTransformer rhsTransformer) {
		this.rhsTransformer = rhsTransformer;
	}

	public RightHandSideValueTransformer getRhsTransformer() {
		return rhsTransformer;
	}

	/**
	 * Never returns null: every branch yields a value, with an empty string as the fallback.
	 * Example: a numeric attribute type with no right expressions, no date flag and no tokens
	 * callback gives the integer 0.
	 */
	@NotNull
    public Object getDefaultRhs() {
        // if math-like templates - return default value in template list
        if (CollectionUtils.isNotEmpty(getRightExpressions())) {
            // The first entry is taken as the default.
            return getRightExpressions().get(0);
        }
        // if date expression
        if (isDateOrDateTimeRightExpression()) {
            if (isHasDateWithTimeRightExpression()) {
	            // for the date with time we're returning actual time
	            return new Date();
            } else {
                // for the date we're returning `today` date @00:00:00
                Calendar calendar = Calendar.getInstance();
                // Calendar.getInstance uses the default time zone, so clearing hour, minute and
                // second gives today's midnight in local time.
                calendar.setTime(new Date());
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                return calendar.getTime();
            }
        }
        // if dynamic
        if (isDynamic()) {
            return Collections.emptyList();
        }
        // if number
        if ((getAttributeType() != null) && getAttributeType().isNumeric()) {
            return 0;
        }
        // default - empty string
        return "";
    }

	/**
	 * True for the date attribute type, or whenever the date-with-time flag is set regardless of
	 * attribute type. getDefaultRhs then reads the flag again to choose between the current time
	 * and today's midnight.
	 */
	public boolean isDateOrDateTimeRightExpression() {
		return ((getAttributeType() == PredicateEditor.AttributeType.NSDateAttributeType) || isHasDateWithTimeRightExpression());
	}

	public boolean hasCustomAlternative() {
		return hasCustomAlternative;
	}

	/**
	 * Requires rightExpressions to be set first, because copying a null list throws. The label
	 * goes onto a mutable copy, and that copy then replaces the field as an immutable list, so
	 * later attempts to modify the list returned by getRightExpressions will throw.
	 */
	public void setHasCustomAlternative(boolean hasCustomAlternative) {
		this.hasCustomAlternative = hasCustomAlternative;
		ArrayList<String> mutableRightExpressions = Lists.newArrayList(rightExpressions);
		mutableRightExpressions.add(CUSTOM_VALUE_LABEL);
		rightExpressions = ImmutableList.copyOf(mutableRightExpressions);
	}

	public void setAlternativeToRightExpressions(List<String> alternativeToRightExpressions) {
		this.alternativeToRightExpressions = alternativeToRightExpressions;
	}

	public List<String> getAlternativeToRightExpressions() {
		return alternativeToRightExpressions;
	}
}
