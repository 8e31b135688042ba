/*
 * Holds a named SWT composite and answers whether it is live, visible and in the active shell. A
 * disposed view is reported as missing.
 */
package com.selsavio.controllers;

import com.selsavio.base.SwtThread;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.Nullable;

/**
 * In an MDI application, this controller would represent a child window.
 */
public class ViewController {

	protected String viewName;
	protected Composite controlledView;

	public ViewController(final String viewName) {
		this.viewName = viewName;
	}

	public void setView(final Composite view) {
		controlledView = view;
	}

	@Nullable
	public Composite getView() {
		if (controlledView == null || controlledView.isDisposed())
			return null;
		return controlledView;
	}

	public String getViewName() {
		return viewName;
	}

	public boolean isActive() {
		// isVisible runs first, so getShell is never called on a null or disposed view.
		return isVisible() && SwtThread.getDisplay().getActiveShell() == controlledView.getShell();
	}

	public boolean isVisible() {
		return controlledView != null && !controlledView.isDisposed() && controlledView.isVisible();
	}

	public void setShellActive() {
		// controlledView must already be set, because this line has no null check.
		if (!controlledView.isVisible())
			return;
		controlledView.getShell().setActive();
	}

	public void resetViewBounds() {}
}
