/*
 * Collects the settings of one comparison row through chained with-calls, each returning the
 * builder, and copies them into a new PredicateEditorRowTemplate in build. The type helpers each
 * set several settings at once (attribute type, modifier, operators), so for each setting the last
 * helper or setter called wins. Settings never set reach the template as null, and the
 * date-and-time flag as false.
 */
package org.eclipse.swt.predicateeditor;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.eclipse.swt.widgets.PredicateEditor;

/**
 * Builds the row template of a comparison row: the key paths on the left, the kind of value on
 * the right, and the operators and options offered between them.
 */
public class ComparisonPredicateEditorRowTemplateBuilder {

	/**
	 * The builder holds the caller's list and set objects themselves, not copies, and hands those
	 * same objects to each template it builds.
	 */
	private List<String> leftExpressions;
	private List<String> rightExpressions;
	private PredicateEditor.AttributeType rightExpressionAttributeType;
	private PredicateEditor.ComparisonPredicateModifier modifier;
	private EnumSet<PredicateEditor.PredicateOperatorType> operators;
	private EnumSet<PredicateEditor.ComparisonPredicateOption> options;
	private boolean dateAndTimeRightExpression;

	public ComparisonPredicateEditorRowTemplateBuilder withLeftExpressions(List<String> leftExpressions) {
		this.leftExpressions = leftExpressions;
		return this;
	}

	public ComparisonPredicateEditorRowTemplateBuilder withRightExpressions(List<String> rightExpressions) {
		this.rightExpressions = rightExpressions;
		return this;
	}

	public ComparisonPredicateEditorRowTemplateBuilder withRightExpressionAttributeType(PredicateEditor.AttributeType attributeType) {
		this.rightExpressionAttributeType = attributeType;
		return this;
	}

	public ComparisonPredicateEditorRowTemplateBuilder withModifier(PredicateEditor.ComparisonPredicateModifier modifier) {
		this.modifier = modifier;
		return this;
	}

	public ComparisonPredicateEditorRowTemplateBuilder withOperators(EnumSet<PredicateEditor.PredicateOperatorType> operators) {
		this.operators = operators;
		return this;
	}

	public ComparisonPredicateEditorRowTemplateBuilder withOptions(EnumSet<PredicateEditor.ComparisonPredicateOption> options) {
		this.options = options;
		return this;
	}

	/**
	 * A yes/no value: "is" or "is not" one of "true" and "false".
	 */
	public ComparisonPredicateEditorRowTemplateBuilder withBooleanRightExpressionType() {
		// Sets four settings but not the options, so options set earlier stay; the value list is a
		// fixed-size Arrays.asList view, which cannot be added to.
		return withRightExpressions(Arrays.asList("true", "false"))
				.withRightExpressionAttributeType(PredicateEditor.AttributeType.NSBooleanAttributeType)
				.withModifier(PredicateEditor.ComparisonPredicateModifier.NSDirectPredicateModifier)
				.withOperators(EnumSet.of(
						PredicateEditor.PredicateOperatorType.NSEqualToPredicateOperatorType,
						PredicateEditor.PredicateOperatorType.NSNotEqualToPredicateOperatorType));
	}

	/**
	 * Free text compared case and diacritic insensitively.
	 */
	public ComparisonPredicateEditorRowTemplateBuilder withStringRightExpressionType() {
		// Leaves the right expressions as they are: calling withBooleanRightExpressionType and
		// then this gives a row that still offers only "true" and "false", but with the string
		// attribute type and string operators.
		return withRightExpressionAttributeType(PredicateEditor.AttributeType.NSStringAttributeType)
				.withModifier(PredicateEditor.ComparisonPredicateModifier.NSDirectPredicateModifier)
				.withOperators(EnumSet.of(
						PredicateEditor.PredicateOperatorType.NSEqualToPredicateOperatorType,
						PredicateEditor.PredicateOperatorType.NSNotEqualToPredicateOperatorType,
						PredicateEditor.PredicateOperatorType.NSContainsPredicateOperatorType,
						PredicateEditor.PredicateOperatorType.NSBeginsWithPredicateOperatorType,
						PredicateEditor.PredicateOperatorType.NSEndsWithPredicateOperatorType))
				.withOptions(EnumSet.of(
						PredicateEditor.ComparisonPredicateOption.NSCaseInsensitivePredicateOption,
						PredicateEditor.ComparisonPredicateOption.NSDiacriticInsensitivePredicateOption));
	}

	public ComparisonPredicateEditorRowTemplateBuilder withIntegerRightExpressionType() {
		// Same as withNumericRightExpressionType with the 64-bit integer attribute type.
		return withNumericRightExpressionType(PredicateEditor.AttributeType.NSInteger64AttributeType);
	}

	/**
	 * A number of the given type, with the equality and ordering operators.
	 */
	public ComparisonPredicateEditorRowTemplateBuilder withNumericRightExpressionType(PredicateEditor.AttributeType attributeType) {
		// Options are not touched, so case and diacritic options from an earlier
		// withStringRightExpressionType stay set.
		return withRightExpressionAttributeType(attributeType)
				.withModifier(PredicateEditor.ComparisonPredicateModifier.NSDirectPredicateModifier)
				.withOperators(EnumSet.of(
						PredicateEditor.PredicateOperatorType.NSLessThanPredicateOperatorType,
						PredicateEditor.PredicateOperatorType.NSLessThanOrEqualToPredicateOperatorType,
						PredicateEditor.PredicateOperatorType.NSEqualToPredicateOperatorType,
						PredicateEditor.PredicateOperatorType.NSNotEqualToPredicateOperatorType,
						PredicateEditor.PredicateOperatorType.NSGreaterThanPredicateOperatorType,
						PredicateEditor.PredicateOperatorType.NSGreaterThanOrEqualToPredicateOperatorType));
	}

	/**
	 * A date with its time of day; the operators are set separately.
	 */
	public ComparisonPredicateEditorRowTemplateBuilder withDateAndTimeRightExpressionType() {
		// The flag is never cleared: withDateAndTimeRightExpressionType followed by
		// withIntegerRightExpressionType yields the integer attribute type with the flag still
		// true.
		this.dateAndTimeRightExpression = true;
		return withRightExpressionAttributeType(PredicateEditor.AttributeType.NSDateAttributeType);
	}

	/**
	 * Tells callers whether withDateAndTimeRightExpressionType was called on this builder.
	 */
	public boolean hasDateAndTimeRightExpression() {
		return dateAndTimeRightExpression;
	}

	/**
	 * Each call makes a new template from the current settings and leaves the builder unchanged,
	 * so one builder can build several templates.
	 */
	public PredicateEditorRowTemplate build() {
		PredicateEditorRowTemplate template = new PredicateEditorRowTemplate();
		template.setLeftExpressions(leftExpressions);
		template.setRightExpressions(rightExpressions);
		template.setAttributeType(rightExpressionAttributeType);
		template.setPredicateModifier(modifier);
		template.setPredicateOperators(operators);
		template.setPredicateOptions(options);
		template.setHasDateWithTimeRightExpression(dateAndTimeRightExpression);
		return template;
	}
}
