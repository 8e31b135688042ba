/*
 * Configures weight rows for the amount-and-unit comparison builder by overriding two hooks: the
 * prefix is always WEIGHT and the units are whatever list withUnits last stored.
 */
package org.eclipse.swt.predicateeditor;

import java.util.List;

import org.eclipse.swt.widgets.PredicateEditor;

public class WeightRowTemplateBuilder extends ComparisonWithAmountAndUnitEditorRowTemplateBuilder {

	private List<String> units;

	public WeightRowTemplateBuilder withUnits(List<String> units) {
		this.units = units;
		return this;
	}

	@Override
	protected String getPrefix() {
		return "WEIGHT";
	}

	@Override
	protected List<String> getUnits() {
		return units;
	}

	public WeightRowTemplateBuilder withPredicateEditor(PredicateEditor predicateEditor) {
		return this;
	}
}
