package org.eclipse.swt.predicateeditor;

import java.util.HashMap;

import org.eclipse.swt.widgets.PredicateEditor;

/**
 * Row template for a numeric field: a number on the right, compared for equality or order.
 */
public class NumericRowTemplateBuilder extends KeyPathWithTitleRowTemplateBuilder {

	/**
	 * Both overrides only narrow the return type, so chained calls keep this builder's type.
	 */
	@Override
	public NumericRowTemplateBuilder withLeftExpressionsForKeyPathWithTitle(HashMap<String, String> keyPathToTitleMap) {
		super.withLeftExpressionsForKeyPathWithTitle(keyPathToTitleMap);
		return this;
	}

	@Override
	public NumericRowTemplateBuilder withNumericRightExpressionType(PredicateEditor.AttributeType attributeType) {
		super.withNumericRightExpressionType(attributeType);
		return this;
	}
}
