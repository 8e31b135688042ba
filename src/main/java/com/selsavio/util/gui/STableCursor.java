/*
 * Makes a TableCursor that draws its cell in the platform's list-selection colours, so the cursor
 * cell looks like a selected row.
 */
package com.selsavio.util.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableCursor;
import org.eclipse.swt.widgets.Table;

public class STableCursor extends TableCursor {
	static final int BACKGROUND = SWT.COLOR_LIST_SELECTION;
	static final int FOREGROUND = SWT.COLOR_LIST_SELECTION_TEXT;

	public STableCursor(Table parent, int style) {
		super(parent, style);
		
		// System colours belong to the display, so this cursor need not dispose them.
		setBackground(getDisplay().getSystemColor(BACKGROUND));
		setForeground(getDisplay().getSystemColor(FOREGROUND));
	}
	
	@Override
	protected void checkSubclass() {
		// Allow subclassing of external classes
	}
	
}
