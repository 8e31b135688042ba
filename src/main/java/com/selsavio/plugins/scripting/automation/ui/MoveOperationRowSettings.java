/*
 * Row settings for moving an order to a folder: a read-only combo offers three folders, and each
 * change saves the rule. The constructor restores the folder stored under "folder", and getNode
 * writes the selected display text back under that key, so stored values are the combo labels
 * themselves. removeSettings disposes the three widgets that createContents adds.
 */
package com.selsavio.plugins.scripting.automation.ui;

import com.selsavio.cordage.plugins.scripting.model.ActionOperation;
import com.selsavio.cordage.plugins.scripting.model.OperationAutomationRuleNode;
import com.selsavio.cordage.util.CoreUtil;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MoveOperationRowSettings extends OperationRowSettings {

	@NotNull
	private Combo orderFolderCombo;

	@NotNull
	private Label label1;

	@NotNull
	private Label label2;

	public MoveOperationRowSettings(@NotNull OperationRowComposite parent, @Nullable OperationAutomationRuleNode node) {
		super(parent, ActionOperation.MOVE_TO.getNodeType());

		if (node == null) {
			return;
		}

		this.node = node;

		// restore settings
		Map<String, Object> parameters = node.getParameters();
		String folder = (String) parameters.get("folder");
		// The stored text must equal a combo item exactly; a match selects it and ends the
		// constructor. A missing or unknown value leaves "On Hold", the first option, selected by
		// createContents. The combo is assigned only in createContents, so that method must have
		// run before this point.
		if (folder != null) {
			String[] items = orderFolderCombo.getItems();

			int i = 0;
			for (String item : items) {
				if (item.equals(folder)) {
					orderFolderCombo.select(i);
					return;
				}

				i++;
			}
		}
	}

	@Override
	protected void createContents() {
		// On Mac the row gets a fixed light grey background.
		if (CoreUtil.isMac()) {
			parentOperationRow.setBackground(new Color(Display.getDefault(), 235, 235, 235));
		}

		orderFolderCombo = new Combo(parentOperationRow, SWT.READ_ONLY);
		orderFolderCombo.setItems(new String[] { "On Hold", "My Orders", "Archived" });
		orderFolderCombo.select(0);

		GridData comboData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		orderFolderCombo.setLayoutData(comboData);

		// The two labels carry no text; they only take up cells in the row's grid.
		label1 = new Label(parentOperationRow, SWT.NONE);
		label2 = new Label(parentOperationRow, SWT.NONE);

		orderFolderCombo.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				CreateAutomationRuleShellController.getInstance().saveRule();
			}
		});
	}

	@Override
	@NotNull
	public OperationAutomationRuleNode getNode() {
		Map<String, Object> params = new HashMap<String, Object>();

		// Stores the label of the selected item, such as "Archived" for index 2, which the
		// constructor later matches to restore the selection.
		params.put("folder", orderFolderCombo.getItems()[orderFolderCombo.getSelectionIndex()]);

		node.setParameters(params);

		return node;
	}

	@Override
	public void removeSettings() {
		orderFolderCombo.dispose();
		label1.dispose();
		label2.dispose();
	}

}
