package com.selsavio.plugins.scripting.automation.ui;

import com.selsavio.base.MainFrame;
import com.selsavio.cordage.plugins.automation.AutomationRule;
import com.selsavio.cordage.plugins.automation.AutomationRuleManager;
import com.selsavio.cordage.plugins.scripting.model.AutomationAction;
import com.selsavio.cordage.plugins.scripting.model.BaseAutomationRuleNode;
import com.selsavio.orders.scripting.ScriptingProperty;
import com.selsavio.ui.FilterableViewController;

import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The automation rule editor: a window with the rule's name and its steps (the trigger, then
 * filters and actions), where every change is saved at once. One rule is edited at a time;
 * opening another rule replaces the one shown. As the page of an automation rule in the outline,
 * the page's filter names the rule to open.
 */
public class CreateAutomationRuleShellController implements FilterableViewController {
	private static final Logger log = Logger.getLogger(CreateAutomationRuleShellController.class);

	@Nullable private static CreateAutomationRuleShellController instance;

	@Nullable private Shell shell;
	@Nullable private Text nameText;
	@Nullable private AutomationRuleStepsComposite stepsComposite;
	@Nullable private TriggerEditorController triggerController;
	/** The rule being edited, by the name it is stored under. */
	@Nullable private String storedName;
	/** True while the editor is being filled, when changes are not saved. */
	private boolean loading;

	private CreateAutomationRuleShellController() {
	}

	@NotNull
	public static synchronized CreateAutomationRuleShellController getInstance() {
		if (instance == null) {
			instance = new CreateAutomationRuleShellController();
		}
		return instance;
	}

	@Override
	public void setViewFilter(String filterString) {
		// A null or empty filter opens nothing.
		if (filterString != null && !filterString.isEmpty()) {
			openWindow(filterString);
		}
	}

	/**
	 * Opens the editor on the rule with the given name; a name no rule has starts a new rule. An
	 * editor already open on that rule is kept as it is.
	 */
	public void openWindow(@NotNull String ruleName) {
		// The same rule already open keeps its window as it is, without a rebuild.
		if (shell != null && !shell.isDisposed() && ruleName.equals(storedName)) {
			return;
		}
		if (shell != null && !shell.isDisposed()) {
			// Only one editor window exists; opening another rule closes this one.
			shell.dispose();
		}
		AutomationRule rule = AutomationRuleManager.getInstance().getRuleByName(ruleName);
		// Null for a name no rule has, so the first save deletes nothing and stores under the name
		// field's text.
		storedName = rule != null ? rule.getName() : null;

		// Blocks saves from the widgets being filled, so no partly built rule is stored. The
		// finally block turns saving back on even if filling throws.
		loading = true;
		try {
			createShell(ruleName);
			// Made before the stored nodes, so the trigger is the top step and its node comes
			// first in the rule.
			triggerController = new TriggerEditorController(stepsComposite);
			if (rule != null) {
				selectTrigger(rule);
				for (BaseAutomationRuleNode node : rule.getNodes()) {
					// Each node adds its own editor to the steps composite.
					node.addToUI(stepsComposite);
				}
			}
			stepsComposite.updateHeight();
		} finally {
			loading = false;
		}
		shell.open();
		if (rule == null) {
			// A new rule is stored once its window is open and loading is over.
			saveRule();
		}
	}

	private void selectTrigger(@NotNull AutomationRule rule) {
		Combo combo = triggerController.getView().getTriggerCombo();
		String description = rule.getTrigger().description;
		// Matched by the text shown in the combo. With no match, the combo keeps the selection the
		// trigger editor gave it.
		for (int i = 0; i < combo.getItemCount(); i++) {
			if (combo.getItem(i).equals(description)) {
				combo.select(i);
			}
		}
	}

