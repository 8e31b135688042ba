/*
 * Lets an add-boxes rule step choose how many boxes to add, from 1 to 99, stored in the node's
 * parameters under "count". createContents builds the spinner and its two labels. The constructor
 * then loads any saved count and adds a listener that saves the whole rule on each change. getNode
 * writes the current count back into the node as a string.
 */
package com.selsavio.plugins.scripting.automation.ui;

import com.selsavio.cordage.plugins.scripting.model.OperationAutomationRuleNode;
import com.selsavio.cordage.util.CoreUtil;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Row settings for the add-boxes action: how many boxes to add to the order, stored as the
 * parameter "count".
 */
public class AddBoxesOperationRowSettings extends OperationRowSettings {

	public static final String COUNT = "count";

	/**
	 * Assigned in createContents, not in a constructor.
	 */
	@NotNull private Spinner countSpinner;
	@NotNull private Label boxesLabel;
	@NotNull private Label emptyLabel;

	public AddBoxesOperationRowSettings(@NotNull OperationRowComposite parent, @Nullable OperationAutomationRuleNode node) {
		super(parent, "action-add-boxes");
		if (node != null) {
			this.node = node;
			Object count = node.getParameters().get(COUNT);
			if (count != null) {
				try {
					// SWT's Spinner moves an out-of-range value into range, so a saved "150" shows
					// as 99. Text that is not a number leaves the spinner at 1.
					countSpinner.setSelection(Integer.parseInt(count.toString()));
				} catch (NumberFormatException e) {
					// keeps the default of one box
				}
			}
		}
		// Added only after the saved count is loaded, so loading it does not save the rule.
		countSpinner.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				CreateAutomationRuleShellController.getInstance().saveRule();
			}
		});
	}

	@Override
	protected void createContents() {
		if (CoreUtil.isMac()) {
			// On macOS the row gets a light grey background.
			parentOperationRow.setBackground(new Color(Display.getDefault(), 235, 235, 235));
		}
		countSpinner = new Spinner(parentOperationRow, SWT.BORDER);
		countSpinner.setMinimum(1);
		countSpinner.setMaximum(99);
		countSpinner.setSelection(1);
		countSpinner.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		boxesLabel = new Label(parentOperationRow, SWT.NONE);
		boxesLabel.setText("box(es)");
		emptyLabel = new Label(parentOperationRow, SWT.NONE);
	}

	@Override
	public void removeSettings() {
		countSpinner.dispose();
		boxesLabel.dispose();
		emptyLabel.dispose();
	}

	@NotNull
	@Override
	public OperationAutomationRuleNode getNode() {
		Map<String, Object> params = new HashMap<>();
		// Replaces all the node's parameters with the count alone, as text such as "3", which the
		// constructor reads back with Integer.parseInt.
		params.put(COUNT, String.valueOf(countSpinner.getSelection()));
		node.setParameters(params);
		return node;
	}
}
