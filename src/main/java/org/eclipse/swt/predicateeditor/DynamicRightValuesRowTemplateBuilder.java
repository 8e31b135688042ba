/*
 * Adds a single key path, its shown title and a values callback to the comparison builder. Build
 * fixes the left side, the string type, the direct modifier and the in and not-in operators, lets
 * the base build the template, then adds the title map and the callback to it.
 */
package org.eclipse.swt.predicateeditor;

import java.util.Collections;
import java.util.EnumSet;

import org.eclipse.swt.widgets.PredicateEditor;

/**
 * Row template for one key path whose right side is a list of values picked as tags; the values
 * offered come from a callback when the row is shown.
 */
public class DynamicRightValuesRowTemplateBuilder extends ComparisonPredicateEditorRowTemplateBuilder {

	private String leftKeyPath;
	private String leftKeyPathTitle;
	private RightValuesCallback rightValuesCallback;

	public DynamicRightValuesRowTemplateBuilder withLeftKeyPath(String leftKeyPath) {
		this.leftKeyPath = leftKeyPath;
		return this;
	}

	public DynamicRightValuesRowTemplateBuilder withLeftKeyPathTitle(String leftKeyPathTitle) {
		this.leftKeyPathTitle = leftKeyPathTitle;
		return this;
	}

	public DynamicRightValuesRowTemplateBuilder withRightDynamicValuesCallback(RightValuesCallback callback) {
		this.rightValuesCallback = callback;
		return this;
	}

	public DynamicRightValuesRowTemplateBuilder withPredicateEditor(PredicateEditor predicateEditor) {
		return this;
	}

	@Override
	public PredicateEditorRowTemplate build() {
		// These calls overwrite any left expressions, type, modifier or operators set before
		// build, and they stay set afterwards; right expressions and options are left as given.
		withLeftExpressions(Collections.singletonList(leftKeyPath));
		withRightExpressionAttributeType(PredicateEditor.AttributeType.NSStringAttributeType);
		withModifier(PredicateEditor.ComparisonPredicateModifier.NSDirectPredicateModifier);
		withOperators(EnumSet.of(
				PredicateEditor.PredicateOperatorType.NSInPredicateOperatorType,
				PredicateEditor.PredicateOperatorType.NSNotInPredicateOperatorType));
		PredicateEditorRowTemplate template = super.build();
		// The map has one entry, leftKeyPath to its title, and both are null if never set.
		template.setKeyPathToTitleMap(Collections.singletonMap(leftKeyPath, leftKeyPathTitle));
		template.setTokensCallback(rightValuesCallback);
		return template;
	}
}
