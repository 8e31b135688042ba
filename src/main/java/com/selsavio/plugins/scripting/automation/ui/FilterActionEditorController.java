/*
 * Base controller for a filter step in the automation rule editor. Subclasses supply the title,
 * the node type, a default predicate and the properties that can be filtered on. The constructor
 * gets the predicate editor from the view and registers one row template for compound predicates
 * plus one per property. It then applies the starting predicate and attaches a selection listener;
 * from then on, each edit resizes the rule steps area and saves the rule. Every resize of the view
 * refreshes the editor's layout, and a first height update is deferred with SwtThread.asyncExec.
 */
package com.selsavio.plugins.scripting.automation.ui;

import com.selsavio.base.SwtThread;
import com.selsavio.cordage.automation.ui.PredicateEditorBuilder;
import com.selsavio.orders.scripting.ScriptingProperty;
import com.selsavio.ui.automation.PredicateEditorBuilderImpl;

import java.util.EnumSet;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.predicateeditor.CompoundPredicateEditorRowTemplateBuilder;
import org.eclipse.swt.widgets.PredicateEditor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class FilterActionEditorController extends ActionEditorController {

	@NotNull
	protected PredicateEditor predicateEditor;

	public FilterActionEditorController(@NotNull AutomationRuleStepsComposite parent, @Nullable String predicate) {
		super(parent);
		predicateEditor = getView().getPredicateEditor();
		// Each resize of the view asks the predicate editor to refresh its layout, so its rows
		// follow the new size.
		view.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				predicateEditor.refreshLayout();
			}
		});
		addPredicateEditorRowTemplates();

		// A null predicate means no stored filter, so the subclass default is shown instead. In
		// both cases the editor holds its predicate before any selection listener exists, so
		// loading it cannot reach handlePredicateChanged and its save.
		if (predicate == null) {
			predicateEditor.setPredicateWithFormat(getDefaultPredicate()); // must do this before selection listener
		} else {
			predicateEditor.setPredicateWithFormat(predicate); // must do this before selection listener
		}

		predicateEditor.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handlePredicateChanged();
			}
		});

		// The height update is queued rather than run now, so it happens after this constructor
		// and pack have finished. By then the view may already be disposed, which
		// updateCompositeHeight checks for.
		SwtThread.asyncExec(new Runnable() {
			@Override
			public void run() {
				updateCompositeHeight();
			}
		});

		view.pack();
	}

	/**
	 * Runs on every selection event from the predicate editor. The steps area height is recomputed
	 * first, then the whole rule is saved through the shared shell controller.
	 */
	protected void handlePredicateChanged() {
		updateCompositeHeight();

		// save after changing it
		CreateAutomationRuleShellController.getInstance().saveRule();
	}

	@NotNull
	protected abstract String getDefaultPredicate();

	@Override
	protected PredicateEditorFilterComposite createView(@NotNull AutomationRuleStepsComposite parent) {
		return new PredicateEditorFilterComposite(parent, SWT.BORDER, getTitle(), getNodeType());
	}

	@NotNull
	protected abstract String getNodeType();

	@NotNull
	protected abstract String getTitle();

	private void updateCompositeHeight() {
		// make sure composite is still alive,
		// we may have closed before asyncExec was called
		if (view.isDisposed() || predicateEditor.isDisposed()) {
			return;
		}

		// reset the size to what it should be
		ruleStepsComposite.updateHeight();
	}

	/**
	 * Registers the compound template first, then one template per property in getProperties order
	 * through a builder that wraps the editor. It ends with setRowTemplates. The constructor calls
	 * this before any predicate is set on the editor.
	 */
	private void addPredicateEditorRowTemplates() {
		addRowTemplateForCompoundPredicates();

		PredicateEditorBuilder builder = new PredicateEditorBuilderImpl(predicateEditor);
		for (ScriptingProperty p : getProperties()) {
			p.addRowTemplateToPredicateEditor(builder);
		}
		predicateEditor.setRowTemplates();
	}

	@NotNull
	protected abstract List<ScriptingProperty> getProperties();

	private void addRowTemplateForCompoundPredicates() {
		predicateEditor.addRowTemplate(new CompoundPredicateEditorRowTemplateBuilder()
				.withCompoundTypes(EnumSet.allOf(PredicateEditor.CompoundPredicateType.class)).build());
	}

	/**
	 * createView in this class returns a PredicateEditorFilterComposite, which is the type this
	 * cast expects.
	 */
	@NotNull
	public PredicateEditorFilterComposite getView() {
		return (PredicateEditorFilterComposite) view;
	}

}
