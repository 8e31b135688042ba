package com.selsavio.plugins.scripting.automation.ui;

import com.selsavio.cordage.plugins.scripting.model.AutomationAction;
import com.selsavio.cordage.plugins.scripting.model.BaseAutomationRuleNode;
import com.selsavio.email.EmailerSettingsView;
import com.selsavio.email.EmailerSettingsViewController;
import com.selsavio.plugins.scripting.model.EmailAutomationRuleNode;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A step of the rule editor that sends an e-mail: the compact e-mail settings of the step's node.
 */
public class EmailActionEditorComposite extends ActionEditorComposite {

	@NotNull private final EmailAutomationRuleNode node;

	/**
	 * @param node the stored node of the step, or null for a new step
	 */
	public EmailActionEditorComposite(@NotNull AutomationRuleStepsComposite parent, int style, @Nullable EmailAutomationRuleNode node) {
		super(parent, style);
		// A new step gets a fresh node, so the field is never null and the controller below and
		// getRuleNodesList both use this same object.
		this.node = node != null ? node : new EmailAutomationRuleNode();
		GridLayout layout = new GridLayout(1, false);
		// Zero margins keep the e-mail settings flush with the step's title row.
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);
		createTitle(AutomationAction.SEND_EMAIL.getIcons()[0], "Send an Email", true);
		EmailerSettingsView view = new EmailerSettingsView(this);
		view.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		// The controller is not kept in a field. It is given this.node, not the argument, which
		// may be null.
		new EmailerSettingsViewController(view, this.node);
	}

	@NotNull
	@Override
	public List<BaseAutomationRuleNode> getRuleNodesList() {
		// A new list on each call, always holding exactly this step's one node.
		List<BaseAutomationRuleNode> nodes = new ArrayList<>();
		nodes.add(node);
		return nodes;
	}
}
