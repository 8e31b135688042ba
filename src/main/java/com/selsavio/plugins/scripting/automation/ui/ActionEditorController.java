package com.selsavio.plugins.scripting.automation.ui;

import org.jetbrains.annotations.NotNull;

/**
 * Controller of one step of the rule editor; it makes the step's view in the steps composite.
 */
public abstract class ActionEditorController {

	@NotNull protected final AutomationRuleStepsComposite ruleStepsComposite;
	@NotNull protected final ActionEditorComposite view;

	public ActionEditorController(@NotNull AutomationRuleStepsComposite parent) {
		this.ruleStepsComposite = parent;
		// createView runs from this constructor, before any subclass constructor body, so subclass
		// fields assigned there are still unset when it runs.
		this.view = createView(parent);
	}

	/**
	 * Makes the view of the step; called once, from the constructor.
	 */
	protected abstract ActionEditorComposite createView(@NotNull AutomationRuleStepsComposite parent);

	@NotNull
	public ActionEditorComposite getView() {
		return view;
	}
}
