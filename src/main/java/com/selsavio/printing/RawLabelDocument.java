/*
 * Renders a prepared label image as a single 4x6 inch page for the Java printing API.
 * getLabelImage turns the source into a black-and-white bitmap of 4*dpi by 6*dpi pixels, offset by
 * the page's imageable margins. print() reports only page 0 and scales that bitmap into 288 by 432
 * points.
 */
package com.selsavio.printing;

import com.selsavio.cordage.util.UnformattedImage;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class RawLabelDocument implements Printable {
	private static Logger trace = Logger.getLogger("trace");
    /**
     * Last announced page index, so the first call for a page only confirms that it exists, and
     * drawing happens on the next call with the same index.
     */
    private int lastPage = -1;
    private final boolean DEBUG = false;
    
    @Nullable private UnformattedImage sourceImage = null;
    private final int dpi;

    public RawLabelDocument(UnformattedImage image, int dpi) {
    	sourceImage = image;
    	this.dpi = dpi;
    }
    
    
    @Override
    public int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException {
		if (pageIndex > 0) return NO_SUCH_PAGE;
		if (pageIndex != lastPage) {
			lastPage = pageIndex;
			return PAGE_EXISTS;
		}

		Graphics2D g2d = (Graphics2D) g;
		g2d.setClip(0, 0, (int) pageFormat.getWidth(), (int) pageFormat.getHeight());
		sourceImage.getBufferedImage();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,  RenderingHints.VALUE_ANTIALIAS_OFF);
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		g2d.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
		// At 203 DPI, the 812 by 1218 pixel bitmap goes into 288 by 432 points, about 2.8 pixels
		// per point; the hints above keep pixels pure black or white.
		g2d.drawImage(getLabelImage(pageFormat),
				0, 0, 288, 432, /* 4x6 inches at 72 PPI */
				0, 0, 4 * dpi, 6 * dpi,
				Color.WHITE, null);
		return PAGE_EXISTS;
	}

    /**
     * Upper limit for the X clip, in points.
     */
    private static final int MAXIMUM_LEFT_MARGIN = 8;
	
	public BufferedImage getLabelImage(PageFormat pageFormat) {
		BufferedImage im = sourceImage.getBufferedImage();
		// Margins are converted from points to source pixels. At 203 DPI, an imageable X of 18 is
		// capped at 8 points, giving 203*8/72 = 22 pixels, and an imageable Y of 9 gives 25. The
		// source is then drawn offset right and down by those amounts, so its strips past the
		// right and bottom edges are cut.
		int xClip = Math.min((int) pageFormat.getImageableX(), MAXIMUM_LEFT_MARGIN);
		int yClip = (int) pageFormat.getImageableY();
		int sourceXClip = (int) (dpi * xClip / 72.);
		int sourceYClip = (int) (dpi * yClip / 72.);
		BufferedImage outputImage = new BufferedImage(4 * dpi, 6 * dpi, BufferedImage.TYPE_BYTE_BINARY);
		Graphics2D g2 = outputImage.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,  RenderingHints.VALUE_ANTIALIAS_OFF);
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		g2.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
		g2.setColor(Color.WHITE);
		g2.fillRect(0, 0, outputImage.getWidth(), outputImage.getHeight());

		g2.drawImage(im,
				sourceXClip, sourceYClip, outputImage.getWidth() + sourceXClip, outputImage.getHeight() + sourceYClip,
				0, 0, im.getWidth(), im.getHeight(),
				Color.WHITE, null);
		return outputImage;
	}
}
