/*
 * On the SWT thread, opens the rule window for a rule named "Item filter" and presses its Filter
 * Items button by firing a selection event. It then reads the rule back from
 * AutomationRuleManager. The rule must have two nodes, and the second must hold the default item
 * predicate with an empty part number.
 */
package com.selsavio.plugins.scripting.automation.ui;

import static org.junit.Assert.assertEquals;

import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.plugins.automation.AutomationRuleManager;
import com.selsavio.cordage.plugins.scripting.model.BaseAutomationRuleNode;
import com.selsavio.cordage.plugins.scripting.model.PredicateAutomationRuleNode;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rule editor's "Filter Items" button adds an item filter with its default predicate.
 */
public class ItemFilterEditorControllerTest {

	@BeforeClass
	public static void start() throws Exception {
		BehindLicenceCheck.start();
	}

	@Test
	public void aNewItemFilterStartsWithAnEmptyPartNumber() throws Exception {
		// The window and its widgets may only be touched on the SWT thread, so the whole step runs
		// there, and syncExec waits until it is done before the checks.
		SwtThread.syncExec(new Runnable() {
			public void run() {
				CreateAutomationRuleShellController.getInstance().openWindow("Item filter");
				// Only the visible Automation Rule shell is searched, so other open shells cannot
				// receive the press.
				for (Shell shell : Display.getDefault().getShells())
					if ("Automation Rule".equals(shell.getText()) && shell.isVisible())
						press(shell, "Filter Items");
			}
		});
		List<BaseAutomationRuleNode> nodes = AutomationRuleManager.getInstance().getRuleByName("Item filter").getNodes();

		// The button adds exactly one node to the rule's existing one.
		assertEquals(2, nodes.size());
		assertEquals("(PART_NUMBER ==[cd] \"\" OR FALSEPREDICATE )", ((PredicateAutomationRuleNode) nodes.get(1)).getPredicate());
	}

	/**
	 * Looks only at the shell's direct children and their children. A button nested more deeply
	 * would not be found, and nothing happens if no button matches. notifyListeners sends
	 * Selection with a null event, which runs the button's listeners the same way a click would.
	 */
	private static void press(Shell shell, String text) {
		for (Control c : shell.getChildren())
			if (c instanceof Composite)
				for (Control b : ((Composite) c).getChildren())
					if (b instanceof Button && text.equals(((Button) b).getText()))
						b.notifyListeners(SWT.Selection, null);
	}
}
