/*
 * Holds the application's shared SWT colors in a lazily created singleton, filling its public
 * fields in the constructor from fixed RGB values, hex strings and display system colors. Colors
 * made through colorWithRGB or colorWithHexString are cached by their uppercase RRGGBB key, so
 * equal values share one Color object, and dispose releases every cached color at once. The static
 * hex helpers parse "#RGB", "RGB", "#RRGGBB" or "RRGGBB" strings into channel values.
 */
package com.selsavio.ui;

import com.selsavio.base.SwtThread;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.Nullable;

public class Colors {
	
	private static Colors	instance;
	
	public  Color			WHITE;
	public  Color 			BLACK;
	public  Color			GREEN;
	
	public  Color 			SIDEBAR_BACK;
	public  Color 			SIDEBAR_TEXT;
	public  Color 			SIDEBAR_TEXT_BACK;
	public  Color			SEPARATOR_COLOR;
	public 	Color			STATUS_TEXT;
	public 	Color			STATUS_TEXT_BACK;
	public 	Color			SASH_COLOR;
	public 	Color			DRAG_BACKGROUND, DRAG_BORDER;
	public 	Color			OUTLINE_BACKGROUND;
	
	public 	Color			OUTLINE_HEADER_TEXT_COLOR;
	public 	Color 			OUTLINE_HEADER_TEXT_SHADOW_COLOR;
	public 	int				OUTLINE_HEADER_TEXT_SHADOW_COLOR_ALPHA;
	
	public 	Color			FIELD_LABEL_NORMAL, FIELD_LABEL_ERROR;
	
	public 	Color			HIGHLIGHT_SELECTED_NOT_FOCUSED_TOP, HIGHLIGHT_SELECTED_NOT_FOCUSED_BOTTOM;
	public 	Color			HIGHLIGHT_SELECTED_FOCUSED_TOP, HIGHLIGHT_SELECTED_FOCUSED_BOTTOM;
	
	/**
	 * Double-checked lookup: the lock is taken only while instance is still null, so only the
	 * first calls pay for synchronization.
	 */
	public static Colors getInstance() {
		if ( instance == null ) {
			synchronized (Colors.class) {
				if ( instance == null ) {
					instance = new Colors();
				}
			}
		}
		return instance;
	}
	
	public static int[] hexToRGB(String hex) {
		hex = normalizedHexString(hex);
		
		int[] r = new int[3];
		// Reads the six normalized digits in pairs, e.g. "D6DDE5" gives [214, 221, 229].
		for (int i = 0 ; i < 6 ; i += 2) {
			String substring = hex.substring(i, i + 2);
			int intValue = Integer.parseInt(substring, 16);
			r[i / 2] = intValue;
		}
		
		return r;
	}
	
	public static RGB hexToSwtRGB(String hex) {
		int[] intRGB = hexToRGB(hex);
		return new RGB(intRGB[0], intRGB[1], intRGB[2]);
	}
	
	
	private static String normalizedHexString(String hex) {
		
		// A leading '#' is optional; the length rule below applies to what remains.
		if ("#".equals(hex.substring(0, 1))) {
			hex = hex.substring(1);
		}
		// Three-digit shorthand doubles each digit, so "fff" becomes "FFFFFF"; any length other
		// than 3 or 6 is rejected, and non-hex digits later fail in Integer.parseInt.
		if (hex.length() == 3) {
			hex = 	hex.substring(0, 1) + hex.substring(0, 1) + 
					hex.substring(1, 2) + hex.substring(1, 2) + 
					hex.substring(2, 3) + hex.substring(2, 3);
		}
		else if ( hex.length() != 6 ) {
			throw new IllegalArgumentException("hex string needs to be 3 or 6 characters, not " + hex);
		}
		
		hex = hex.toUpperCase();
		return hex;
	}

    /** System color owned by the display; it is not in the cache and must never be disposed. */
    @Nullable
    public Color SHELL_BACKGROUND = null;


    /**
     * Keyed by the uppercase RRGGBB string built in colorWithRGB; holds every Color this class
     * creates and must dispose.
     */
    protected final Map<String,Color> colorsCache;



