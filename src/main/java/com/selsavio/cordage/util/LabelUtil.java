package com.selsavio.cordage.util;

import com.selsavio.cordage.plugins.IncompleteDataException;
import com.selsavio.cordage.shipping.ISOCountry;
import com.selsavio.orders.OrderAddress;
import com.selsavio.orders.OrderAddressService;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Measuring and drawing text on label images, and writing addresses as label lines.
 */
public final class LabelUtil {

	private LabelUtil() {
	}

	/** The layout of each line (an empty line is laid out as one space, so it keeps its height). */
	@NotNull
	public static List<TextLayout> layoutMultiLine(@NotNull String[] lines, @NotNull Font font, @NotNull FontRenderContext frc) {
		List<TextLayout> layouts = new ArrayList<TextLayout>(lines.length);
		for (String line : lines) {
			// TextLayout throws on an empty string, so a null or empty line is laid out as one
			// space.
			layouts.add(new TextLayout(line == null || line.isEmpty() ? " " : line, font, frc));
		}
		return layouts;
	}

	/** The size of lines laid out one below the other: the widest line, and all the lines' heights. */
	@NotNull
	public static Rectangle getBounds(@NotNull List<TextLayout> lineLayouts) {
		double width = 0;
		double height = 0;
		for (TextLayout layout : lineLayouts) {
			width = Math.max(width, layout.getAdvance());
			// Each height includes leading, so the total matches drawMultiLine with tight false.
			height += layout.getAscent() + layout.getDescent() + layout.getLeading();
		}
		// Rounded up so that a partial pixel at the edge is not cut off.
		return new Rectangle(0, 0, (int) Math.ceil(width), (int) Math.ceil(height));
	}

	/** The width in pixels of the widest of the lines. */
	public static int measureWidth(@NotNull String[] lines, @NotNull Font font, @NotNull Graphics2D g2) {
		return (int) getBounds(layoutMultiLine(lines, font, g2.getFontRenderContext())).getWidth();
	}

	/** The height in pixels of text in font, from the top of its tallest letter to the bottom of its lowest. */
	public static double textHeight(@NotNull String text, @NotNull Font font, @NotNull Graphics2D g2) {
		// Leading is left out, e.g. ascent 11.5 plus descent 3.2 gives 14.7.
		TextLayout layout = new TextLayout(text.isEmpty() ? " " : text, font, g2.getFontRenderContext());
		return layout.getAscent() + layout.getDescent();
	}

	/** Draws text with its top at (x, y), in font scaled so the text is textHeight pixels high. */
	public static void drawTextWithHeight(@NotNull String text, @NotNull Font font, @NotNull Graphics2D g2, int x, int y, int textHeight) {
		double natural = textHeight(text, font, g2);
		// Font size scales linearly with text height. Text 15 pixels high in a 12-point font,
		// drawn 30 pixels high, needs 24 points. A zero natural height keeps the font as it is
		// instead of dividing by zero.
		Font scaled = natural > 0 ? font.deriveFont((float) (font.getSize2D() * textHeight / natural)) : font;
		TextLayout layout = new TextLayout(text.isEmpty() ? " " : text, scaled, g2.getFontRenderContext());
		// TextLayout.draw takes the baseline, so the ascent is added to put the text's top at y.
		layout.draw(g2, x, y + layout.getAscent());
	}

	/**
	 * Draws lines one below the other, the first with its top at (x, y); tight leaves out the
	 * font's spacing between lines. Returns the point below the last line.
	 */
	@NotNull
	public static Point drawMultiLine(@NotNull String[] lines, @NotNull Font font, @NotNull Graphics2D g2, int x, int y, boolean tight) {
		float top = y;
		for (TextLayout layout : layoutMultiLine(lines, font, g2.getFontRenderContext())) {
			layout.draw(g2, x, top + layout.getAscent());
			// The next line's top moves down by ascent plus descent, plus leading unless tight.
			top += layout.getAscent() + layout.getDescent() + (tight ? 0 : layout.getLeading());
		}
		// Rounded up so a block drawn below starts clear of the last line.
		return new Point(x, (int) Math.ceil(top));
	}

	/**
	 * The address as label lines (see
	 * {@link #prepareAddress(OrderAddress, ISOCountry, boolean, boolean, int, boolean)}), with phone
	 * and email, without checking that it is complete and without a length limit.
	 */
	@NotNull
	public static String[] prepareAddress(@NotNull OrderAddress address, @Nullable ISOCountry homeCountry, boolean upperCase)
			throws IncompleteDataException {
		return prepareAddress(address, homeCountry, upperCase, false, 0, false);
	}

	/**
	 * The address as label lines: company, name, street, apartment, "city, state zip", the
	 * country when it isn't homeCountry (always when homeCountry is null), phone and email. Empty
	 * lines are left out.
	 *
	 * @param upperCase write the lines in capitals
	 * @param requireComplete throw IncompleteDataException when the address lacks a recipient, a
	 *        street, a city or a needed postal code
	 * @param maxLineLength cut longer lines to this many characters; 0 for no limit
	 * @param omitContact leave out phone and email
	 */
	@NotNull
	public static String[] prepareAddress(@NotNull OrderAddress address, @Nullable ISOCountry homeCountry, boolean upperCase,
			boolean requireComplete, int maxLineLength, boolean omitContact) throws IncompleteDataException {
		if (requireComplete && address.isIncomplete()) {
			throw new IncompleteDataException("The address is incomplete: " + address.toOneLine());
		}
		List<String> lines = new ArrayList<String>();
		// Lines are collected even when empty; the loop below drops those, so a missing company or
		// apartment leaves no gap.
		lines.add(address.getCompany().toString(""));
		// trim drops the space when either part of the name is empty.
		lines.add((address.getNameFirst().toString("") + " " + address.getNameLast().toString("")).trim());
		lines.add(address.getAddress1().toString(""));
		lines.add(address.getAddressApt().toString(""));
		String city = address.getCity().toString("").trim();
		String stateZip = (address.getState().toString("").trim() + " " + address.getZip().toString("").trim()).trim();
		// The comma appears only when both sides have text: "Springfield, IL 62704", but
		// "Springfield" or "IL 62704" alone.
		lines.add(city.isEmpty() || stateZip.isEmpty() ? city + stateZip : city + ", " + stateZip);
		ISOCountry country = OrderAddressService.getCountry(address);
		// Countries are compared by alpha-2 code. A country that isn't recognised is always
		// written, using the address's own country text.
		if (homeCountry == null || country == null || !country.getAlpha2Code().equals(homeCountry.getAlpha2Code())) {
			lines.add(country != null ? country.getName() : address.getCountryString().toString(""));
		}
		if (!omitContact) {
			lines.add(address.getPhone().toString(""));
			lines.add(address.getEmail().toString(""));
		}

		List<String> result = new ArrayList<String>();
		for (String line : lines) {
			String l = line.trim();
			if (l.isEmpty()) {
				continue;
			}
			if (upperCase) {
				// Locale.US keeps capitals independent of the default locale, which for Turkish
				// would turn i into a dotted capital I.
				l = l.toUpperCase(Locale.US);
			}
			// The cut comes after capitals are made, e.g. a 40-character line with maxLineLength
			// 35 keeps its first 35 characters.
			if (maxLineLength > 0 && l.length() > maxLineLength) {
				l = l.substring(0, maxLineLength);
			}
			result.add(l);
		}
		return result.toArray(new String[result.size()]);
	}
}
