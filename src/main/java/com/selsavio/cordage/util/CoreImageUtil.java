package com.selsavio.cordage.util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.jetbrains.annotations.NotNull;

/**
 * Reading and writing label images.
 */
public final class CoreImageUtil {

	private CoreImageUtil() {
	}

	/** The image in data (PNG, JPEG, GIF or BMP); data in no readable format throws IOException. */
	@NotNull
	public static BufferedImage getBufferedImage(@NotNull byte[] data) throws IOException {
		// ImageIO.read returns null, not an exception, when no reader knows the data.
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
		if (image == null) {
			throw new IOException("The data is no image in a known format.");
		}
		return image;
	}

	/**
	 * The image as a PNG of one bit per pixel: pixels at least half as bright as white become
	 * white, the others black, as thermal label printers print them.
	 */
	@NotNull
	public static byte[] encodeCompactMonochromePng(@NotNull BufferedImage image) throws IOException {
		// TYPE_BYTE_BINARY holds one bit per pixel, which keeps the PNG small.
		BufferedImage mono = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				int rgb = image.getRGB(x, y);
				int alpha = (rgb >>> 24) & 0xFF;
				int r = (rgb >> 16) & 0xFF;
				int g = (rgb >> 8) & 0xFF;
				int b = rgb & 0xFF;
				// Integer weights 0.299, 0.587, 0.114. For example, pure red gives 76 and prints
				// black; grey 128 gives 128 and prints white.
				int luminance = (r * 299 + g * 587 + b * 114) / 1000;
				// Mostly transparent pixels count as background and become white, whatever their
				// colour.
				boolean white = alpha < 128 || luminance >= 128;
				mono.setRGB(x, y, white ? 0xFFFFFFFF : 0xFF000000);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(mono, "png", out);
		return out.toByteArray();
	}
}
