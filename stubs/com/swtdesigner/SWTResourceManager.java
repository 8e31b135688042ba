package com.swtdesigner;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Stand-in for the window designer's resource cache: colours, fonts and images that the
 * windows ask for are made once, handed out from the cache after that, and disposed together.
 */
public class SWTResourceManager {

	private static final Map<RGB, Color> colors = new HashMap<RGB, Color>();
	private static final Map<String, Font> fonts = new HashMap<String, Font>();
	private static final Map<String, Image> images = new HashMap<String, Image>();

	public static Color getColor(int r, int g, int b) {
		RGB rgb = new RGB(r, g, b);
		Color color = colors.get(rgb);
		if (color == null) {
			color = new Color(Display.getCurrent(), rgb);
			colors.put(rgb, color);
		}
		return color;
	}

	public static Font getFont(String name, int height, int style) {
		String key = name + '|' + height + '|' + style;
		Font font = fonts.get(key);
		if (font == null) {
			font = new Font(Display.getCurrent(), name, height, style);
			fonts.put(key, font);
		}
		return font;
	}

	/**
	 * The image at path, relative to the class's package, or from the class path's root where
	 * path starts with '/'; null where there is no such image.
	 */
	public static Image getImage(Class<?> clazz, String path) {
		String key = clazz.getName() + '|' + path;
		Image image = images.get(key);
		if (image == null) {
			InputStream in = clazz.getResourceAsStream(path);
			// A missing image gives null here, where the designer's class hands out a placeholder
			// image instead.
			if (in == null)
				return null;
			try {
				image = new Image(Display.getCurrent(), in);
			} finally {
				try {
					in.close();
				} catch (java.io.IOException e) {
					// nothing was written: closing a read stream can't lose data
				}
			}
			images.put(key, image);
		}
		return image;
	}

	public static void dispose() {
		for (Color color : colors.values())
			color.dispose();
		for (Font font : fonts.values())
			font.dispose();
		for (Image image : images.values())
			image.dispose();
		colors.clear();
		fonts.clear();
		images.clear();
	}
}
