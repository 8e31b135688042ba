package com.selsavio.cordage.printing;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.jetbrains.annotations.NotNull;

/**
 * Recodes the images stored for forms. Labels are black and white, so for printing they are
 * stored as one-bit images, which print sharply and fill forms fast; for PDF export the images
 * keep their grey levels, so they look right at any zoom.
 */
public class JasperImageRecoder {

	/**
	 * Volatile, so a mode set on one thread is seen by the threads that recode images.
	 */
	private static volatile boolean pdfExportMode = false;

	private JasperImageRecoder() {
	}

	/**
	 * Prepares image coding for forms: images are coded in memory, without ImageIO's disk cache.
	 */
	public static void install() {
		ImageIO.setUseCache(false);
	}

	/**
	 * Whether images are coded for PDF export (true) or for printing (false).
	 */
	public static void setPdfExportMode(boolean pdfExportMode) {
		JasperImageRecoder.pdfExportMode = pdfExportMode;
	}

	/**
	 * The image as PNG, one bit per pixel unless images are coded for PDF export.
	 */
	@NotNull
	public static byte[] recode(@NotNull BufferedImage image) throws IOException {
		BufferedImage coded = image;
		// Images that are already one-bit are written unchanged. In PDF export mode every image
		// keeps its own type.
		if (!pdfExportMode && image.getType() != BufferedImage.TYPE_BYTE_BINARY) {
			coded = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
			Graphics2D g = coded.createGraphics();
			try {
				// Transparent pixels are drawn on white, so they come out white rather than black
				// in the one-bit copy.
				g.drawImage(image, 0, 0, Color.WHITE, null);
			} finally {
				g.dispose();
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(coded, "png", out);
		return out.toByteArray();
	}
}
