package com.selsavio.util.gui;

import com.selsavio.ui.Colors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A simple Canvas drawing a shadowed text label. This label supports left, right and center text alignment.
 */
public class ShadowTextLabel extends Canvas {

    /**
     * The text to render.
     */
    @NotNull
    private String text = "";

    /**
     * Initialize the ShadowTextLabel label.
     *
     * @param parent The parent Composite to layout this ShadowText Control over.
     * @param style The style of this ShadowText Control (should be SWT.LEFT, SWT.RIGHT, or SWT.CENTER)
     */
    public ShadowTextLabel(Composite parent, int style) {
        // Only the alignment bits SWT.LEFT, SWT.RIGHT and SWT.CENTER are read back when painting;
        // CENTER wins if both CENTER and RIGHT are set.
        super(parent, style);

        // render the text in 333 by default
        this.setForeground(Colors.getInstance().colorWithHexString("333"));

        // add listener for repainting
        this.addListener(SWT.Paint, new Listener() {
            @Override
            public void handleEvent(Event event) {
                doRepaint(event);
            }
        });
    }

    /**
     * Actual method for rendering the ShadowedLabel.
     *
     * @param e Event.
     */
    private void doRepaint (@NotNull Event e) {
        // get our bounds
        final Rectangle rect = this.getClientArea();

        // return on zero-dimension
        if (rect.width == 0 || rect.height == 0)
            return;

        // Text is always drawn at the top edge; there is no vertical alignment.
        int x, y = 0;
        final GC gc = e.gc;
        // The size is measured on every paint with a fresh GC, so a font change takes effect on
        // the next redraw without caching.
        Point extent = this.getTotalSize(this.text);

        // do horizontal alignment
        if ((this.getStyle() & SWT.CENTER) != 0)
            x = (rect.width - extent.x) / 2;
        else if ((this.getStyle() & SWT.RIGHT) != 0)
            x = rect.width - extent.x;
        else
            x = rect.x;

        // render our text.
        final Color shadow = Colors.getInstance().colorWithHexString("fff");
        // The paint GC does not pick up the control font by itself, so it is set here to match the
        // font used by getTotalSize.
        gc.setFont(this.getFont());
        // The text is drawn in the foreground colour at alpha 255, with a white shadow at alpha
        // 240.
        SGuiUtil.drawShadowedText(gc, this.text, x, y, this.getForeground(), 255, shadow, 240);
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        checkWidget();
        // A hint that is not SWT.DEFAULT replaces the measured size on that axis, so layouts can
        // force either dimension.
        Point e = this.getTotalSize(this.text);
        if (wHint != SWT.DEFAULT)
            e.x = wHint;
        if (hHint != SWT.DEFAULT)
            e.y = hHint;
        return e;
    }

    /**
     * Calculate the size of the given text in the current font.
     *
     * @param text The text to measure.
     * @return The point representing the size for the label.
     */
    private Point getTotalSize(@Nullable String text) {
        // Callers own the returned Point and may change it, as computeSize does, so a new one is
        // made on each call.
        Point size = new Point(0, 0);
        GC gc = new GC(this);
        gc.setFont(this.getFont());

        // Null or empty text still reports one line of font height, so an empty label keeps its
        // row in a layout instead of collapsing to zero.
        if (text != null && text.length() > 0) {

            // if we have a label, account for the whole height.
            final int DRAW_FLAGS = SWT.DRAW_DELIMITER | SWT.DRAW_TRANSPARENT | SWT.DRAW_TAB | SWT.DRAW_MNEMONIC;
            // These flags should match how the text is drawn; otherwise tabs, line breaks or
            // mnemonics would be measured differently from how they are painted.
            Point e = gc.textExtent(text, DRAW_FLAGS);
            size.x += e.x;
            size.y = Math.max(size.y, e.y);
        } else {

            // otherwise use the text height.
            size.y = Math.max(size.y, gc.getFontMetrics().getHeight());
        }

        // dispose graphic context.
        gc.dispose();
        return size;
    }

    /**
     * Set the text of the label.
     *
     * @param text The text to render.
     */
    public void setText(@Nullable String text) {

        // sanity check
        if (text == null)
            text = "";

        // update text before redraw
        this.text = text;

        // redraw control.
        this.redraw();
    }
}
