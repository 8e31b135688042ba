/*
 * Builds the context menu shown on automation-rule items of the outline: New, Edit, Duplicate,
 * Remove and Apply to Selected Orders, followed by the items the base OutlineItemMenu adds. Each
 * action identifies its rule by the text of targetItem and calls AutomationRuleManager or the rule
 * editor controllers. updateItems enables the actions according to whether the item has a parent
 * item, whether its label is one of the legacy automator labels, and whether any orders are
 * selected.
 */
package com.selsavio.ui;

import com.selsavio.cordage.plugins.automation.AutomationRule;
import com.selsavio.cordage.plugins.automation.AutomationRuleManager;
import com.selsavio.plugins.scripting.automation.ui.AutomationRulesDialogController;
import com.selsavio.plugins.scripting.automation.ui.CreateAutomationRuleShellController;
import com.selsavio.ui.orders.OrdersController;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.MenuItem;
import org.jetbrains.annotations.NotNull;

public class AutomationRulesItemMenu extends OutlineItemMenu {
    @NotNull
    private static final Logger log = Logger.getLogger(AutomationRulesItemMenu.class);

    /**
     * Kept as fields so updateItems can enable or disable them for each target item.
     */
    @NotNull MenuItem editItem;
    @NotNull MenuItem duplicateItem;
    @NotNull MenuItem removeItem;
    @NotNull MenuItem applyItem;

    public AutomationRulesItemMenu(OutlineView outlineView) {
        super(outlineView);
    }

    @Override
    protected void initItems() {
        // updateItems here does not change New.
        createItem("New", new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                AutomationRulesDialogController.getInstance().doNewRule();
            }
        });
        new MenuItem(this, SWT.SEPARATOR);
        editItem = createItem("Edit", new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                // Legacy items can be enabled for Edit, but this handler does nothing for them.
                if (isLegacyAutomationItem()) return;
                CreateAutomationRuleShellController.getInstance().openWindow(getRuleName());
            }
        });
        duplicateItem = createItem("Duplicate", new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                // The rule is looked up by the item's label; if none matches, nothing happens.
                // Errors from duplicating or opening the copy are logged, not shown.
                AutomationRule rule = AutomationRuleManager.getInstance().getRuleByName(getRuleName());
                if (rule != null) {
                    try {
                        rule = AutomationRuleManager.getInstance().duplicateRule(rule);
                        // The editor opens on the copy's name, not the original's.
                        CreateAutomationRuleShellController.getInstance().openWindow(rule.getName());
                    } catch (Exception ex) {
                        log.error("Failed to save duplicated rule", ex);
                    }
                }
            }
        });
        removeItem = createItem("Remove", new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                // Deletes at once, with no confirmation in this handler.
                AutomationRule rule = AutomationRuleManager.getInstance().getRuleByName(getRuleName());
                if (rule != null)
                    AutomationRuleManager.getInstance().deleteRule(rule);
            }
        });
        applyItem = createItem("Apply to Selected Orders", new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                AutomationRuleManager.getInstance().executeRule(OrdersController.getInstance().getSelectedOrderPKs(),
                        getRuleName());
            }
        });
        new MenuItem(this, SWT.SEPARATOR);

        // Base items are added after this menu's own, below the second separator.
        super.initItems();
    }

    private String getRuleName() {
        return targetItem.getText();
    }

    @Override
    protected void updateItems() {
        super.updateItems();

        // Items without a parent item, and items with a legacy label, never count as rules.
        boolean isRuleItem = targetItem.getParentItem() != null && !isLegacyAutomationItem();

        editItem.setEnabled(targetItem.getParentItem() != null);
        duplicateItem.setEnabled(isRuleItem);
        removeItem.setEnabled(isRuleItem);
        // Apply also needs a selection in OrdersController, checked each time the menu updates.
        applyItem.setEnabled(isRuleItem && OrdersController.getInstance().hasOrdersSelected());
    }

    private boolean isLegacyAutomationItem() {
        return RSOutlineViewController.LEGACY_AUTOMATOR_LABELS.contains(targetItem.getText());
    }

}
