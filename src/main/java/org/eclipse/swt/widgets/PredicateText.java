package org.eclipse.swt.widgets;

/**
 * Text field holding the value of a comparison row in the predicate editor.
 */
public class PredicateText extends Text {

	/**
	 * SWT allows subclassing Text only from the org.eclipse.swt.widgets package.
	 */
	public PredicateText(Composite parent, int style) {
		super(parent, style);
	}
}