	private Colors() {
		
		Display display;
		// Uses SwtThread's display once it has started, otherwise the display of the calling
		// thread.
		if ( SwtThread.hasStarted() ) {
			display = SwtThread.getDisplay();
		} else {
			display = Display.getCurrent();
		}
		
		colorsCache = new HashMap<String,Color>();
		
		SIDEBAR_BACK		= colorWithRGB(214, 221, 229);

		SIDEBAR_TEXT		= colorWithRGB(122, 128, 137); 
		SIDEBAR_TEXT_BACK	= colorWithRGB(222, 235, 239);
		
		
		SEPARATOR_COLOR  	= colorWithRGB(165, 165, 165);
		STATUS_TEXT			= colorWithRGB(32, 32, 32);
		STATUS_TEXT_BACK	= colorWithRGB(193, 194, 189);
		
		// Alias of the same Color object, not a separate copy, so it is disposed along with
		// SEPARATOR_COLOR.
		SASH_COLOR			= SEPARATOR_COLOR;
		
		// System Settings
		SHELL_BACKGROUND	= display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
		
		DRAG_BACKGROUND		= SHELL_BACKGROUND;
		DRAG_BORDER			= SEPARATOR_COLOR;
		
		FIELD_LABEL_NORMAL	= display.getSystemColor(SWT.COLOR_WIDGET_FOREGROUND);
		FIELD_LABEL_ERROR	= display.getSystemColor(SWT.COLOR_RED);
		
		OUTLINE_BACKGROUND	= colorWithRGB(231, 235, 240);
		
		OUTLINE_HEADER_TEXT_COLOR = colorWithHexString("797c7f");
		// Resolves to key "FFFFFF", the same cached object WHITE later receives.
		OUTLINE_HEADER_TEXT_SHADOW_COLOR = colorWithHexString("fff");
		// Alpha on a 0 to 255 scale; 191 is about 75% opacity.
		OUTLINE_HEADER_TEXT_SHADOW_COLOR_ALPHA = 191;
		
		HIGHLIGHT_SELECTED_NOT_FOCUSED_TOP 		= colorWithRGB(195, 204, 224);
        HIGHLIGHT_SELECTED_NOT_FOCUSED_BOTTOM 	= colorWithRGB(156, 171, 200);
        HIGHLIGHT_SELECTED_FOCUSED_TOP 			= colorWithRGB(76,159,222); 
        HIGHLIGHT_SELECTED_FOCUSED_BOTTOM 		= colorWithRGB(30,120,206);
        
        
        WHITE = colorWithRGB(255,255,255);
        BLACK = colorWithRGB(0,0,0);
        GREEN = colorWithRGB(0,255,0);
	}
	
	public void dispose() {
		synchronized (colorsCache) {
			for ( Color color : colorsCache.values() ) {
				color.dispose();
			}
			// The public fields are not reassigned after clearing; a later colorWithRGB call for
			// the same value creates a fresh Color.
			colorsCache.clear();
		}
	}

	public Color colorWithHexString(String hex) {
		if ( hex == null ) {
			throw new IllegalArgumentException("Hex color string can't be null!");
		}
		
		int[] rgb = hexToRGB(hex);
		
		return colorWithRGB(rgb[0], rgb[1], rgb[2]);
	}
	
	public Color colorWithRGB(int r, int g, int b) {
		// Two uppercase hex digits per channel, e.g. (30, 120, 206) gives "1E78CE".
		String cacheKey = String.format("%02X%02X%02X", r, g, b);
		
		Color color = colorsCache.get(cacheKey);
		
		// A disposed cached entry is treated as missing and replaced.
		if ( color != null && color.isDisposed() ) {
			color = null;
		}
		
		if ( color == null ) {
			synchronized (colorsCache) {
				Display display;
				if ( SwtThread.hasStarted() ) {
					display = SwtThread.getDisplay();
				} else {
					display = Display.getCurrent();
				}
				
				color = new Color(display, r, g, b);
				colorsCache.put(cacheKey, color);
			}
		}
		
		return color;
	}



}
