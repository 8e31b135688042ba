package org.eclipse.swt.predicateeditor;

import java.util.List;

import org.eclipse.swt.widgets.PredicateEditor;

/**
 * Row template for an amount of money with its currency, written as "MONEY('12.5 USD')".
 */
public class MoneyRowTemplateBuilder extends ComparisonWithAmountAndUnitEditorRowTemplateBuilder {

	private List<String> currencies;

	public MoneyRowTemplateBuilder withCurrencies(List<String> currencies) {
		this.currencies = currencies;
		return this;
	}

	@Override
	protected String getPrefix() {
		return "MONEY";
	}

	@Override
	protected List<String> getUnits() {
		// Null until withCurrencies is called.
		return currencies;
	}

	/**
	 * Returns this builder without keeping the editor, so the call only serves chaining.
	 */
	@Override
	public MoneyRowTemplateBuilder withPredicateEditor(PredicateEditor predicateEditor) {
		// Overridden so a chain keeps the MoneyRowTemplateBuilder type and withCurrencies stays
		// reachable.
		return this;
	}
}
