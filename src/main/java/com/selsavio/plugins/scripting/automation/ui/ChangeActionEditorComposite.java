package com.selsavio.plugins.scripting.automation.ui;

import com.selsavio.cordage.plugins.scripting.model.ActionOperation;
import com.selsavio.cordage.plugins.scripting.model.AutomationAction;
import com.selsavio.cordage.plugins.scripting.model.BaseAutomationRuleNode;
import com.selsavio.cordage.plugins.scripting.model.OperationAutomationRuleNode;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.layout.GridLayout;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A step of the rule editor that changes orders or items: a list of operation rows, each with
 * buttons to add a row below it or remove it. The step always keeps at least one row.
 */
public abstract class ChangeActionEditorComposite extends ActionEditorComposite {

	@NotNull private final AutomationAction action;
	@NotNull private final List<OperationRowComposite> operations = new ArrayList<>();

	public ChangeActionEditorComposite(@NotNull AutomationRuleStepsComposite parent, int style, @NotNull AutomationAction action) {
		super(parent, style);
		this.action = action;
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 0;
		setLayout(layout);
		// The title shows the action's first icon.
		createTitle(action.getIcons()[0], getTitle(), true);
	}

	@NotNull
	protected abstract String getTitle();

	@NotNull
	public AutomationAction getAction() {
		return action;
	}

	@NotNull
	public List<OperationRowComposite> getOperations() {
		// A copy, so callers cannot add or remove rows behind this step.
		return new ArrayList<>(operations);
	}

	/**
	 * Adds a row for the operation, filled from the node when one is given (a stored rule).
	 */
	@NotNull
	public OperationRowComposite addOperation(@NotNull ActionOperation operation, @Nullable OperationAutomationRuleNode node) {
		OperationRowComposite row = new OperationRowController(this, operation, node).getOperationRowComposite();
		operations.add(row);
		// The whole steps composite is resized, since a new row makes this step taller.
		getRuleStepsComposite().updateHeight();
		return row;
	}

	/**
	 * Adds an empty row for the operation, as the user asks with a row's add button.
	 */
	public void addOperation(@NotNull ActionOperation operation) {
		// Only rows added by the user save at once. Rows of a stored rule come through the other
		// overload, which does not save.
		addOperation(operation, null);
		CreateAutomationRuleShellController.getInstance().saveRule();
	}

	/**
	 * Removes the row, unless it is the only one.
	 */
	public void removeOperation(@NotNull OperationRowComposite row) {
		// The last row is never removed, and a row of another step is ignored.
		if (operations.size() <= 1 || !operations.remove(row)) {
			return;
		}
		row.removeButtons();
		row.dispose();
		// This step is laid out first, then the steps composite takes its new height.
		layout(true, true);
		getRuleStepsComposite().updateHeight();
		CreateAutomationRuleShellController.getInstance().saveRule();
	}

	@NotNull
	@Override
	public List<BaseAutomationRuleNode> getRuleNodesList() {
		List<BaseAutomationRuleNode> nodes = new ArrayList<>();
		for (OperationRowComposite row : operations) {
			// Rows disposed with the step add no nodes.
			if (!row.isDisposed()) {
				nodes.add(row.getOperationRuleNode());
			}
		}
		return nodes;
	}
}
