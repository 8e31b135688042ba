/*
 * Draws one clickable account-type tile at a fixed 430 by 65. It shows a centred icon, or the
 * centred title when no icon is set, and puts a horizontal fade behind it while highlighted.
 * Setters store state and call redraw, and the paint listener draws from that state. The highlight
 * bitmap is drawn with Java2D, converted to an SWT image and kept in a static field shared by all
 * tiles; it is rebuilt only when the requested size differs from the cached one.
 */
package com.selsavio.registration.accounts;

import com.selsavio.ui.Fonts;
import com.selsavio.util.SImageUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.image.BufferedImage;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.Nullable;

public class AccountTypeView extends Canvas {

    /**
     * Shared by every instance and replaced only inside the synchronized paint method, so tiles of
     * the same size reuse one image.
     */
    static Image highlightBackgroundImage;
    private String title;
    @Nullable
    private Image iconImage;
    private boolean highlighted;

    public AccountTypeView(Composite parent, int style) {
        super(parent, style | SWT.TRANSPARENT);
        setBackgroundMode(SWT.INHERIT_DEFAULT);
        setCursor(this.getDisplay().getSystemCursor(SWT.CURSOR_HAND));
        iconImage = null;
        title = "";
        setFont(Fonts.fontWithName("Lucida Grande", 18, true, false));
        redraw();
        addListener(SWT.Paint, new Listener() {
            @Override
            public void handleEvent(Event e) {
                doPaint(e);
            }
        });
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        // Hints are ignored, so layouts always give the tile 430 by 65.
        return new Point(430, 65);
    }

    public void setTitle(String aTitle) {
        title = aTitle;
        redraw();
    }

    public String getTitle() {
        return title;
    }

    public void setIconImage(Image anIcon) {
        iconImage = anIcon;
        redraw();
    }

    public Image getIconImage() {
        return iconImage;
    }

    public static synchronized void paintHighlightBackgroundImage(Rectangle rect) {
        // the cached image only depends on the size, not on the position of the control
        if (highlightBackgroundImage != null && !highlightBackgroundImage.isDisposed()
                && highlightBackgroundImage.getBounds().width == rect.width
                && highlightBackgroundImage.getBounds().height == rect.height) {
            return;
        }

        // ARGB keeps the gradient's alpha: the 0.98 grey is fully transparent at both edges and
        // opaque at the centre.
        BufferedImage awtDrawBuffer = new BufferedImage(rect.width, rect.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = awtDrawBuffer.createGraphics();
        LinearGradientPaint p = new LinearGradientPaint(0f,0f, rect.width,0f,
                new float[] {0.0f,0.5f,1.0f},
                new Color[] {new Color(0.98f,0.98f,0.98f,0.0f),new Color(0.98f,0.98f,0.98f,1.0f),new Color(0.98f,0.98f,0.98f,0.0f)});
        g2.setPaint(p);
        g2.fillRect(0,0, rect.width, rect.height);

        g2.dispose();

        // The old image is disposed only after the new bitmap is drawn and only while it is still
        // live, since SWT images hold native resources.
        if (highlightBackgroundImage != null && !highlightBackgroundImage.isDisposed()) {
            highlightBackgroundImage.dispose();
        }
        highlightBackgroundImage = SImageUtil.getSwtImage(awtDrawBuffer);
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
        redraw();
    }

    public void doPaint(Event e) {
        if (isDisposed()) {
            return;
        }

        // Only width and height are used from the bounds, so drawing starts at the tile's own 0,0
        // whatever its position in the parent.
        Rectangle frame = getBounds();

        if (highlighted) {
            paintHighlightBackgroundImage(frame);
            e.gc.drawImage(highlightBackgroundImage, 0, 0);
        }

        if (iconImage != null) {
            // Centring uses integer halves; a 32 by 32 icon in 430 by 65 lands at 215 - 16 = 199
            // and 32 - 16 = 16.
            e.gc.drawImage(iconImage, frame.width / 2 - iconImage.getBounds().width / 2, frame.height / 2 - iconImage.getBounds().height / 2);
        } else {
            Font titleFont = getFont();
            e.gc.setFont(titleFont);

            Point size = e.gc.textExtent(title);
            // The final true draws the text with a transparent background, so the highlight shows
            // through behind the letters.
            e.gc.drawText(title, frame.width / 2 - size.x / 2, frame.height / 2 - size.y / 2, true);
        }
    }
}
