package com.selsavio.util.gui;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.jetbrains.annotations.NotNull;

/**
 * Functions for drawing on graphics-contexts.
 */
public class DrawGraphics {
	/**
	 * Draws the three-part image into the clipping area of the graphics-
	 * context. The three images must be of the same height.
	 * 
	 * @param gc
	 *            Graphics-context.
	 * @param images
	 *            Array of three images: left part, middle part and right part.
	 */
	public static void drawHorizontalThreePartImage(@NotNull GC gc, Image[] images) {
		// Fills the current clipping rectangle; if the GC has no clipping set, that is the whole
		// drawable.
		drawHorizontalThreePartImage(gc, gc.getClipping(), images);
	}

	/**
	 * Draws the three-part image into the given rectangle of the graphics-
	 * context. The three images must be of the same height.
	 * 
	 * @param gc
	 *            Graphics-context.
	 * @param rect
	 *            Destination rectangle.
	 * @param images
	 *            Array of three images: left part, middle part and right part.
	 */
	public static void drawHorizontalThreePartImage(@NotNull GC gc, @NotNull Rectangle rect,
				Image[] images) {
		// Left and right caps keep their own width and take the rectangle's height; the middle
		// part is stretched to the space between them.
		int width = rect.width;
		int height = rect.height;

		int left = rect.x;
		int right = left + width;

		if (images[0] != null) {
			Rectangle bounds = images[0].getBounds();
			fillWithImage(gc, images[0], new Rectangle(left, rect.y, bounds.width, height),
					false, false);
			left += bounds.width;
		}
		if (images[2] != null) {
			Rectangle bounds = images[2].getBounds();
			right -= bounds.width;
			fillWithImage(gc, images[2], new Rectangle(right, rect.y, bounds.width, height),
					false, false);
		}
		// The middle part is drawn at least 1 pixel wide. If the caps overlap, for example 30 + 30
		// pixel caps in a 50 pixel rectangle, right - left is -10 and the width becomes 1.
		if (images[1] != null) {
			fillWithImage(gc, images[1], new Rectangle(left, rect.y, Math.max(1,
					right - left), height), true, false);
		}
	}

	/**
	 * Draws the image into the given rectangle of the graphics-context. If the
	 * flag stretchHorizontally is set, the image will be stretched in
	 * horizontal direction to fit the complete width of the rectangle. If not,
	 * the image will be tiled. Same for the stretchVertically flag.
	 * 
	 * @param gc
	 *            Graphics-context.
	 * @param image
	 *            Image to draw.
	 * @param rect
	 *            Destination rectangle.
	 * @param stretchHorizontally
	 *            Stretch the image horizontally - otherwise tile it.
	 * @param stretchVertically
	 *            Stretch the image vertically - otherwise tile it.
	 */
	public static void fillWithImage(GC gc, Image image, Rectangle rect,
			boolean stretchHorizontally, boolean stretchVertically) {
		int x = rect.x;
		int y = rect.y;

		Rectangle bounds = image.getBounds();
		// A stretched axis uses the whole rectangle size as the tile size, so the loop runs once
		// on that axis. A tiled axis steps by the image size, and the last tile is cut off by the
		// clipping.
		int width = stretchHorizontally ? rect.width : bounds.width;
		int height = stretchVertically ? rect.height : bounds.height;

		// Fill clipping area of the graphics context.
		Rectangle originalClipping = gc.getClipping();
		// Clipping is narrowed to the rectangle so tiles that run past its edge are not drawn, and
		// it is restored afterwards.
		gc.setClipping(originalClipping.intersection(rect));
		while (y < rect.y + rect.height) {
			while (x < rect.x + rect.width) {
				// The source region is capped at the image bounds; a destination larger than the
				// source stretches the image.
				gc.drawImage(image, 0, 0, Math.min(bounds.width, width), Math.min(bounds.height, height), x, y, width, height);
				x += width;
			}
			x = rect.x;
			y += height;
		}
		gc.setClipping(originalClipping);
	}
}
