/*
 * Converts label sizes between inches, millimetres, points and device pixels for one fixed
 * resolution, and measures and draws text into label areas on a Graphics2D. Plain string arrays go
 * through the LabelUtil helpers, and drawTextInArea fits them by splitting the widest line or
 * stepping the font down by a quarter unit. Attributed strings go through drawTextAt, which wraps
 * with a LineBreakMeasurer and either only measures or also paints; their drawTextInArea scales
 * every font run by 0.9 per pass until the block fits. drawCheckbox builds on that to draw a box
 * plus a title cut back with an ellipsis.
 */
package com.selsavio.util;

import com.selsavio.cordage.util.LabelUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.text.CharacterIterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DpiLabelUtil {
    // dots per inch
    public final int dpi;
    // dots per cm
    public final int dpc;

    // width in inches of this label
    public final int widthInches;
    public final int heightInches;

    // width in pixels of this label
    public final int width;
    public final int height;

    // left label margin in pixels
    public final int leftMargin;
    // right label margin in pixels
    public final int rightMargin;
    
    /**
     * When true, drawTextInArea for attributed strings also outlines the measured text block after
     * drawing it.
     */
    public boolean debugTextBounds = false;

    /**
     * No side margins, so remainingWidth measures up to the full pixel width.
     */
    public DpiLabelUtil(int dpi, int widthInches, int heightInches) {
        this(dpi, widthInches, heightInches, 0, 0);
    }

    public DpiLabelUtil(int dpi, int widthInches, int heightInches,
            double marginLeftInches, double marginRightInches) {

        this.dpi = dpi;
        // Truncated: 300 dpi gives 300 / 2.54 = 118.1, stored as 118, so millimetre conversions
        // come out slightly short.
        this.dpc = (int) (dpi / 2.54);

        this.widthInches = widthInches;
        this.heightInches = heightInches;

        // Whole inches times dpi, e.g. a 4 by 6 inch label at 203 dpi is 812 by 1218 pixels.
        this.width = widthInches * dpi;
        this.height = heightInches * dpi;

        // Margins may be fractional inches and are truncated to whole pixels, e.g. 0.125 in at 203
        // dpi is 25.375, stored as 25.
        this.leftMargin = (int) (marginLeftInches * dpi);
        this.rightMargin = (int) (marginRightInches * dpi);
    }

    public int pxFromInches(double inches) {
        return (int) (inches * dpi);
    }

    public int pxFromMm(double mm) {
        // Goes through the truncated dpc rather than dpi, so 25.4 mm at 300 dpi gives 25.4 * 118 /
        // 10 = 299.7, truncated to 299 instead of 300.
        return (int) (mm * dpc / 10);
    }

    public int remainingWidth(int left) {
        // Pixels left between a left x position and the right margin; negative when left already
        // lies past width minus rightMargin.
        return width - rightMargin - left;
    }

    @NotNull
    public Font getFont(int pts) {
        // Converts a point size (1/72 inch) to a pixel font size rounded up, e.g. 10 pt at 203 dpi
        // is 2030 / 72 = 28.2, giving a 29-pixel font.
        return new Font("Arial", Font.PLAIN, (int) Math.ceil(pts * dpi / 72.0));
    }

    @NotNull
    public Font getBoldFont(int pts) {
        return new Font("Arial", Font.BOLD, (int) Math.ceil(pts * dpi / 72.0));
    }

    public double textHeight(String text, Font font, @NotNull Graphics2D g2) {
        return LabelUtil.textHeight(text, font, g2);
    }

    @NotNull
    public Rectangle measureText(@NotNull String[] lines, @NotNull Font font, @NotNull Graphics2D g2) {
        // Every line is laid out with the Graphics2D's render context, so measurements follow its
        // current rendering hints.
        List<TextLayout> lineLayouts = LabelUtil.layoutMultiLine(lines, font,
                g2.getFontRenderContext());

        return LabelUtil.getBounds(lineLayouts);
    }

    public int measureWidth(@NotNull String[] strings, @NotNull Font font, @NotNull Graphics2D g2) {
        return (int) measureText(strings, font, g2).getWidth();
    }

    public void drawTextWithHeight(String text, Font font, @NotNull Graphics2D g2, int x, int y,
            int textHeight) {
        LabelUtil.drawTextWithHeight(text, font, g2, x, y, textHeight);
    }

    @NotNull
    public Point drawMultiLine(@NotNull String[] lines, @NotNull Font font, @NotNull Graphics2D g2, int x, int y) {
        return drawMultiLine(lines, font, g2, x, y, true);
    }

    @NotNull
    public Point drawMultiLine(@NotNull String[] lines, @NotNull Font font, @NotNull Graphics2D g2, int x, int y,
            boolean tight) {
        return LabelUtil.drawMultiLine(lines, font, g2, x, y, tight);
    }

    /**
     * Measures each string alone and keeps the first index with the largest width; a later string
     * of equal width does not replace it. Returns -1 for an empty array.
     */
    public int getWidestIndex(@NotNull String[] strings, @NotNull Font font, @NotNull Graphics2D g2) {
        int widestIndex = -1;
        int widestWidth = -1;

        for (int i = 0; i < strings.length; i++) {
            Rectangle bounds = measureText(new String[] { strings[i] }, font, g2);
            if (bounds.width > widestWidth) {
                widestWidth = bounds.width;
                widestIndex = i;
            }
        }

        return widestIndex;
    }
    
    @Nullable
    public String[] wordWrapLine(@NotNull String line, @NotNull Font font, @NotNull Graphics2D g2, int maxWidth, int maxHeight) {
    	// Works on a pair: the first part of line and the rest of it. The first pass measures the
    	// whole line with an empty second line.
    	String[] lines = new String[] { line, "" };
    	
    	// Each pass cuts the first part shorter; once it is two characters or fewer the loop ends
    	// and null is returned.
    	while (lines[0].length() > 2) {
	    	Rectangle bounds = measureText(lines, font, g2);
	    	
	    	// Both limits are inclusive here, whereas drawTextInArea treats reaching a limit as
	    	// overflow.
	    	if (bounds.width <= maxWidth && bounds.height <= maxHeight) {
	    		return lines;
	    	}
	    	
	    	int breakPoint = lines[0].length();
	    	boolean swallowBreakCharacter = false;	// If the break is on a space, we will swallow the space
	    	// Scans backward from the last character of the current first part down to index 1 for
	    	// whitespace; index 0 is never a break point.
	    	while (--breakPoint > 0) {
	    		if (lines[0].substring(breakPoint, breakPoint + 1).matches("\\s")) {
	    			swallowBreakCharacter = true;
	    			break;
	    		}
	    	}

	    	// No whitespace found: drop one character from the end instead, e.g. "abcdef" becomes
	    	// "abcde" and "f".
	    	if (breakPoint == 0)
	    		breakPoint = lines[0].length() - 1;
	    	
	    	// Both parts are cut from the original line. Example: "ab cd ef" breaks at index 5
	    	// into "ab cd" and "ef", the space swallowed; a later pass breaks at index 2 into "ab"
	    	// and "cd ef".
	    	lines[0] = line.substring(0, breakPoint);
	    	lines[1] = line.substring(breakPoint + (swallowBreakCharacter ? 1 : 0));
    	}
    	
    	return null;
    }

    @NotNull
    public Point drawTextInArea(@NotNull String[] strings, @NotNull Font font, @NotNull Graphics2D g2, int x, int y,
                                int maxWidth, int maxHeight, boolean tight,
                                boolean wordWrapLines) {
        // Starts from the whole-number size of the font; the loop ends when the strings fit or the
        // size reaches 1, and the text is then drawn at whatever size was reached.
        float size = font.getSize();
        
        while (size > 1) {
	        Rectangle bounds = measureText(strings, font, g2);
	        
	        // Reaching a limit counts as overflow, so the block must be strictly smaller than
	        // maxWidth by maxHeight to end the loop.
	        if (bounds.getWidth() >= maxWidth || bounds.getHeight() >= maxHeight) {
		        if (wordWrapLines) {
			        // Splitting adds a line, so it is tried only while there is still vertical
			        // room.
			        if (bounds.getHeight() < maxHeight) {
			        	// Find longest line
						int widestIndex = getWidestIndex(strings, font, g2);
						
						// Break word wrap up into two lines
						if (strings[widestIndex].length() > 1) {
							String breakLine = strings[widestIndex];
							
		        			Rectangle breakBounds = measureText(new String[] { breakLine }, font, g2);
							
							String[] brokenLines = wordWrapLine(breakLine, font, g2, maxWidth,
																(int) ( maxHeight - bounds.getHeight() + breakBounds.height ));
					        
							if (brokenLines != null) {
								// Replaces the widest line with its two parts in place, keeping
								// the other lines in order, then re-measures at the same size
								// before any shrinking.
								String[] newStrings = new String[strings.length + 1];
								System.arraycopy(strings, 0, newStrings, 0, widestIndex);
								System.arraycopy(brokenLines, 0, newStrings, widestIndex, 2);
								System.arraycopy(strings, widestIndex + 1, newStrings, widestIndex + 2,
														strings.length - widestIndex - 1);
								strings = newStrings;
								continue;
							}
						}
			        }
		        }
		        
		        // No usable split or wrapping off: shrink by a quarter unit and re-measure.
		        size -= 0.25f;
		        font = font.deriveFont(size);
		        continue;
	        } 
	        
	        break;
        }
        
        return drawMultiLine(strings, font, g2, x, y, tight);
    }

    public Point drawCheckbox(@NotNull SAttributedString title, boolean checked, @NotNull Graphics2D g2,
            @NotNull Rectangle bounds) {
        // A 0.1 inch square at the top-left of bounds; the text starts a further 0.1 inch to its
        // right, e.g. 30 + 30 = 60 px at 300 dpi.
        Rectangle box = new Rectangle(bounds.x, bounds.y, pxFromInches(0.1), pxFromInches(0.1));
        SAttributedString workingString = new SAttributedString(title);
        Point stringSize = measureText(workingString,g2,0);
        
        int textLeft = pxFromInches(0.1) + (int) box.getWidth();
        int charactersBeforeEllipsis = title.getIterator().getEndIndex();
        int fullLength = charactersBeforeEllipsis;
        SAttributedString ellipsisString = null;
        Point ellipsisSize = new Point(0,0);
        int ellipsisKerning = 0;
        // Trims the title one character per pass from the end, starting with the full title, until
        // box, text, gap and ellipsis fit within bounds.width or one character is left; the
        // post-decrement leaves the counter one below the length of workingString.
        do {
        	workingString = title.substring(0, charactersBeforeEllipsis--);
        	
        	// When the first character has no font, the current Graphics2D font is added so there
        	// is a font to measure with.
        	if (workingString.getIterator().getAttribute(TextAttribute.FONT) == null)
        		workingString.addAttribute(TextAttribute.FONT, g2.getFont());
        	
            stringSize = measureText(workingString,g2,0);
            
            // Built once, on the first shortened pass: the ellipsis takes the attributes of the
            // last kept character, and the width of one dot in that font is kept as a gap before
            // it.
            if (charactersBeforeEllipsis + 1 < fullLength && ellipsisString == null) {
            	ellipsisString = new SAttributedString("...");
            	AttributedCharacterIterator iterator = workingString.getIterator();
            	iterator.last();
            	ellipsisKerning = (int) ( ((Font) iterator.getAttribute(TextAttribute.FONT)).getStringBounds(".", g2.getFontRenderContext()).getWidth() );
            	ellipsisString.addAttributes(iterator.getAttributes(), 0, 3);
            	ellipsisSize = measureText(ellipsisString,g2,0);
            } 
        } while ( (textLeft + stringSize.x + ellipsisKerning + ellipsisSize.x) >= bounds.width
        		&& charactersBeforeEllipsis > 0 );

        // Text is clipped to bounds; text shorter than the box is moved down so that its middle
        // lines up with the box's middle.
        Rectangle textBounds = bounds.intersection(new Rectangle(
        		bounds.x + textLeft,
        		stringSize.y < box.getHeight() ? bounds.y + box.height / 2 - stringSize.y / 2 : bounds.y,
        		bounds.width,
        		bounds.height));
        
        Point bottomRight = drawTextInArea(workingString, g2,textBounds);
        
        if( ellipsisString != null)
        {
        	// The ellipsis goes right after the kept text, one dot width further on, in the width
        	// that remains.
        	textBounds.x +=  stringSize.x + ellipsisKerning;
        	textBounds.width -= stringSize.x + ellipsisKerning;
        	Point bottomRight2 =  drawTextInArea(ellipsisString, g2,textBounds);
            bottomRight.x = Math.max(bottomRight.x, bottomRight2.x);
            bottomRight.y = Math.max(bottomRight.y, bottomRight2.y);
        }

        // Draw box centered on text
        if (stringSize.y > box.getHeight()) {
        	// Text taller than the box: the box moves down to the middle of the text's height.
        	box.y = bounds.y + stringSize.y / 2 - box.height / 2;
        }
        g2.drawRect(box.x, box.y, box.width, box.height);

        if (checked) {
            Stroke s = g2.getStroke();
            // An X drawn with a 0.01 inch stroke, 2 px inside the box; the caller's stroke is put
            // back afterwards.
            g2.setStroke(new BasicStroke(pxFromInches(0.01)));
            g2.drawLine(box.x + 2, box.y + 2, (int) box.getMaxX() - 2, (int) box.getMaxY() - 2);
            g2.drawLine((int) box.getMaxX() - 2, box.y + 2, box.x + 2, (int) box.getMaxY() - 2);
            g2.setStroke(s);
        }
        
        
        // The returned corner covers the text, the ellipsis and the bottom of the box.
        bottomRight.y = (int) Math.max(bottomRight.y, box.getMaxY());
        return bottomRight;
    }

    @NotNull
    public Point measureText(@NotNull SAttributedString string, @NotNull Graphics2D g2, int width) {
    	AttributedCharacterIterator characterIterator = string.getIterator();
    	FontRenderContext fontRenderContext = g2.getFontRenderContext();
    	
        // Lays out at the origin without drawing, so the returned point is the text's width and
        // height; a width of 0 means no wrapping limit.
        return drawTextAt(string,g2, 
        		new Rectangle(0,0, width != 0 ? width : Integer.MAX_VALUE, Integer.MAX_VALUE),false);
        
    }
    
    /**
     * Antialiasing, fractional font metrics and quality rendering; fractional metrics change the
     * render context that the measuring methods use.
     */
    public static void setStandardTextRenderingHints(@NotNull Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
        		                            RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
        		                            RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING,
        		                            RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
        		                            RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }
    
	@NotNull
	public Point drawTextAt(@NotNull SAttributedString string, @NotNull Graphics2D g2, @NotNull Rectangle bounds, boolean actuallyDraw) {
		AttributedCharacterIterator characterIterator = string.getIterator();
		FontRenderContext fontRenderContext = g2.getFontRenderContext();
		
		LineBreakMeasurer measurer = new LineBreakMeasurer(characterIterator, fontRenderContext);
		
		int y = bounds.y;
		Point bottomRight = new Point(bounds.x, bounds.y);
		
		while (measurer.getPosition() < characterIterator.getEndIndex()) {
			// Make sure our next line does not go past any '\n' characters
			int next = measurer.nextOffset(bounds.width);
			int limit = next;
			
			int index = string.indexOf("\n", measurer.getPosition() + 1);
			
			// A newline inside the span cuts the line just before it. Example: "ab\ncd" with room
			// for all gives next 5 and index 2, so the first line is "ab" and the second starts at
			// the newline and runs to the end.
			if (next > (index - measurer.getPosition()) && index != -1) {
				limit = index - measurer.getPosition();
			}
			
			// With requireNextWord false the layout always holds at least the character at the
			// current position, so every pass advances and the loop ends.
			TextLayout textLayout = measurer.nextLayout(bounds.width, measurer.getPosition() + limit, false);
			
			// y moves from the previous line's bottom to this line's baseline, then on past
			// descent and leading to the next line's top.
			y += textLayout.getAscent();
			
			if (actuallyDraw) {
				textLayout.draw(g2,bounds.x,y);
			}
			Rectangle2D layoutBounds = textLayout.getBounds();
			
			// Keeps the widest ink extent and the lowest descent line seen; an empty string leaves
			// the point at the top-left of bounds.
			bottomRight.x = (int) Math.max(bottomRight.x, bounds.x + layoutBounds.getMaxX());
			bottomRight.y = (int) Math.max(bottomRight.y, y + textLayout.getDescent());
			
			y += textLayout.getDescent() + textLayout.getLeading();
		}
		
		return bottomRight;
	}
	
	public Point drawTextInArea(@NotNull SAttributedString string, @NotNull Graphics2D g2, @NotNull Rectangle bounds) {
		double fontSizeFactor = 1;
		Point bottomRight;
		
		SAttributedString effectiveString;

		do {
			// Each pass rebuilds from the original string, so the factor applies to the original
			// font sizes.
			effectiveString = new SAttributedString(string); // copy of our string

			if (effectiveString.getIterator().getAttribute(TextAttribute.FONT) == null)
				effectiveString.addAttribute(TextAttribute.FONT, g2.getFont());

			if (fontSizeFactor != 1) {
				// Scales every font run by the current factor, jumping to the end of each run
				// after changing it.
				AttributedCharacterIterator iterator = effectiveString
						.getIterator(new AttributedCharacterIterator.Attribute[] { TextAttribute.FONT });
				while (iterator.next() != CharacterIterator.DONE) {
					Font font = (Font) iterator.getAttribute(TextAttribute.FONT);
					if (font != null) {
						effectiveString.addAttribute(TextAttribute.FONT,
						                             font.deriveFont((float) (font.getSize2D() * fontSizeFactor)),
						                             iterator.getRunStart(TextAttribute.FONT),
						                             iterator.getRunLimit(TextAttribute.FONT));
						iterator.setIndex(iterator.getRunLimit(TextAttribute.FONT));
					}
				}
			}

			bottomRight = drawTextAt(effectiveString, g2, bounds, false);
			// The factor runs 1, 0.9, 0.81 and so on. Width overflow stops shrinking after the
			// pass at 0.9^13, about 0.254 of the original size; height overflow keeps shrinking
			// with no floor.
			fontSizeFactor *= 0.9;
		} while ((fontSizeFactor > 0.25 && bottomRight.x > bounds.x + bounds.width) 
				|| bottomRight.y > bounds.y + bounds.height);
		
		// Paints the last measured copy, so the drawn size is the one that passed or hit the width
		// floor.
		bottomRight = drawTextAt(effectiveString, g2,bounds,true);
		
		if(debugTextBounds)
		{
			// So we can see text bounds when debugging
			Color color = g2.getColor();
			// Blue shows the unscaled string wrapped to bounds.width; green shows it broken only
			// at newlines, with no width limit.
			Point measuredBounds = measureText(string, g2, bounds.width);
			g2.setColor(Color.BLUE);
			g2.drawRect(bounds.x, bounds.y, measuredBounds.x, measuredBounds.y);
	
			measuredBounds = measureText(string, g2, 0);
			g2.setColor(Color.GREEN);
			g2.drawRect(bounds.x, bounds.y, measuredBounds.x, measuredBounds.y);
	
			g2.setColor(color);
		}
		
		return bottomRight;
	} 
}
