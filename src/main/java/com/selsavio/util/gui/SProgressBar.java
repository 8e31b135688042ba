/*
 * Wraps an SWT ProgressBar inside a composite, forwarding range and selection calls to the inner
 * bar stored in `control`. Switching indeterminate mode throws that bar away and builds a new one,
 * with the base style kept in `style`.
 */
package com.selsavio.util.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ProgressBar;

public class SProgressBar extends SwtExtendedControl {

	private boolean indeterminate;
	private int style;

	public SProgressBar(Composite parent, int style) {
		super(parent, SWT.NONE);
		this.style = style;
		this.control = new ProgressBar(this, this.style);
		initialize();
		
	}

	/**
	 * SWT clamps the selection to the range, so calling this at the maximum (100 of 100) leaves it
	 * at 100.
	 */
	public void increment() {
		int value = getSelection();
		setSelection(value + 1);
	}

	public boolean isIndeterminate() {
		return indeterminate;
	}

	public int getMaximum() {
		return ((ProgressBar)this.control).getMaximum();
	}

	public int getMinimum() {
		return ((ProgressBar)this.control).getMinimum();
	}

	public int getSelection() {
		return ((ProgressBar)this.control).getSelection();
	}

	public void setIndeterminate(boolean indeterminate) {
		
		// Returning early avoids rebuilding the bar when the mode is unchanged.
		if (this.indeterminate == indeterminate)
			return;
		
		this.indeterminate = indeterminate;
		// the indeterminate style can only be set at creation, so the bar is recreated
		this.control.dispose();
		// Always starting from the stored base style means turning the mode off drops
		// INDETERMINATE again, e.g. SMOOTH to SMOOTH|INDETERMINATE and back to SMOOTH.
		int newStyle = this.style | (indeterminate ? SWT.INDETERMINATE : 0);
		// The new bar starts with SWT's default range and selection, so callers must set them
		// again.
		this.control = new ProgressBar(this, newStyle);
		controlResized();
		this.layout();
	}

	public void setMaximum(int maximum) {
		((ProgressBar)this.control).setMaximum(maximum);
	}

	public void setMinimum(int minimum) {
		((ProgressBar)this.control).setMinimum(minimum);
	}

	public void setSelection(int selection) {
		((ProgressBar)this.control).setSelection(selection);
	}

}
