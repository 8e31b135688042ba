/*
 * Wires one operation row's widgets to its editor: the add and delete buttons forward to the
 * parent ChangeActionEditorComposite, and picking a different action in the combo swaps the row's
 * operation, rebuilds its settings panel on a later UI pass and then saves the rule. The
 * controller creates the OperationRowComposite as a child of parentView, and every listener closes
 * over that row.
 */
package com.selsavio.plugins.scripting.automation.ui;

import com.selsavio.base.SwtThread;
import com.selsavio.cordage.plugins.scripting.model.ActionOperation;
import com.selsavio.cordage.plugins.scripting.model.OperationAutomationRuleNode;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OperationRowController {
	@NotNull private ChangeActionEditorComposite parentView;
	@NotNull private OperationRowComposite operationRowComposite;
	
	public OperationRowController(@NotNull ChangeActionEditorComposite parentView, @NotNull final ActionOperation operationType, @Nullable OperationAutomationRuleNode node) {
		this.parentView = parentView;
		
		operationRowComposite = new OperationRowComposite(parentView, SWT.NONE, operationType, node);
		operationRowComposite.getBtnAdd().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// Hands the parent this row's current operation rather than a fixed default, so it
				// reflects any earlier combo change.
				OperationRowController.this.parentView.addOperation(operationRowComposite.getOperation());
			}
		});
		
		operationRowComposite.getBtnDelete().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				OperationRowController.this.parentView.removeOperation(operationRowComposite);
			}
		});
		
		operationRowComposite.getActionCombo().addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// The selection index is used directly as an index into getActionComboOptions, so
				// the combo items and that list must stay in the same order.
				ActionOperation newOperation = operationRowComposite.getActionComboOptions().get(operationRowComposite.getActionCombo().getSelectionIndex());
				
				// Re-selecting the operation already set (the same object) returns early, so no
				// rebuild or save happens.
				if (operationRowComposite.getOperation() == newOperation) {
					return;
				}
				
				// The operation is updated at once, while the widgets are rebuilt only later in
				// the deferred runnable.
				operationRowComposite.setOperation(newOperation);
				
				// The rebuild is queued to run after this event returns, and the row may be
				// deleted before then, hence the disposed check first.
				SwtThread.asyncExec(new Runnable() {
					public void run() {
						if (operationRowComposite.isDisposed()) {
							return;
						}
						
						// Old settings are removed and the row and its parent are laid out before
						// the new settings are built.
						operationRowComposite.removeSettings();
						operationRowComposite.layout(true);
						operationRowComposite.getParent().layout(true);
						
						//reset the node and create an empty one
						operationRowComposite.setNode(null);
						operationRowComposite.createActionSettings();
						
						operationRowComposite.layout(true);
						operationRowComposite.getParent().layout(true);

						//save the rule once the settings are rebuilt
						CreateAutomationRuleShellController.getInstance().saveRule();
					}
				});
			}
		});
	}

	@NotNull
	public OperationRowComposite getOperationRowComposite() {
		return operationRowComposite;
	}
	
}
