package com.selsavio.plugins.modules.shiptype.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

/**
 * The rows of the ship type converter rules, one RuleView per rule, stacked top to bottom.
 */
public class RulesGrid extends Composite {

	public RulesGrid(Composite parent, int style) {
		super(parent, style);
		// One column without margins or spacing, so the rows touch and line up with the grid's
		// edges.
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 0;
		setLayout(layout);
	}

	/**
	 * Adds a row at the bottom.
	 * @param focus true to put the keyboard focus into the new row (for a rule the user adds)
	 */
	@NotNull
	public RuleView addRuleView(boolean focus) {
		RuleView ruleView = new RuleView(this, SWT.NONE);
		ruleView.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		// Lays out all descendants so the new row has a size before it takes the focus.
		layout(true, true);
		if (focus) {
			ruleView.preconvertedShipType.setFocus();
		}
		return ruleView;
	}
}
