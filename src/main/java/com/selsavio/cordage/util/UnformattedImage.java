package com.selsavio.cordage.util;

import java.awt.image.BufferedImage;

import org.jetbrains.annotations.NotNull;

/**
 * A label image as a shipping module makes it, before it is laid out for a printer.
 */
public class UnformattedImage {
	@NotNull
	private final BufferedImage image;

	/**
	 * Keeps the given image itself, so drawing on that image later changes what this holds.
	 */
	public UnformattedImage(@NotNull BufferedImage image) {
		this.image = image;
	}

	@NotNull
	public BufferedImage getBufferedImage() {
		return image;
	}
}
