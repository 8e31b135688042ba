/*
 * Builds the first step of the automation rule editor: a titled panel with a read-only combo
 * listing each AutomationTrigger description in enum order. Because the combo follows enum order,
 * a selection index maps straight back to its constant. getTrigger reads that index, and
 * getRuleNodesList writes the result into the one TriggerAutomationRuleNode this composite holds,
 * then returns it in a new one-element list on each call. A paint listener draws two separator
 * lines under the title. The constructor calls createContents, so triggerCombo exists before any
 * getter can run.
 */
package com.selsavio.plugins.scripting.automation.ui;

import com.swtdesigner.SWTResourceManager;
import com.selsavio.cordage.plugins.automation.AutomationTrigger;
import com.selsavio.cordage.plugins.scripting.model.BaseAutomationRuleNode;
import com.selsavio.cordage.plugins.scripting.model.TriggerAutomationRuleNode;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.jyinterface.Jyb;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;

public class TriggerEditorComposite extends ActionEditorComposite {
    @NotNull
    private String id = Jyb.getInstance().getOrderUtil().generateUniqueId();

    @NotNull
    private TriggerAutomationRuleNode node = new TriggerAutomationRuleNode();

    @NotNull
    private Combo triggerCombo;

    /**
     * Create a new trigger editor composite.
     */
    public TriggerEditorComposite(@NotNull AutomationRuleStepsComposite parent, int style) {
        super(parent, style);
        // Runs after the super constructor because it sets this composite's layout and adds child
        // controls to it.
        createContents();
    }

    /**
     * Create the title section and the combo box used to
     * select which trigger starts this rule.
     */
    private void createContents() {
        // Setup this composite's layout.
        GridLayout gl = new GridLayout(1, false);
        gl.verticalSpacing = 0;
        gl.horizontalSpacing = 0;
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        setLayout(gl);

        // The background is changed only on Mac, to a light grey (235, 235, 235).
        if(CoreUtil.isMac()) {
            setBackground(new Color(Display.getDefault(), 235, 235, 235));
        }

        createTitle("/com/selsavio/images/icons/flag-icon.png", "Start with", false);

        Composite bottomComposite = new Composite(this, SWT.NONE);
        GridData bottomComposite_gd = new GridData(SWT.FILL, SWT.TOP, true, false);
        bottomComposite_gd.verticalIndent = 2;
        bottomComposite.setLayoutData(bottomComposite_gd);
        GridLayout bottomComposite_gl = new GridLayout(1, false);
        bottomComposite_gl.verticalSpacing = 0;
        bottomComposite_gl.horizontalSpacing = 0;
        bottomComposite_gl.marginHeight = 5;
        bottomComposite.setLayout(bottomComposite_gl);

        // READ_ONLY keeps the user to the listed items, so any selection index refers to one of
        // the triggers.
        triggerCombo = new Combo(bottomComposite, SWT.READ_ONLY);

        AutomationTrigger triggers[] = AutomationTrigger.values();
        String triggerItems[] = new String[triggers.length];

        // Items are built in values() order, and getTrigger relies on that same order to turn an
        // index back into a trigger.
        for(int i = 0; i < triggers.length; i++) {
            triggerItems[i] = triggers[i].description;
        }

        triggerCombo.setItems(triggerItems);
        // Starting at index 0 means getSelectionIndex is not -1 at first. A -1 would make
        // values()[-1] in getTrigger throw.
        triggerCombo.select(0);

        GridData combo_gd = new GridData(SWT.CENTER, SWT.CENTER, true, true);
        triggerCombo.setLayoutData(combo_gd);

        addPaintListener(new PaintListener() {
            @Override
            public void paintControl(PaintEvent e) {
                // Line below title
                e.gc.setLineWidth(1);
                // The grey line at y=24 and the lighter line at y=25 below it span the full width
                // and form a two-tone rule under the title.
                e.gc.setForeground(SWTResourceManager.getColor(186, 186, 186));
                e.gc.drawLine(0, 24, getBounds().width, 24);

                // Line below large composite
                 e.gc.setForeground(SWTResourceManager.getColor(247, 247, 247));
                 e.gc.drawLine(0, 25, getBounds().width, 25);
            }
        });
    }

    @NotNull
    public AutomationTrigger getTrigger() {
        // Index into values() in combo order. For example, selection index 2 gives the third
        // declared trigger.
        return AutomationTrigger.values()[triggerCombo.getSelectionIndex()];
    }

    @NotNull
    public Combo getTriggerCombo() {
        return triggerCombo;
    }

    @Override
    @NotNull
    public List<BaseAutomationRuleNode> getRuleNodesList() {
        // The trigger is copied into the node only here, at read time, so the returned node
        // matches the combo as it is now.
        node.setTrigger(getTrigger());
        List<BaseAutomationRuleNode> triggerNodes = new ArrayList<>();
        triggerNodes.add(node);
        return triggerNodes;
    }
}
