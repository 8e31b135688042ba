/*
 * Filter step panel that shows a title row above a PredicateEditor and turns the editor's
 * predicate into a PredicateAutomationRuleNode of the given type when the rule's nodes are
 * gathered. The constructor builds the widgets first and creates the node afterwards.
 * getRuleNodesList copies the current predicate text into that node on every call. A paint
 * listener draws a two-tone divider line across the panel.
 */
package com.selsavio.plugins.scripting.automation.ui;

import com.swtdesigner.SWTResourceManager;
import com.selsavio.cordage.plugins.scripting.model.AutomationAction;
import com.selsavio.cordage.plugins.scripting.model.BaseAutomationRuleNode;
import com.selsavio.cordage.plugins.scripting.model.PredicateAutomationRuleNode;
import com.selsavio.jyinterface.Jyb;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.PredicateEditor;
import org.jetbrains.annotations.NotNull;

public class PredicateEditorFilterComposite extends ActionEditorComposite {
	protected AutomationRuleStepsComposite ruleStepsComposite;
	@NotNull private PredicateEditor predicateEditor;
	@NotNull private String id;
	@NotNull private PredicateAutomationRuleNode node; 
	@NotNull private Composite bottomComposite;

	/**
	 * Create the composite.
	 */
	public PredicateEditorFilterComposite(@NotNull AutomationRuleStepsComposite parent, int style, @NotNull String title, @NotNull String type) {
		super(parent, style);
		this.ruleStepsComposite = parent;
		
		id = Jyb.getInstance().getOrderUtil().generateUniqueId();
		
		// node is created only after initView returns, so nothing initView sets up may use it
		// during construction.
		initView(title);
		
		node = new PredicateAutomationRuleNode(type);
	}
	
	private void initView(@NotNull String title) {
		GridLayout gl = new GridLayout(1, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.verticalSpacing = 0;
		setLayout(gl);
		
		// The icon is always the first FILTER_ORDERS icon, whatever type is passed; only the title
		// text varies.
		createTitle(AutomationAction.FILTER_ORDERS.getIcons()[0], title, true);
		
		bottomComposite = new Composite(this, SWT.NONE);
		GridData bottomComposite_gd = new GridData(SWT.FILL, SWT.TOP, true, false);
		bottomComposite_gd.verticalIndent = 2;
		bottomComposite.setLayoutData(bottomComposite_gd);
		GridLayout bottomComposite_gl = new GridLayout(1, false);
		bottomComposite_gl.verticalSpacing = 0;
		bottomComposite_gl.horizontalSpacing = 0;
		bottomComposite_gl.marginWidth = 0;
		bottomComposite_gl.marginHeight = 0;
		// The top and bottom margins of -1 extend the predicate editor one pixel past the bottom
		// composite's client area on each side.
		bottomComposite_gl.marginTop = -1;
		bottomComposite_gl.marginBottom = -1;
		bottomComposite.setLayout(bottomComposite_gl);
		
		predicateEditor = new PredicateEditor(bottomComposite, SWT.NONE);
		GridData predicateGd = new GridData(SWT.FILL, SWT.TOP, true, false);
		predicateEditor.setLayoutData(predicateGd);
		
		addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				// A darker gray line at y=24 and a lighter one at y=25, each running from x=0
				// across the full width from getBounds, form a 2-pixel divider; these y values are
				// fixed and do not follow the title's size.
				e.gc.setLineWidth(1);
				e.gc.setForeground(SWTResourceManager.getColor(186, 186, 186));
				e.gc.drawLine(0, 24, getBounds().width, 24);
				e.gc.setForeground(SWTResourceManager.getColor(247, 247, 247));
				e.gc.drawLine(0, 25, getBounds().width, 25);
			}
		});
	}

	@NotNull
	public PredicateEditor getPredicateEditor() {
		return predicateEditor;
	}

	@Override
	@NotNull
	public List<BaseAutomationRuleNode> getRuleNodesList() {
		List<BaseAutomationRuleNode> filters = new ArrayList<BaseAutomationRuleNode>();

		// Each call overwrites the node's predicate with the editor's current text and returns a
		// new one-element list holding that same node object, so lists returned earlier also see
		// the new predicate.
		node.setPredicate(predicateEditor.getPredicate().predicateFormat());		
		filters.add(node);
		
		return filters;
	}

	@Override
	@NotNull
	public AutomationRuleStepsComposite getRuleStepsComposite() {
		return ruleStepsComposite;
	}

}
