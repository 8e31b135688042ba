/*
 * Paints a faint black line across the top row of the control it listens to.
 */
package com.selsavio.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.jetbrains.annotations.NotNull;

public class HeaderShadowPainter implements PaintListener {
    public void paintControl(@NotNull PaintEvent event) {
        // A region starting below row 0 misses the top row. Otherwise a line at alpha 25 of 255
        // spans the region's width.
        if (event.y > 0) return;

        event.gc.setForeground(event.widget.getDisplay().getSystemColor(SWT.COLOR_BLACK));
        event.gc.setAlpha(25);

        int y = 0;
        event.gc.drawLine(event.x, y, event.x + event.width, y);
    }
}
