/*
 * Creates the trigger editor composite with a border and ties its combo to rule saving. Any change
 * to the trigger selection calls the shared rule-shell controller's saveRule, so the stored rule
 * follows the combo without a separate save step.
 */
package com.selsavio.plugins.scripting.automation.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.jetbrains.annotations.NotNull;

public class TriggerEditorController {
    @NotNull
    private TriggerEditorComposite view;

    /**
     * Create a new trigger editor controller.
     */
    public TriggerEditorController(@NotNull AutomationRuleStepsComposite parent) {
        view = new TriggerEditorComposite(parent, SWT.BORDER);
        wireEvents();
    }

    private void wireEvents() {
        view.getTriggerCombo().addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                CreateAutomationRuleShellController.getInstance().saveRule();
            }
        });
    }

    @NotNull
    public TriggerEditorComposite getView() {
        return view;
    }
}