	private void createShell(@NotNull String ruleName) {
		final Shell newShell = new Shell(MainFrame.getShell(), SWT.TITLE | SWT.CLOSE | SWT.MIN | SWT.RESIZE);
		newShell.setText("Automation Rule");
		newShell.setLayout(new GridLayout(2, false));

		new Label(newShell, SWT.NONE).setText("Rule Name:");
		nameText = new Text(newShell, SWT.BORDER);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		nameText.setText(ruleName);
		nameText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				saveRule();
			}
		});

		ScrolledComposite scrolled = new ScrolledComposite(newShell, SWT.V_SCROLL | SWT.BORDER);
		GridData scrolledData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		// 30 pixels wider than the steps, e.g. 550 for a width of 520.
		scrolledData.widthHint = AutomationRuleStepsComposite.WIDTH + 30;
		scrolledData.heightHint = 450;
		scrolled.setLayoutData(scrolledData);
		// Only the width follows the scrolled area; updateHeight sets the height.
		scrolled.setExpandHorizontal(true);
		stepsComposite = new AutomationRuleStepsComposite(scrolled, SWT.NONE);
		scrolled.setContent(stepsComposite);

		Composite buttons = new Composite(newShell, SWT.NONE);
		buttons.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		// Six columns: the five step buttons and Close.
		buttons.setLayout(new GridLayout(6, false));
		addStepButton(buttons, "Filter Orders", AutomationAction.FILTER_ORDERS);
		Button itemFilter = new Button(buttons, SWT.PUSH);
		itemFilter.setText("Filter Items");
		itemFilter.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				stepsComposite.addNewItemFilterStep();
				saveRule();
			}
		});
		addStepButton(buttons, "Change Orders", AutomationAction.CHANGE_ORDERS);
		addStepButton(buttons, "Change Items", AutomationAction.CHANGE_ITEMS);
		addStepButton(buttons, "Send Email", AutomationAction.SEND_EMAIL);
		Button close = new Button(buttons, SWT.PUSH);
		close.setText("Close");
		close.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
		close.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Closing disposes the shell, so the next openWindow builds a new one.
				newShell.close();
			}
		});

		newShell.pack();
		// Assigned last. Until then saveRule finds no open shell and saves nothing.
		shell = newShell;
	}

	private void addStepButton(@NotNull Composite parent, @NotNull String text, @NotNull final AutomationAction action) {
		Button b = new Button(parent, SWT.PUSH);
		b.setText(text);
		b.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				stepsComposite.addNewStep(action);
				saveRule();
			}
		});
	}

	/**
	 * Stores the rule as the editor shows it; a renamed rule replaces the one of the old name.
	 * Nothing is saved while the editor is being filled or when no name is given.
	 */
	public void saveRule() {
		// Nothing is saved while filling, or with no open editor.
		if (loading || shell == null || shell.isDisposed() || stepsComposite == null || nameText == null) {
			return;
		}
		String name = nameText.getText().trim();
		// A blank name saves nothing, and the stored rule keeps its old name.
		if (name.isEmpty()) {
			return;
		}
		AutomationRuleManager manager = AutomationRuleManager.getInstance();
		// A name another rule already has saves nothing until the name is changed to a free one.
		if (!name.equals(storedName) && manager.getRuleByName(name) != null) {
			return;
		}
		AutomationRule rule = new AutomationRule(name);
		AutomationRule old = storedName != null ? manager.getRuleByName(storedName) : null;
		if (old != null) {
			// Carries over the last-used time, which the new rule object would otherwise lack.
			rule.setLastUsed(old.getLastUsed());
		}
		// The trigger step comes first, so its node is the first of the rule.
		List<BaseAutomationRuleNode> nodes = stepsComposite.getRuleNodes();
		rule.setNodes(nodes);
		try {
			// The old rule is deleted only on a rename; with the same name, it is saved again
			// under that name.
			if (old != null && !name.equals(storedName)) {
				manager.deleteRule(old);
			}
			manager.saveRule(rule);
			// Updated only after a successful save, so the next save after a failure still finds
			// the rule under its old name.
			storedName = name;
		} catch (RuntimeException e) {
			// A failed save is only logged, and the editor stays open.
			log.error("Unable to save rule " + name, e);
		}
	}

	/**
	 * The value the rule sets the property to in one of its "set order property" rows, or null
	 * when no row sets it.
	 */
	@Nullable
	public String getPropertyUpdateValue(@NotNull ScriptingProperty property) {
		// With no editor open, nothing is set.
		if (stepsComposite == null || stepsComposite.isDisposed()) {
			return null;
		}
		for (ActionEditorComposite step : stepsComposite.getSteps()) {
			if (!(step instanceof ChangeActionEditorComposite)) {
				continue;
			}
			for (OperationRowComposite row : ((ChangeActionEditorComposite) step).getOperations()) {
				if (!(row.getOperationSettings() instanceof UpdateOperationRowSettings)) {
					continue;
				}
				UpdateOperationRowSettings settings = (UpdateOperationRowSettings) row.getOperationSettings();
				Combo combo = settings.getPropertyCombo();
				int index = combo.getSelectionIndex();
				// Properties are matched by the text shown in the combo. The first matching row,
				// top to bottom, gives the value.
				if (index >= 0 && property.description().equals(combo.getItem(index))) {
					Object value = settings.getValue();
					// A value is turned into text, and a missing value gives null.
					return value != null ? value.toString() : null;
				}
			}
		}
		return null;
	}
}
