package com.selsavio.plugins.scripting.automation.ui;

import com.selsavio.base.SwtThread;
import com.selsavio.cordage.plugins.scripting.model.BaseAutomationRuleNode;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.ui.Images;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One step of the automation rule editor: a title row (icon, title and, for steps that can be
 * removed, a close button) above the step's own controls. The step hands the rule the nodes it
 * stands for.
 */
public abstract class ActionEditorComposite extends Composite {

	@NotNull private final AutomationRuleStepsComposite stepsComposite;
	@Nullable private Control closeBtn;

	public ActionEditorComposite(@NotNull AutomationRuleStepsComposite parent, int style) {
		super(parent, style);
		this.stepsComposite = parent;
		// Each step fills the width of the steps composite and keeps its own height.
		setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
	}

	/**
	 * Adds the title row.
	 * @param iconPath resource path of the icon
	 * @param closable true to add a close button that removes the step from the rule
	 */
	protected void createTitle(@NotNull String iconPath, @NotNull String title, boolean closable) {
		Composite titleComposite = new Composite(this, SWT.NONE);
		// Spans every column of the subclass's GridLayout; a layout set after createTitle is not
		// seen here, and the row spans one column.
		int span = getLayout() instanceof GridLayout ? ((GridLayout) getLayout()).numColumns : 1;
		titleComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, span, 1));
		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 3;
		layout.marginWidth = 5;
		titleComposite.setLayout(layout);

		Label icon = new Label(titleComposite, SWT.NONE);
		icon.setImage(Images.imageWithName(iconPath));
		Label text = new Label(titleComposite, SWT.NONE);
		text.setText(title);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		if (closable) {
			// On Mac an image label, elsewhere a push button; both act on mouse down, since a
			// Label sends no selection events.
			if (CoreUtil.isMac()) {
				Label close = new Label(titleComposite, SWT.NONE);
				close.setImage(Images.imageWithName("/com/selsavio/images/icons/minus-icon.png"));
				closeBtn = close;
			} else {
				Button close = new Button(titleComposite, SWT.PUSH);
				close.setText("x");
				closeBtn = close;
			}
			closeBtn.setToolTipText("Remove this step");
			closeBtn.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseDown(MouseEvent e) {
					// Removed after the button has finished handling the click.
					SwtThread.asyncExec(new Runnable() {
						@Override
						public void run() {
							// The step may already have been disposed when the deferred run comes.
							if (!isDisposed()) {
								getRuleStepsComposite().removeAction(ActionEditorComposite.this);
							}
						}
					});
				}
			});
		}
	}

	/**
	 * The close button of the title row; null when the step cannot be removed.
	 */
	@Nullable
	public Control getCloseBtn() {
		return closeBtn;
	}

	/**
	 * The nodes the step stands for, built from its current controls.
	 */
	@NotNull
	public abstract List<BaseAutomationRuleNode> getRuleNodesList();

	@NotNull
	public AutomationRuleStepsComposite getRuleStepsComposite() {
		return stepsComposite;
	}
}
