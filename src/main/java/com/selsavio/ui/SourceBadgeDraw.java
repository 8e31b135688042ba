/*
 * Draws a pill-shaped badge onto a caller-supplied GC: a left cap image, a center image stretched
 * to the label width and a right cap image, with the label text over the middle. Two image sets,
 * normal and highlighted, are loaded once into static fields and shared by every instance. Each
 * instance owns its bold font, which dispose releases. computeSize reports the same width and
 * height that draw covers, so callers can lay out badges before drawing them.
 */
package com.selsavio.ui;

import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.util.gui.SGuiUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.Nullable;

public class SourceBadgeDraw {

    private static final SourceBadgeImageSet HIGHLIGHTED = new SourceBadgeImageSet().load(true);
    private static final SourceBadgeImageSet NORMAL = new SourceBadgeImageSet().load(false);
    private final Display display;
    private final GC gc;
    /**
     * Each cap is drawn into an 8 by 15 area whatever the source image size, and 15 is also the
     * badge height.
     */
    private final int sideImageWidth = 8;
    private final int sideImageHeight = 15;

    private static class SourceBadgeImageSet {

        private static final String imagesPathPattern = "/com/selsavio/images/icons/source-badge/source-badge%s-%s.png";
        @Nullable
        private Image left, right, center;

        /**
         * Builds the three part paths from the pattern, with an empty infix for the normal set. It
         * disposes any live image before replacing it, so reloading the same set does not keep the
         * old images.
         */
        private SourceBadgeImageSet load(boolean highlighted) {
            final String highlightedPart = highlighted ? "-highlighted" : "";
            if (left != null && !left.isDisposed()) {
                left.dispose();
            }
            left = Images
                    .imageWithName(String.format(imagesPathPattern, highlightedPart, "left"));
            if (right != null && !right.isDisposed()) {
                right.dispose();
            }
            right = Images.imageWithName(String.format(imagesPathPattern, highlightedPart, "right"));
            if (center != null && !center.isDisposed()) {
                center.dispose();
            }
            center = Images
                    .imageWithName(String.format(imagesPathPattern, highlightedPart, "center"));
            return this;
        }
    }

    private final Font font;

    public SourceBadgeDraw(Display display, GC gc) {
        this.display = display;
        this.gc = gc;
        // Bold font, 8 points on Windows and 10 elsewhere; the measurements in computeSize depend
        // on it.
        this.font = new Font(this.display, "Lucida Grande", CoreUtil.isWindows() ? 8 : 10, SWT.BOLD);

    }

    public int getSideImageHeight() {
        return sideImageHeight;
    }

    /**
     * Width is both caps plus the label width in the badge font, so a label 20 pixels wide gives
     * 36 by 15. Sets the font on the shared GC as a side effect.
     */
    public Point computeSize(final String numberString) {
        gc.setFont(font);
        final Point textSize = gc.textExtent(numberString);
        final int width = sideImageWidth * 2 + textSize.x;
        final int height = sideImageHeight;
        return new Point(width, height);
    }

    /**
     * Same as the String overload, measuring the number's decimal form, so 42 is measured as "42".
     */
    public Point computeSize(final int number) {
        gc.setFont(font);
        final Point textSize = gc.textExtent(Integer.toString(number));
        final int width = sideImageWidth * 2 + textSize.x;
        final int height = sideImageHeight;
        return new Point(width, height);
    }

    /**
     * Alpha, font and foreground stay set on the caller's GC after drawing. The center part is
     * stretched to exactly the measured label width, so the text fills the space between the caps.
     */
    public void draw(final int x, final int y, final String label, final int alpha, final boolean highlighted) {
        final Color black = display.getSystemColor(SWT.COLOR_BLACK);
        final Color white = display.getSystemColor(SWT.COLOR_WHITE);

        final SourceBadgeImageSet sourceBadgeParts = highlighted ? HIGHLIGHTED : NORMAL;

        gc.setAlpha(alpha);
        gc.setFont(font);
        gc.setForeground(black);

        final Point textSize = gc.textExtent(label);
        gc.drawImage(sourceBadgeParts.left, 0, 0, sourceBadgeParts.left.getBounds().width, sourceBadgeParts.left.getBounds().height, x, y, sideImageWidth,
                sideImageHeight);
        gc.drawImage(sourceBadgeParts.center, 0, 0, sourceBadgeParts.center.getBounds().width, sourceBadgeParts.center.getBounds().height,
                x + sideImageWidth, y, textSize.x, sideImageHeight);
        gc.drawImage(sourceBadgeParts.right, 0, 0, sourceBadgeParts.right.getBounds().width, sourceBadgeParts.right.getBounds().height,
                x + sideImageWidth + textSize.x, y, sideImageWidth, sideImageHeight);

        gc.setFont(font);
        // Dark text on the highlighted images, light text on the normal ones.
        gc.setForeground(highlighted ? black : white);

        // Labels containing an uppercase letter or a digit are raised by one pixel, others by two,
        // and macOS uses one pixel less in each case. For example, text 13 pixels tall with
        // capitals sits at y + (15 - 13) / 2 - 1 = y, or y + 1 on macOS.
        boolean hasCapitalsHint = false;
        for (char c : label.toCharArray()) {
            if (Character.isUpperCase(c) || Character.isDigit(c)) {
                hasCapitalsHint = true;
                break;
            }
        }

        int yAdjustment = hasCapitalsHint ? 1 : 2;
        if (CoreUtil.isMac()) {
            yAdjustment--;
        }

        gc.drawText(label, x + sideImageWidth, y + (sideImageHeight - textSize.y) / 2 - yAdjustment, SWT.DRAW_TRANSPARENT);
    }

    /**
     * Draws shadowed text at the same position as a badge label but with no badge images, using
     * the outline header colors.
     */
    public void draw(int x, int y, String text) {
        final Color black = display.getSystemColor(SWT.COLOR_BLACK);

        gc.setFont(font);
        gc.setForeground(black);

        Point textSize = gc.textExtent(text);

        gc.setFont(font);
        gc.setForeground(Colors.getInstance().OUTLINE_HEADER_TEXT_COLOR);
        SGuiUtil.drawShadowedText(gc, text, x + sideImageWidth, y + (sideImageHeight - textSize.y) / 2,
                Colors.getInstance().OUTLINE_HEADER_TEXT_COLOR, Colors.getInstance().OUTLINE_HEADER_TEXT_SHADOW_COLOR_ALPHA,
                Colors.getInstance().OUTLINE_HEADER_TEXT_SHADOW_COLOR, Colors.getInstance().OUTLINE_HEADER_TEXT_SHADOW_COLOR_ALPHA);
    }

    /**
     * Releases only this instance's font; the static image sets stay loaded.
     */
    public void dispose() {
        font.dispose();
    }
}
