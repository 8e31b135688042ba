package com.selsavio.plugins.scripting.automation.ui;

import com.selsavio.cordage.plugins.scripting.automation.ui.AutomationRuleStepsUI;
import com.selsavio.cordage.plugins.scripting.model.ActionOperation;
import com.selsavio.cordage.plugins.scripting.model.AutomationAction;
import com.selsavio.cordage.plugins.scripting.model.BaseAutomationRuleNode;
import com.selsavio.cordage.plugins.scripting.model.OperationAutomationRuleNode;
import com.selsavio.cordage.plugins.scripting.model.PredicateAutomationRuleNode;
import com.selsavio.plugins.scripting.model.EmailAutomationRuleNode;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The steps of the rule in the rule editor, top to bottom: the trigger, then the filters and
 * actions in the order they run.
 */
public class AutomationRuleStepsComposite extends Composite implements AutomationRuleStepsUI {

	/**
	 * Fixed width of the steps; the editor window sizes its scrolled area from it.
	 */
	public static final int WIDTH = 520;

	public AutomationRuleStepsComposite(@NotNull Composite parent, int style) {
		super(parent, style);
		GridLayout layout = new GridLayout(1, false);
		layout.verticalSpacing = 8;
		setLayout(layout);
	}

	/**
	 * Adds the editor for a stored node: a filter step for a predicate node, a row of the change
	 * step for an operation node (consecutive operations of one kind share a step) and an e-mail
	 * step for an e-mail node.
	 */
	@Override
	public void addAction(@NotNull AutomationAction action, @NotNull BaseAutomationRuleNode node) {
		if (node instanceof PredicateAutomationRuleNode) {
			PredicateAutomationRuleNode predicate = (PredicateAutomationRuleNode) node;
			// Any predicate type other than FILTER_ITEMS becomes an order filter.
			if (PredicateAutomationRuleNode.FILTER_ITEMS.equals(predicate.getType())) {
				new ItemFilterEditorController(this, predicate.getPredicate());
			} else {
				new OrderFilterEditorController(this, predicate.getPredicate());
			}
		} else if (node instanceof OperationAutomationRuleNode) {
			OperationAutomationRuleNode operation = (OperationAutomationRuleNode) node;
			// A stored operation node without an operation is shown as UPDATE.
			ActionOperation op = operation.getOperation() != null ? operation.getOperation() : ActionOperation.UPDATE;
			// Only the bottom step is reused. Change orders, send e-mail, change orders gives two
			// change steps.
			ChangeActionEditorComposite step = lastChangeStep(action);
			if (step == null) {
				step = newChangeStep(action);
			}
			step.addOperation(op, operation);
		} else if (node instanceof EmailAutomationRuleNode) {
			// A node of any other kind adds no step.
			new EmailActionEditorComposite(this, SWT.BORDER, (EmailAutomationRuleNode) node);
		}
		updateHeight();
	}

	/**
	 * Adds a new, empty step of the given kind at the bottom.
	 */
	public void addNewStep(@NotNull AutomationAction action) {
		switch (action) {
		case FILTER_ORDERS:
			new OrderFilterEditorController(this, null);
			break;
		case CHANGE_ORDERS:
		case CHANGE_ITEMS:
			ChangeActionEditorComposite step = newChangeStep(action);
			// A new change step starts with one row, for the first operation declared for the
			// action.
			step.addOperation(firstOperationOf(action), null);
			break;
		case SEND_EMAIL:
			new EmailActionEditorComposite(this, SWT.BORDER, null);
			break;
		// Other actions add no step, though the height is still updated.
		default:
			break;
		}
		updateHeight();
	}

	/**
	 * Adds a new, empty filter on items at the bottom.
	 */
	public void addNewItemFilterStep() {
		new ItemFilterEditorController(this, null);
		updateHeight();
	}

	@NotNull
	private static ActionOperation firstOperationOf(@NotNull AutomationAction action) {
		for (ActionOperation op : ActionOperation.values()) {
			if (op.getParentAction() == action) {
				return op;
			}
		}
		// Reached only when an action has no operation in ActionOperation.
		throw new IllegalArgumentException("No operation for " + action);
	}

	@NotNull
	private ChangeActionEditorComposite newChangeStep(@NotNull AutomationAction action) {
		// An item change step is made through its controller and an order change step directly.
		return action == AutomationAction.CHANGE_ITEMS
				? new ItemChangeActionEditorController(this).getView()
				: new OrderChangeActionEditorComposite(this, SWT.BORDER);
	}

	@Nullable
	private ChangeActionEditorComposite lastChangeStep(@NotNull AutomationAction action) {
		List<ActionEditorComposite> steps = getSteps();
		if (steps.isEmpty()) {
			return null;
		}
		ActionEditorComposite last = steps.get(steps.size() - 1);
		if (last instanceof ChangeActionEditorComposite && ((ChangeActionEditorComposite) last).getAction() == action) {
			return (ChangeActionEditorComposite) last;
		}
		return null;
	}

	/**
	 * The steps, top to bottom.
	 */
	@NotNull
	public List<ActionEditorComposite> getSteps() {
		List<ActionEditorComposite> steps = new ArrayList<>();
		for (Control c : getChildren()) {
			// Children that are not steps are left out. Children come in creation order, which is
			// top to bottom in the one-column layout.
			if (c instanceof ActionEditorComposite && !c.isDisposed()) {
				steps.add((ActionEditorComposite) c);
			}
		}
		return steps;
	}

	/**
	 * The nodes of all steps, in order.
	 */
	@NotNull
	public List<BaseAutomationRuleNode> getRuleNodes() {
		List<BaseAutomationRuleNode> nodes = new ArrayList<>();
		for (ActionEditorComposite step : getSteps()) {
			// A change step gives one node per row, so a step can add several nodes.
			nodes.addAll(step.getRuleNodesList());
		}
		return nodes;
	}

	/**
	 * Removes the step and saves the rule; does nothing for a step already removed.
	 */
	public void removeAction(@NotNull ActionEditorComposite step) {
		// A second removal, or a step from another composite, does nothing and saves nothing.
		if (step.isDisposed() || step.getParent() != this) {
			return;
		}
		step.dispose();
		updateHeight();
		CreateAutomationRuleShellController.getInstance().saveRule();
	}

	/**
	 * Sizes the composite to the height its steps need, and the scrolled area around it.
	 */
	public void updateHeight() {
		if (isDisposed()) {
			return;
		}
		// Lays out all descendants first, so the computed size includes newly added rows.
		layout(true, true);
		// Height is computed at the fixed width, so wrapping controls take the height they need at
		// that width.
		Point size = computeSize(WIDTH, SWT.DEFAULT);
		setSize(WIDTH, size.y);
		// The scrolled area scrolls only once the steps are taller than this minimum size.
		if (getParent() instanceof ScrolledComposite) {
			((ScrolledComposite) getParent()).setMinSize(size);
		}
	}
}
