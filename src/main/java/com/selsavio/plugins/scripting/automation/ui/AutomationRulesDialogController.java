/*
 * Shows the automation rule names from AutomationRuleManager in one reusable window, with buttons
 * to add, edit, remove and close. The shell is built on first show, rebuilt if it was disposed,
 * and refilled each time it is shown. The single instance registers for
 * AutomationRuleDidChangeNotification when it is made, and handleRuleChange refills the list on
 * the SWT thread. As a result, New and Remove change rules only through the manager and rely on
 * that notification to update the list. Edit, double-click and New open rules by name in
 * CreateAutomationRuleShellController.
 */
package com.selsavio.plugins.scripting.automation.ui;

import com.selsavio.base.MainFrame;
import com.selsavio.cordage.automation.Rule;
import com.selsavio.cordage.notificationcenter.Notification;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.plugins.automation.AutomationRule;
import com.selsavio.cordage.plugins.automation.AutomationRuleManager;
import com.selsavio.cordage.util.CallbackTarget;
import com.selsavio.base.SwtThread;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The window listing the automation rules, from which rules are made, opened in the rule editor
 * and removed. The list follows AutomationRuleDidChangeNotification.
 */
public class AutomationRulesDialogController {

	/**
	 * Made on the first getInstance call; that same call registers the notification observer.
	 */
	@Nullable private static AutomationRulesDialogController instance;

	@Nullable private Shell shell;
	@Nullable private List ruleList;

	private AutomationRulesDialogController() {
		// The method is named by a string, which must match handleRuleChange below.
		NotificationCenter.defaultCenter().addObserver(this, "handleRuleChange",
				AutomationRuleManager.AutomationRuleDidChangeNotification, null);
	}

	@NotNull
	public static synchronized AutomationRulesDialogController getInstance() {
		if (instance == null) {
			instance = new AutomationRulesDialogController();
		}
		return instance;
	}

	public void setVisible(boolean visible) {
		// Hiding keeps the shell and list so the next show reuses them.
		if (!visible) {
			if (shell != null && !shell.isDisposed()) {
				shell.setVisible(false);
			}
			return;
		}
		if (shell == null || shell.isDisposed()) {
			createShell();
		}
		// fillList does nothing while the list is missing or disposed, so changes made before this
		// point show up only through this refill.
		fillList();
		shell.open();
	}

	/**
	 * Makes a rule named "New Rule" ("New Rule 2", ... when taken) and opens it in the editor.
	 */
	public void doNewRule() {
		AutomationRuleManager manager = AutomationRuleManager.getInstance();
		String name = "New Rule";
		// Example: with "New Rule" and "New Rule 2" taken, the loop tries 2, then 3, and settles
		// on "New Rule 3".
		for (int n = 2; manager.getRuleByName(name) != null; n++) {
			name = "New Rule " + n;
		}
		// Saved before the editor opens, so the editor finds the rule by this name.
		manager.saveRule(new AutomationRule(name));
		CreateAutomationRuleShellController.getInstance().openWindow(name);
	}

	@CallbackTarget
	public void handleRuleChange(@NotNull Notification notification) {
		// fillList touches widgets, so it runs through SwtThread.asyncExec instead of on the
		// thread that posted.
		SwtThread.asyncExec(new Runnable() {
			@Override
			public void run() {
				fillList();
			}
		});
	}

	private void fillList() {
		if (ruleList == null || ruleList.isDisposed()) {
			return;
		}
		// The list is rebuilt in full, so any selection is lost after each change.
		ruleList.removeAll();
		for (Rule rule : AutomationRuleManager.getInstance().getRules()) {
			// Each Rule from the manager is cast to AutomationRule; any other kind would throw
			// ClassCastException.
			ruleList.add(((AutomationRule) rule).getName());
		}
	}

	@Nullable
	private String selectedRuleName() {
		// getSelectionIndex is -1 when no row is selected.
		if (ruleList == null || ruleList.getSelectionIndex() < 0) {
			return null;
		}
		return ruleList.getItem(ruleList.getSelectionIndex());
	}

	private void createShell() {
		shell = new Shell(MainFrame.getShell(), SWT.TITLE | SWT.CLOSE | SWT.RESIZE);
		shell.setText("Automation Rules");
		shell.setLayout(new GridLayout(1, false));

		ruleList = new List(shell, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
		GridData listData = new GridData(SWT.FILL, SWT.FILL, true, true);
		listData.widthHint = 300;
		listData.heightHint = 250;
		ruleList.setLayoutData(listData);
		// DefaultSelection fires on a double-click or Return on a row.
		ruleList.addListener(SWT.DefaultSelection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				editSelected();
			}
		});

		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		buttons.setLayout(new GridLayout(4, true));
		button(buttons, "New").addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doNewRule();
			}
		});
		button(buttons, "Edit").addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				editSelected();
			}
		});
		button(buttons, "Remove").addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String name = selectedRuleName();
				AutomationRule rule = name != null ? AutomationRuleManager.getInstance().getRuleByName(name) : null;
				if (rule != null) {
					// The list is not updated here; it refreshes when the manager's change
					// notification arrives.
					AutomationRuleManager.getInstance().deleteRule(rule);
				}
			}
		});
		button(buttons, "Close").addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setVisible(false);
			}
		});
		shell.pack();
	}

	private void editSelected() {
		String name = selectedRuleName();
		if (name != null) {
			CreateAutomationRuleShellController.getInstance().openWindow(name);
		}
	}

	@NotNull
	private static Button button(@NotNull Composite parent, @NotNull String text) {
		Button b = new Button(parent, SWT.PUSH);
		b.setText(text);
		b.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return b;
	}
}
