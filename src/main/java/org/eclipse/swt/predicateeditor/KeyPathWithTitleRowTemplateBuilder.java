/*
 * Lets rows show titles for their key paths: the map's keys become the left expressions, and
 * build() copies the same map onto the finished template, so both come from one call.
 */
package org.eclipse.swt.predicateeditor;

import java.util.ArrayList;
import java.util.HashMap;

public class KeyPathWithTitleRowTemplateBuilder extends ComparisonPredicateEditorRowTemplateBuilder {

	protected HashMap<String, String> keyPathToTitleMap;

	public ComparisonPredicateEditorRowTemplateBuilder withLeftExpressionsForKeyPathWithTitle(HashMap<String, String> keyPathToTitleMap) {
		this.keyPathToTitleMap = keyPathToTitleMap;
		return withLeftExpressions(new ArrayList<String>(keyPathToTitleMap.keySet()));
	}

	public PredicateEditorRowTemplate build() {
		PredicateEditorRowTemplate template = super.build();
		template.setKeyPathToTitleMap(keyPathToTitleMap);
		return template;
	}
}
