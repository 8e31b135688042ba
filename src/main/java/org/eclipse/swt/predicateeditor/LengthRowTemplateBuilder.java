/*
 * Configures length rows for the amount-and-unit comparison builder by overriding two hooks: the
 * prefix is always LENGTH and the units are whatever list withUnits last stored.
 */
package org.eclipse.swt.predicateeditor;

import java.util.List;

import org.eclipse.swt.widgets.PredicateEditor;

public class LengthRowTemplateBuilder extends ComparisonWithAmountAndUnitEditorRowTemplateBuilder {

	private List<String> units;

	public LengthRowTemplateBuilder withUnits(List<String> units) {
		this.units = units;
		return this;
	}

	@Override
	protected String getPrefix() {
		return "LENGTH";
	}

	@Override
	protected List<String> getUnits() {
		return units;
	}

	public LengthRowTemplateBuilder withPredicateEditor(PredicateEditor predicateEditor) {
		return this;
	}
}
