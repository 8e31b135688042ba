package org.eclipse.swt.predicateeditor;

import java.util.HashMap;
import java.util.List;

import org.eclipse.swt.widgets.PredicateEditor;

/**
 * Row template for a field whose value is picked from a fixed list of strings; a value outside
 * the list is not offered.
 */
public class ReadOnlyRowTemplateBuilder extends KeyPathWithTitleRowTemplateBuilder {

	@Override
	public ReadOnlyRowTemplateBuilder withLeftExpressionsForKeyPathWithTitle(HashMap<String, String> keyPathToTitleMap) {
		super.withLeftExpressionsForKeyPathWithTitle(keyPathToTitleMap);
		return this;
	}

	@Override
	public ReadOnlyRowTemplateBuilder withRightExpressions(List<String> rightExpressions) {
		super.withRightExpressions(rightExpressions);
		// Giving the fixed list also makes the type a string. A numeric type must be set after
		// this call to take effect.
		withRightExpressionAttributeType(PredicateEditor.AttributeType.NSStringAttributeType);
		return this;
	}
}
