/*
 * Builds the auto-buy postage settings widgets: an enable checkbox and two right-aligned labels,
 * each beside a read-only combo, in a two-column grid. The widgets are public final fields, so the
 * owner fills them and attaches listeners after construction. The checkbox can be created in a
 * container the caller supplies instead of in this grid.
 */
package com.selsavio.plugins.postage;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.Nullable;

public class AutoBuySettingsComposite extends Composite {
	public final Button autoBuyEnableCheckbox;
	public final Combo autoBuyTriggerAmountCombo;
	public final Combo repurchaseAmountCombo;
	public final Label repurchaseAmountLabel;
	
	
	/**
	 * Create the composite.
	 *
	 * @param parent the parent that this composite is a component of.
	 * @param style the style of this Composite.
	 */
	public AutoBuySettingsComposite(Composite parent, int style, @Nullable Composite checkBoxParent) {
		super(parent, style);
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		// Zero margins let the composite sit flush inside whatever container hosts it.
		setLayout(layout);

		// A non-null checkBoxParent takes the checkbox out of this grid, so the grid then holds
		// only the two label/combo rows.
		autoBuyEnableCheckbox = new Button(checkBoxParent != null ? checkBoxParent : this, SWT.CHECK);
		autoBuyEnableCheckbox.setText("Enable Auto Buy Postage");
		// Only when the checkbox lives in this grid does it get GridData, spanning both columns
		// above the combos; in a foreign parent that parent's layout places it.
		if (checkBoxParent == null) {
			autoBuyEnableCheckbox.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		}
	
		// Trigger amount combo
		Label autoBuyTriggerLabel = new Label(this, SWT.NONE);
		autoBuyTriggerLabel.setAlignment(SWT.RIGHT);
		autoBuyTriggerLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		autoBuyTriggerLabel.setText("Auto Buy when amount is below:");
		
		// The combo starts with no items; the owner sets them later.
		autoBuyTriggerAmountCombo = new Combo(this, SWT.BORDER | SWT.READ_ONLY);
		
		// Repurchase amount combo
		repurchaseAmountLabel = new Label(this, SWT.NONE);
		repurchaseAmountLabel.setAlignment(SWT.RIGHT);
		repurchaseAmountLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		repurchaseAmountLabel.setText("Postage Amount to purchase:");
		
		repurchaseAmountCombo = new Combo(this, SWT.BORDER | SWT.READ_ONLY);
	}
	
}
