/*
 * Paints a one-pixel line along the top and bottom edges of the client area on every paint. The
 * top line is lighter and the bottom line darker than the system widget background, shifted by 0.2
 * in HSB brightness and clamped to 0–1.
 */
package org.eclipse.swt.widgets;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Adds drawing of top and bottom bordering lines.
 */
public class BorderedComposite extends Composite
{
	public BorderedComposite(Composite parent, int style)
	{
		super(parent, style);
		addPaintListener(new PaintListener()
		{
			@Override
			public void paintControl(PaintEvent e)
			{
				drawTopAndBottomBorders(e);
			}
		});
	}

	private void drawTopAndBottomBorders(PaintEvent e)
	{
		GC gc = e.gc;
		Rectangle rect = this.getClientArea();
		gc.setLineWidth(1);
		gc.setLineStyle(SWT.LINE_SOLID);

		float[] systemColorHsb = gc.getDevice().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND).getRGB().getHSB();
		// Both shades are derived from the unmodified systemColorHsb, so a background brightness
		// of 0.9 gives 1.0 (clamped) on top and 0.7 on the bottom.
		float[] hsb = Arrays.copyOf(systemColorHsb, systemColorHsb.length);

		// Top border
		hsb[2] = (float) Math.min(1.0, systemColorHsb[2] + 0.2);
		Color lighterColor = new Color(gc.getDevice(), new RGB(hsb[0], hsb[1], hsb[2]));
		gc.setForeground(lighterColor);
		gc.drawLine(rect.x, rect.y, rect.x + rect.width - 1, rect.y);
		// Each paint creates its own Color, so it is disposed right after drawing.
		lighterColor.dispose();

		// Bottom border
		hsb[2] = (float) Math.max(0, systemColorHsb[2] - 0.2);
		Color darkerColor = new Color(gc.getDevice(), new RGB(hsb[0], hsb[1], hsb[2]));
		gc.setForeground(darkerColor);
		gc.drawLine(rect.x, rect.y + rect.height - 1, rect.x + rect.width - 1, rect.y + rect.height - 1);
		darkerColor.dispose();
	}
}
