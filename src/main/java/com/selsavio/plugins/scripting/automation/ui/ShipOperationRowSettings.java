/*
 * Settings for a ship-order row, which has no editable values. createContents adds three empty
 * labels (grey background on macOS), removeSettings disposes them, and getNode returns the node
 * after giving it a fresh empty parameter map, so the ship action carries no parameters.
 */
package com.selsavio.plugins.scripting.automation.ui;

import com.selsavio.cordage.plugins.scripting.model.OperationAutomationRuleNode;
import com.selsavio.cordage.util.CoreUtil;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ShipOperationRowSettings extends OperationRowSettings
{
    @NotNull
    private Label firstLabel;
    @NotNull
    private Label secondLabel;
    @NotNull
    private Label thirdLabel;

    /**
     * Always uses node type "action-ship-order"; a non-null node is stored in the inherited node
     * field, while null leaves that field as the base constructor set it.
     */
    public ShipOperationRowSettings(@NotNull final OperationRowComposite parent, @Nullable final OperationAutomationRuleNode node)
    {
        super(parent, "action-ship-order");

        if (node != null)
        {
            this.node = node;
        }
    }

    @Override
    protected void createContents()
    {

        if (CoreUtil.isMac())
        {
            parentOperationRow.setBackground(new Color(Display.getDefault(), 235, 235, 235));
        }

        this.firstLabel = new Label(parentOperationRow, SWT.NONE);
        this.secondLabel = new Label(parentOperationRow, SWT.NONE);
        this.thirdLabel = new Label(parentOperationRow, SWT.NONE);
    }

    @Override
    public void removeSettings()
    {
        this.firstLabel.dispose();
        this.secondLabel.dispose();
        this.thirdLabel.dispose();
    }

    @Override
    @NotNull
    public OperationAutomationRuleNode getNode()
    {
        Map<String, Object> params = new HashMap<>();
        node.setParameters(params);
        return node;
    }
}
