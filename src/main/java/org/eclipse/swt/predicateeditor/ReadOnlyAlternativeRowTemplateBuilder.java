/*
 * Adds an alternative list of right expressions to the key-path-with-title builder. build() first
 * runs the parent build, which also attaches the title map, and then stores this list on the
 * returned template.
 */
package org.eclipse.swt.predicateeditor;

import java.util.List;

public class ReadOnlyAlternativeRowTemplateBuilder extends KeyPathWithTitleRowTemplateBuilder {

	private List<String> alternativeToRightExpressions;

	public ReadOnlyAlternativeRowTemplateBuilder withAlternativeTo(List<String> alternativeToRightExpressions) {
		this.alternativeToRightExpressions = alternativeToRightExpressions;
		return this;
	}

	public PredicateEditorRowTemplate build() {
		PredicateEditorRowTemplate template = super.build();
		template.setAlternativeToRightExpressions(alternativeToRightExpressions);
		return template;
	}
}
