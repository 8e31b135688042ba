/*
 * One operation row inside a change action editor. It holds an action combo listing the operations
 * that belong to the editor's action, a settings area chosen by the current operation, and add and
 * delete controls. The constructor stores parent, operation and node before building, because the
 * combo and settings code read them, and it fails when no settings were created for the operation.
 * Settings come either straight from an OperationRowSettings subclass or through a controller that
 * builds and wires them. The add and delete controls live in a separate composite owned by the
 * parent editor.
 */
package com.selsavio.plugins.scripting.automation.ui;

import com.google.common.base.Preconditions;
import com.selsavio.cordage.plugins.scripting.model.ActionOperation;
import com.selsavio.cordage.plugins.scripting.model.OperationAutomationRuleNode;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.ui.Images;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OperationRowComposite extends Composite {

	@NotNull
	protected Combo inputs;

	@NotNull
	protected Combo actionCombo;

	@NotNull
	private ChangeActionEditorComposite changeActionEditor;

	@NotNull
	private Control btnDelete;

	@NotNull
	private Control btnAdd;

	@NotNull
	protected ActionOperation operation;

	@NotNull
	protected OperationRowSettings operationSettings;

	@Nullable
	protected OperationAutomationRuleNode node;

	@NotNull
	protected Composite btnsComposite;

	public OperationRowComposite(@NotNull ChangeActionEditorComposite parent, int style, @NotNull ActionOperation operation, @Nullable OperationAutomationRuleNode node) {
		super(parent, style);
		changeActionEditor = parent;
		this.operation = operation;
		this.node = node;
		createContents();
		// operationSettings stays null when createActionSettings has no branch for the operation,
		// and this check then throws NullPointerException.
		Preconditions.checkNotNull(operationSettings);
	}

	/**
	 * Create contents of the row.
	 */
	private void createContents() {
		GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		setLayoutData(gd);

		// The settings classes create their widgets with this row as parent, so those widgets
		// share this five-column grid with the action combo.
		setLayout(new GridLayout(5, false));
		if (CoreUtil.isMac()) {
			setBackground(new Color(Display.getDefault(), 232, 233, 232));
		}

		createActionCombo();
		createActionSettings();
		createButtons();
	}

	private void createActionCombo() {
		actionCombo = new Combo(this, SWT.READ_ONLY);

		List<ActionOperation> items = getActionComboOptions();
		String[] stringItems = new String[items.size()];

		int index = 0;
		// selectionIndex stays -1 when the operation is not among the options, for example one of
		// the two dropped by isNotImplementedAction. SWT ignores select with an out-of-range
		// index, so the combo is left without a selection.
		int selectionIndex = -1;
		for (ActionOperation item : items) {
			stringItems[index] = item.getDescription();

			if (item == operation) {
				selectionIndex = index;
			}

			index++;
		}
		actionCombo.setItems(stringItems);
		actionCombo.select(selectionIndex);

		GridData actionComboData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		actionCombo.setLayoutData(actionComboData);
	}

	/**
	 * Options follow the declaration order of ActionOperation. An operation is kept when its
	 * parent action is the same object as the editor's action, except the two excluded by
	 * isNotImplementedAction. The combo indices follow this list order.
	 */
	public List<ActionOperation> getActionComboOptions() {
		ActionOperation[] operations = ActionOperation.values();
		List<ActionOperation> items = new ArrayList<ActionOperation>();

		for (ActionOperation o : operations) {
			if (o.getParentAction() == changeActionEditor.getAction()) {
				if (!isNotImplementedAction(o)) {
					items.add(o);
				}
			}
		}
		return items;
	}

	private boolean isNotImplementedAction(@NotNull ActionOperation o) {
		return o.equals(ActionOperation.BOX_UPDATE_FROM_BOX_PROPERTY) || o.equals(ActionOperation.BOX_UPDATE_FROM_ORDER_PROPERTY);
	}

	/**
	 * Picks the settings for the current operation. The three update operations go through
	 * controllers that handle their property combo; the others build settings directly. An
	 * operation with no branch leaves operationSettings as it was. This method reads operation and
	 * node, so setOperation and setNode only take effect on the next call.
	 */
	public void createActionSettings() {
		if (operation == ActionOperation.UPDATE) {
			UpdateOperationRowController controller = new UpdateOperationRowController(this, node);
			operationSettings = controller.getSettings();
		} else if (operation == ActionOperation.MOVE_TO) {
			operationSettings = new MoveOperationRowSettings(this, node);
		} else if (operation == ActionOperation.SHIP) {
			operationSettings = new ShipOperationRowSettings(this, node);
		} else if (operation == ActionOperation.ADD_BOX) {
			operationSettings = new AddBoxesOperationRowSettings(this, node);
		} else if (operation == ActionOperation.BOX_UPDATE) {
			BoxUpdateOperationRowController controller = new BoxUpdateOperationRowController(this, node);
			operationSettings = controller.getSettings();
		} else if (operation == ActionOperation.ITEM_UPDATE) {
			ItemUpdateOperationRowController controller = new ItemUpdateOperationRowController(this, node);
			operationSettings = controller.getSettings();
		} else if (operation == ActionOperation.MOVE_ITEM_TO) {
			operationSettings = new MoveItemOperationRowSettings(this, node);
		}
	}

	private void createButtons() {
		// The buttons composite is a child of the parent editor, not of this row, so disposing the
		// row does not remove it; removeButtons does.
		btnsComposite = new Composite(changeActionEditor, SWT.NONE);
		GridData gd = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		btnsComposite.setLayoutData(gd);
		GridLayout gl = new GridLayout(2, false);
		gl.marginHeight = 1;
		gl.horizontalSpacing = 0;
		btnsComposite.setLayout(gl);

		// On Mac the controls are labels showing icons; elsewhere they are push buttons showing
		// "-" and "+". That is why the fields and getters use Control.
		if (CoreUtil.isMac()) {
			btnsComposite.setBackground(new Color(Display.getDefault(), 235, 235, 235));
			btnDelete = new Label(btnsComposite, SWT.NONE);
			((Label) btnDelete).setImage(Images.imageWithName("/com/selsavio/images/icons/minus-icon.png"));

			btnAdd = new Label(btnsComposite, SWT.NONE);
			((Label) btnAdd).setImage(Images.imageWithName("/com/selsavio/images/icons/plus-icon.png"));
		} else {
			btnDelete = new Button(btnsComposite, SWT.PUSH);
			((Button) btnDelete).setText("-");
			btnAdd = new Button(btnsComposite, SWT.PUSH);
			((Button) btnAdd).setText("+");
		}
	}

	@NotNull
	public Control getBtnDelete() {
		return btnDelete;
	}

	@NotNull
	public Control getBtnAdd() {
		return btnAdd;
	}

	public void removeButtons() {
		btnsComposite.dispose();
	}

	@NotNull
	public Combo getActionCombo() {
		return actionCombo;
	}

	public void removeSettings() {
		operationSettings.removeSettings();
	}

	@NotNull
	public ActionOperation getOperation() {
		return operation;
	}

	/**
	 * Only stores the operation; the settings area is not rebuilt here.
	 */
	public void setOperation(@NotNull ActionOperation operation) {
		this.operation = operation;
	}

	/**
	 * Each call builds the node from the current settings widgets.
	 */
	@NotNull
	public OperationAutomationRuleNode getOperationRuleNode() {
		return operationSettings.getNode();
	}

	@NotNull
	public ChangeActionEditorComposite getChangeActionEditor() {
		return changeActionEditor;
	}

	@NotNull
	public OperationRowSettings getOperationSettings() {
		return operationSettings;
	}

	public void setNode(@NotNull OperationAutomationRuleNode node) {
		this.node = node;
	}

}
