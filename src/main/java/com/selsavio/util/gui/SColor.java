/*
 * Represents a fill that is either a solid RGBA color or a pattern of images, and paints it into a
 * rectangle through fillRect. The solid form allocates an SWT Color on the SwtThread display,
 * which dispose releases; after dispose, fillRect draws nothing. Pattern images are loaded by name
 * through Images and dispose does not release them.
 */
package com.selsavio.util.gui;

import com.selsavio.base.SwtThread;
import com.selsavio.ui.Colors;
import com.selsavio.ui.Images;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.jetbrains.annotations.Nullable;

public class SColor {
    @Nullable
    final int[] rgba;
    @Nullable
    final Color color;

    Image[] patternImage;
    boolean patternIsVertical;
    boolean isDisposed;

    /**
     * Alpha is fixed at 0xFF, fully opaque; hexToRGB must return at least three components.
     */
    public static SColor colorWithHexString(String hex) {
        final int[] rgb = Colors.hexToRGB(hex);
        return new SColor(rgb[0], rgb[1], rgb[2], 0xFF);
    }

    public SColor(int r, int g, int b, int a) {
        rgba = new int[4];
        rgba[0] = r;
        rgba[1] = g;
        rgba[2] = b;
        rgba[3] = a;
        // The Color holds only red, green and blue; the alpha stays in rgba and fillRect applies
        // it with gc.setAlpha.
        color = new Color(SwtThread.getDisplay(), r, g, b);
    }

    public SColor(String imagePath) {
        rgba = null;
        color = null;
        patternImage = new Image[] { Images.imageWithName(imagePath) };
    }

    public SColor(String[] imagePaths, boolean isVertical) {
        rgba = null;
        color = null;
        patternIsVertical = isVertical;
        patternImage = new Image[imagePaths.length];
        for (int i = 0; i < patternImage.length; i++) {
            // A null path leaves a null slot; in a one-image pattern that makes fillRect skip
            // drawing.
            patternImage[i] = imagePaths[i] != null ? Images.imageWithName(imagePaths[i]) : null;
        }
    }

    public void fillRect(GC gc, Rectangle rect) {
        if (isDisposed) {
            return;
        }
        if (color != null) {
            gc.setBackground(color);
            gc.setAlpha(rgba[3]);
            gc.fillRectangle(rect);
        } else if (patternImage != null) {
            gc.setAdvanced(true);
            if (patternImage.length == 1) {
                if (patternImage[0] == null) {
                    return;
                }
                DrawGraphics.fillWithImage(gc, patternImage[0], rect, false, false);
            } else if (patternImage.length != 3 || patternIsVertical == true) {
                throw new AssertionError("only horizontal three part image patterns are " +
                        "supported");
            } else {
                DrawGraphics.drawHorizontalThreePartImage(gc, rect, patternImage);
            }
        }

    }

    public void dispose() {
        if (isDisposed) {
            return;
        }
        if (color != null) {
            color.dispose();
        }
        // Setting the flag makes repeat calls return early, so the Color is disposed once.
        isDisposed = true;
    }
}
