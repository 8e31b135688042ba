package org.eclipse.swt.widgets;

import org.eclipse.swt.SWT;

/**
 * Text widget that does not paint its background if flag SWT.NO_BACKGROUND is
 * set in the style.
 */
public class RSText extends Text {

    public RSText(Composite parent, int style) {
        super(parent, style);
    }

    /**
     * Override to always return <code>null</code> if flag SWT.NO_BACKGROUND is
     * set in the style.
     */
    @Override
    Control findBackgroundControl() {
        // Returning null here means the widget does not inherit a background from a parent
        // control.
        if ((this.style & SWT.NO_BACKGROUND) != 0) {
            return null;
        }
        return super.findBackgroundControl();
    }

    /**
     * Override to do nothing if flag SWT.NO_BACKGROUND is set in the style.
     */
    @Override
    void drawBackground(Control control, long gdkResource, long cr, int x, int y, int width, int height) {
        // Painting is skipped entirely, so whatever lies beneath the widget shows through.
        if ((this.style & SWT.NO_BACKGROUND) != 0) {
            return;
        }
        super.drawBackground(control, gdkResource, cr, x, y, width, height);
    }
}
