/*
 * Draws a 4 by 6 inch international shipping label with a customs declaration section into a
 * one-bit image at 300 dpi. createLabel moves a single Point cursor down the page: each helper
 * draws at the cursor's y and returns a point whose y lies below what it drew, so the order of
 * calls is the order of sections on the page. The sender address and optional reference fields
 * share a starting row. Carrier and service, ship-to address, tracking barcode, content-type
 * checkboxes, an item table, totals, exemption legend, certification text and the sender date
 * follow, separated by filled rectangles used as divider lines.
 */
package com.selsavio.plugins.modules.apc;

import com.idautomation.linear.BarCode;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.orders.OrderItem;
import com.selsavio.cordage.plugins.IncompleteDataException;
import com.selsavio.cordage.shipping.ISOCountry;
import com.selsavio.cordage.util.LabelUtil;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBUnsetException;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.orders.CoreOrderItemService;
import com.selsavio.orders.OrderAddress;
import com.selsavio.orders.OrderAddressService;
import com.selsavio.orders.OrderBoxService;
import com.selsavio.orders.OrderService;
import com.selsavio.util.DpiLabelUtil;
import com.selsavio.util.SAttributedString;
import com.selsavio.util.SUtility;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class ApcLabelInternational {

	/***
	 * If unit test, set dates to UTC so that we have reference-able static images
	 */
	static public boolean unitTest = false;

	public static final int LABEL_HEIGHT_INCH = 6;
	public static final int LABEL_WIDTH_INCH = 4;
	public static final double LABEL_LEFT_MARGIN_INCH = 0.25;
	public static final double LABEL_RIGHT_MARGIN_INCH = 0.25;
	public static final double LABEL_GAP_INCH = 0.25;
	/**
	 * Thickness in inches of the top border bar; the quiet zone below it is larger, so some white
	 * space follows the bar.
	 */
	public static final double LABEL_LINE_THICKNESS = 0.025;
	public static final double LABEL_QUIT_ZONE_INCH = 0.062;
	/**
	 * Millimetres that drawAddress keeps clear short of the page centre, and also adds below each
	 * address block.
	 */
	public static final int MATRIX_RIGHT_AREA_LEFT_MARGIN_MM = 2;

	/**
	 * The box must have an order, or IllegalArgumentException is thrown. IncompleteDataException
	 * propagates from the ship-date, barcode and address helpers.
	 */
	public static BufferedImage createLabel(@NotNull ApcShipModule module, @NotNull OrderBox box)
			throws IncompleteDataException {
		Order order;
		DpiLabelUtil labelUtil = new DpiLabelUtil(300, LABEL_WIDTH_INCH, LABEL_HEIGHT_INCH, 0.15748031, 0.15748031);

		// Printable width between the two margins; the barcode and table columns are laid out
		// within it.
		int effectiveWidth = labelUtil.width - labelUtil.rightMargin - labelUtil.leftMargin;
		// Divider lines reach 1 mm past each margin, so they are slightly wider than the text
		// area. The normal line is half the thick one, using integer division.
		int dividerThickLineWidth = labelUtil.pxFromMm(0.5);
		int dividerNormalLineWidth = dividerThickLineWidth / 2;
		int dividerLeft = labelUtil.leftMargin - labelUtil.pxFromMm(1);
		int dividerWidth = effectiveWidth + 2 * labelUtil.pxFromMm(1);

		// TYPE_BYTE_BINARY stores one bit per pixel, so every pixel is either black or white.
		BufferedImage image = new BufferedImage(labelUtil.width, labelUtil.height, BufferedImage.TYPE_BYTE_BINARY);

		Graphics2D g2 = image.createGraphics();

		order = box.getOrder();
		if (order == null)
			throw new IllegalArgumentException("Box with null order");

		// The date is built before any drawing, so a missing ship time fails the whole label with
		// IncompleteDataException before anything is drawn.
		String date = getDateString(order.getShipTime());
		// invert for print
		g2.setColor(Color.WHITE);
		// A new binary image starts with every pixel at index 0, which is black, so the page is
		// filled white before black is used for ink.
		g2.fillRect(0, 0, labelUtil.width, labelUtil.height);
		g2.setColor(Color.BLACK);

		// draw the border
		java.awt.Point cur = new Point(0, 0);

		// Top border bar across the text width; the cursor then drops by the quiet zone rather
		// than by the bar's thickness.
		g2.fillRect(labelUtil.leftMargin, cur.y, effectiveWidth, labelUtil.pxFromInches(LABEL_LINE_THICKNESS));
		cur.y += labelUtil.pxFromInches(LABEL_QUIT_ZONE_INCH);

		// zp keeps the row where the sender address starts. drawFromAddress moves a point returned
		// by the label utility and leaves this object unchanged, so the reference fields start on
		// the same row at the right.
		java.awt.Point zp = cur;
		// place the fromaddress
		cur = drawFromAddress(order, g2, cur, labelUtil);

		// draw the optional reference fields on the top right corner (if any)
		if (module.isReferenceFieldsSet()) {
			zp = drawReferenceFields(order, g2, zp, labelUtil);
			// The cursor takes the lower of the two columns, so the next section clears both the
			// address and the reference block.
			cur.y = Math.max(cur.y, zp.y);
		}
		cur.y += labelUtil.pxFromMm(1.5);

		// drawLine advances cur by the line thickness, and the gap that follows is added
		// separately.
		cur = drawLine(g2, cur, dividerLeft, cur.y, dividerWidth, dividerThickLineWidth);
		cur.y += labelUtil.pxFromMm(1);

		// draw the carrier information and the service information
		cur = drawCarrierWithShipType(order, g2, cur, labelUtil);
		cur.y += labelUtil.pxFromMm(1);

		// draw the top line
		cur = drawLine(g2, cur, dividerLeft, cur.y, dividerWidth, dividerThickLineWidth);
		cur.y += labelUtil.pxFromMm(1);

		// stage 3 - shipto
		cur = drawShipToAddress(order, g2, cur, labelUtil);
		cur.y += labelUtil.pxFromMm(1.5);

		// --- now barcode
		cur = drawBarCode(box, g2, cur, effectiveWidth, labelUtil);

		// draw the line after the barcode
		cur = drawLine(g2, cur, dividerLeft, cur.y, dividerWidth, dividerThickLineWidth);

		cur.y += labelUtil.pxFromMm(1);

		String[] zipUsps = new String[] { "Customs Declaration" };
		// The row is saved so that "CN22" is drawn on the same line as the heading but
		// right-aligned: its x is the page width minus the right margin minus the text width.
		int top = cur.y;

		// The returned point is discarded; the cursor continues from the right-aligned text drawn
		// next.
		labelUtil.drawMultiLine(zipUsps, labelUtil.getBoldFont(8), g2, labelUtil.leftMargin, cur.y, false);

		zipUsps = new String[] { "CN22" };
		int left = labelUtil.width - labelUtil.rightMargin - LabelUtil.measureWidth(zipUsps, labelUtil.getBoldFont(8), g2);
		cur = labelUtil.drawMultiLine(zipUsps, labelUtil.getBoldFont(8), g2, left, top, false);

		zipUsps = new String[] { "May be opened officially" };
		// A raw 8-pixel step, not scaled by dpi.
		cur.y += 8;
		left = labelUtil.width - labelUtil.rightMargin - LabelUtil.measureWidth(zipUsps, labelUtil.getBoldFont(8), g2);
		cur = labelUtil.drawMultiLine(zipUsps, labelUtil.getBoldFont(8), g2, left, cur.y, false);
		cur.y += labelUtil.pxFromMm(1);

		cur = drawLine(g2, cur, dividerLeft, cur.y, dividerWidth, dividerThickLineWidth);

		cur.y += labelUtil.pxFromMm(1.5);

		Font nonBold = labelUtil.getFont(9);

		g2.setFont(nonBold);

		// Each checkbox is ticked by a case-insensitive match of this value against its label. A
		// value that matches none of the four labels leaves every box unticked.
		String contentType = order.getContentType().toString();

		// The left column runs from the left margin to half the width, and the right column starts
		// 0.2 inch past the centre and ends at the right margin. Only the right-hand box's result
		// moves the cursor.
		labelUtil.drawCheckbox(new SAttributedString("Gift"), contentType.equalsIgnoreCase("Gift"), g2,
				new Rectangle(labelUtil.leftMargin, cur.y, labelUtil.width / 2 - labelUtil.leftMargin,
						labelUtil.pxFromMm(20))
		);

		cur = labelUtil.drawCheckbox(new SAttributedString("Commercial Sample"), contentType.equalsIgnoreCase("Commercial Sample"), g2,
				new Rectangle(labelUtil.width / 2 + labelUtil.pxFromInches(0.2), cur.y,
						(labelUtil.width / 2 - labelUtil.pxFromInches(0.2)) - labelUtil.rightMargin,

						labelUtil.pxFromMm(20)));

		cur.y += 8;

		labelUtil.drawCheckbox(new SAttributedString("Documents"), contentType.equalsIgnoreCase("Documents"), g2,
				new Rectangle(labelUtil.leftMargin, cur.y, labelUtil.width / 2 - labelUtil.leftMargin,
						labelUtil.pxFromMm(20))
		);

		// The "Other" label shows the box's item descriptions only when the content type is Other
		// and the descriptions are non-empty. Otherwise it shows a blank line to fill in.
		boolean hasSpecifiedOther = contentType.equalsIgnoreCase("Other")
				&& OrderBoxService.getItemDescriptions(box).length() > 0;
		String otherString = hasSpecifiedOther ? "Other: " + OrderBoxService.getItemDescriptions(box)
				: "Other: _____________";
		cur = labelUtil.drawCheckbox(new SAttributedString(otherString), contentType.equalsIgnoreCase("Other"), g2,
				new Rectangle(labelUtil.width / 2 + labelUtil.pxFromInches(0.2), cur.y,
						(labelUtil.width / 2 - labelUtil.pxFromInches(0.2)) - labelUtil.rightMargin,
						labelUtil.pxFromMm(20))
		);

		// Table columns: quantity at the left margin, description from desx, weight from pt1x to
		// pt2x split at midP into pounds and ounces, and value from pt2x to the right edge. Header
		// text sits 25 raw pixels below topTableY.
		cur.y += labelUtil.pxFromInches(0.125);
		nonBold = labelUtil.getFont(6);
		int topTableY = cur.y;
		String[] heading = new String[] { "Qty" };
		cur = labelUtil.drawMultiLine(heading, nonBold, g2, labelUtil.leftMargin, cur.y + 25);
		// Each next column starts a fixed gap after the x returned by drawing the previous
		// heading.
		cur.x += labelUtil.pxFromInches(0.1);

		// Detailed Description
		int desx = cur.x;
		heading = new String[] { "Detailed description of contents" };
		cur = labelUtil.drawMultiLine(heading, nonBold, g2, desx, topTableY + 25);
		cur.x += labelUtil.pxFromInches(0.45);

		// weight
		int pt1x = cur.x;
		heading = new String[] { "Weight" };
		int len = LabelUtil.measureWidth(heading, nonBold, g2);
		// The weight column is as wide as the "Weight" heading plus 0.1 inch, and midP halves it
		// so pounds print on the left and ounces on the right.
		int pt2x = pt1x + len + labelUtil.pxFromInches(0.1);
		int midP = (pt1x + pt2x) / 2; // for lbs and ounce

		cur = printInCenter("Weight ", nonBold, g2, pt2x - pt1x, pt1x, topTableY, labelUtil);
		printInCenter("LBS    OZ ", nonBold, g2, pt2x - pt1x, pt1x, cur.y + labelUtil.pxFromInches(0.027), labelUtil);

		// Value USD
		cur = printInCenter("Value (US$)", nonBold, g2, (effectiveWidth - pt2x) + labelUtil.pxFromInches(0.3), pt2x,
				topTableY + labelUtil.pxFromInches(0.083), labelUtil);

		// Divider under the headings, 0.7 mm below the last heading line.
		int pty = cur.y + labelUtil.pxFromMm(0.7);

		g2.fillRect(dividerLeft, pty, dividerWidth, dividerNormalLineWidth);

		Font Bold6 = labelUtil.getBoldFont(6);
		int ptyTemp = pty + labelUtil.pxFromMm(0.7);
		// cnt counts the item rows drawn, so the table can be padded to a fixed height afterwards.
		int cnt = 0;

		// ----- row entry
		List<OrderItem> items = new ArrayList<>(OrderBoxService.getEffectiveInternationalItems(box));

		// we can fill only 3 rows
		for (int i = 0; i < items.size() && (i < 3); i++) {
			// Only the first three items get rows, but the total value further down sums every
			// item in the list.
			OrderItem item = items.get(i);

			String tmp = item.getDescription().toString("");
			cur = labelUtil.drawMultiLine(new String[] { Integer.toString(item.getQuantity().intValue()) }, Bold6, g2,
					labelUtil.leftMargin, ptyTemp + 3);

			// The description is cut with "..." to fit between its column start and the weight
			// column, less 0.1 mm.
			String des = adjustInWidthTrim(tmp, Bold6, g2, (pt1x - desx) - labelUtil.pxFromMm(0.1));
			cur = labelUtil.drawMultiLine(new String[] { des }, Bold6, g2, desx, ptyTemp);

			// The WeightInLbsAndOz constructor throws AssertionError for an unset weight, so items
			// without a weight leave both weight cells empty.
			if (item.getEffectiveUnitWeight().isSet()) {
				WeightInLbsAndOz lbsOz = new WeightInLbsAndOz(item.getEffectiveUnitWeight());

				// The constructor can return 16 ounces after rounding up. For example, 31.5 oz
				// gives 1 lb and 16 oz, which this carries to 2 lb and 0 oz.
				if (lbsOz.oz >= 16) {
					lbsOz.lbs += lbsOz.oz / 16;
					lbsOz.oz = lbsOz.oz % 16;
				}

				String inLbs = Integer.toString(lbsOz.lbs);
				String inOz = Integer.toString(lbsOz.oz);

				// A zero part is left blank, so a weight of exactly 0 prints nothing in either
				// cell.
				if (lbsOz.lbs > 0) {
					cur = printInCenter(inLbs, Bold6, g2, midP - pt1x, pt1x, ptyTemp + 3, labelUtil);
				}

				if (lbsOz.oz > 0) {
					cur = printInCenter(inOz, Bold6, g2, pt2x - midP, midP, ptyTemp + 3, labelUtil);
				}
			}

			// Any "USD" text is removed from the price's string form, and a dollar sign is put in
			// front.
			String P = item.getEffectiveUnitPrice().toString().replaceAll("USD", "").trim();
			P = "$" + P;

			String[] price = { P.trim() };

			cur = printInCenter(price[0], Bold6, g2, effectiveWidth + labelUtil.leftMargin - pt2x, pt2x, ptyTemp, labelUtil);

			// Rows are a raw 32 pixels apart.
			ptyTemp += 32;
			cnt++;
		}

		// Pads the table to three row heights whatever the item count. With one item, cnt is 1, so
		// two more steps are added here. The statement after this adds one more step before the
		// thick divider.
		while (cnt++ < 3)
			ptyTemp += 32;

		ptyTemp += 32;
		g2.fillRect(dividerLeft, ptyTemp, dividerWidth, dividerThickLineWidth);

		// The next section starts 0.5 mm below the thick divider.
		cur.y = ptyTemp + dividerThickLineWidth + labelUtil.pxFromMm(0.5);

		topTableY = cur.y;

		cur = labelUtil.drawMultiLine(
				new String[] { "For commercial use only. If known, HS tariff", "number and country of origin of goods." },
				nonBold, g2,
				labelUtil.leftMargin, topTableY);

		// "Total Weight" is drawn 25 pixels down, while "Total Value" and "(US$)" are stacked from
		// the row top in the value column. The divider position is taken from "(US$)".
		cur = printInCenter("Total Weight", nonBold, g2, pt2x - pt1x, pt1x, topTableY + 25, labelUtil);

		cur = printInCenter("Total Value", nonBold, g2, effectiveWidth - pt2x + labelUtil.leftMargin, pt2x, topTableY, labelUtil);

		cur = printInCenter("   (US$)", nonBold, g2, effectiveWidth - pt2x + labelUtil.leftMargin, pt2x,
				cur.y + labelUtil.pxFromMm(0.7), labelUtil);

		ptyTemp = cur.y + labelUtil.pxFromMm(0.5);
		g2.fillRect(dividerLeft, ptyTemp, dividerWidth, dividerNormalLineWidth);

		ptyTemp = ptyTemp + dividerNormalLineWidth;
		ptyTemp += labelUtil.pxFromMm(0.5);

		// country of Origin of Items
		String country = OrderAddressService.getCountry(order.getFromAddress()).toString();
		// The country of the sender address is printed as the origin in the left column.
		cur = labelUtil.drawMultiLine(new String[] { country }, Bold6, g2, labelUtil.leftMargin, ptyTemp + 3);

		// The box weight must be set, or the constructor throws AssertionError. The same 16-ounce
		// carry as in the item rows follows.
		WeightInLbsAndOz lbsOz = new WeightInLbsAndOz(box.getWeight());

		if (lbsOz.oz >= 16) {
			lbsOz.lbs += lbsOz.oz / 16;
			lbsOz.oz = lbsOz.oz % 16;
		}

		String inLbs = Integer.toString(lbsOz.lbs);
		String inOz = Integer.toString(lbsOz.oz);

		if (lbsOz.lbs > 0) {
			cur = printInCenter(inLbs, Bold6, g2, midP - pt1x, pt1x, ptyTemp + 3, labelUtil);
		}

		if (lbsOz.oz > 0) {
			cur = printInCenter(inOz, Bold6, g2, pt2x - midP, midP, ptyTemp + 3, labelUtil);
		}

		// Sums all items, including any beyond the three rows shown.
		String totalPrice = "$"
				+ CoreOrderItemService.getSumOfItemPrices(items).toString().replaceAll("USD", "").trim();

		heading = new String[] { totalPrice };
		cur = printInCenter(heading[0], Bold6, g2, effectiveWidth + labelUtil.leftMargin - pt2x, pt2x, ptyTemp, labelUtil);

		// Thick divider 0.1 inch below the total value.
		ptyTemp = cur.y + labelUtil.pxFromInches(0.1);
		g2.fillRect(dividerLeft, ptyTemp, dividerWidth, dividerThickLineWidth);

		ptyTemp += dividerThickLineWidth;
		cur.y = ptyTemp;

		// bottom portion -----
		String exemption = "Exemption/Exclusion Legend";
		heading = new String[] { exemption };

		// The legend value is placed 50 pixels beyond this x, which is the heading's width plus
		// the left margin plus 20 pixels.
		len = labelUtil.leftMargin + 20 + LabelUtil.measureWidth(heading, nonBold, g2);

		cur = labelUtil.drawMultiLine(heading, nonBold, g2,
				labelUtil.leftMargin, ptyTemp + labelUtil.pxFromMm(0.7));

		exemption = "NOEEI \u00a7 30.37(a)";
		heading = new String[] { exemption };
		cur = labelUtil.drawMultiLine(heading, nonBold, g2,
				len + 50, ptyTemp + labelUtil.pxFromMm(0.7));

		cur.y += labelUtil.pxFromMm(0.7);
		g2.fillRect(dividerLeft, cur.y, dividerWidth, dividerThickLineWidth);

		cur.y += dividerThickLineWidth;

		String del = "I certify the particulars given in this customs declaration are correct. "
				+ "This item does not contains any dangerous article, or articles prohibited by legislation or by postal "
				+ "or customs regulations. I have met all applicable export filling requirements under the Foreign Trade Regulations.";

		// The declaration is wrapped at spaces to the effective width; the 20-pixel margin
		// argument is counted against each line's width.
		heading = adjustInWidth(del, nonBold, g2, effectiveWidth, 20);
		cur = labelUtil.drawMultiLine(heading, nonBold, g2,
				labelUtil.leftMargin, cur.y);

		cur.y += labelUtil.pxFromMm(0.7);
		g2.fillRect(dividerLeft, cur.y, dividerWidth, dividerThickLineWidth);

		cur.y += dividerThickLineWidth;

		String sig = "Sender\u2019s signature and Date";
		heading = new String[] { sig };

		len = labelUtil.leftMargin + 20 + LabelUtil.measureWidth(heading, nonBold, g2);

		cur = labelUtil.drawMultiLine(heading, nonBold, g2,
				labelUtil.leftMargin,
				cur.y + labelUtil.pxFromMm(0.7));

		heading = new String[] { date };

		len = LabelUtil.measureWidth(heading, Bold6, g2);

		// The date sits 0.25 inch below the signature heading, indented 3 mm. The line under it is
		// inset 3 mm on each side of the divider width.
		cur.y += labelUtil.pxFromInches(0.25);
		cur = labelUtil.drawMultiLine(heading, Bold6, g2, labelUtil.leftMargin + labelUtil.pxFromMm(3),
				cur.y);

		g2.fillRect(dividerLeft + labelUtil.pxFromMm(3),
				cur.y + labelUtil.pxFromMm(0.7), dividerWidth - labelUtil.pxFromMm(6), dividerThickLineWidth
		);

		return image;
	}

	/**
	 * Draws one bold 8-point line at the left margin: the carrier name and the order's effective
	 * ship type. Returns the point below that line.
	 */
	static Point drawCarrierWithShipType(Order order, Graphics2D g2, Point cur, DpiLabelUtil labelUtil) {
		String[] carrierWithShipType;
		carrierWithShipType = new String[] { "APC Postal Logistics - " + OrderService.getEffectiveShipType(order).toString() };

		return labelUtil.drawMultiLine(carrierWithShipType, labelUtil.getBoldFont(8), g2,
				labelUtil.leftMargin, cur.y, false);
	}

	/**
	 * Draws the tracking-number barcode and its text, each centred in the effective width. With an
	 * effective width of 1100, a barcode 800 wide and text 400 wide, x is 300 and the barcode
	 * starts at leftMargin+150. x then becomes 800-400+300=700, so the text starts at
	 * leftMargin+350. A barcode wider than the effective width gives a negative x and extends into
	 * the left margin.
	 */
	static Point drawBarCode(OrderBox box, Graphics2D g2, Point cur, int effectiveWidth, DpiLabelUtil labelUtil)
			throws IncompleteDataException {
		String bcData = OrderBoxService.getEffectiveTrackingNumber(box).toString();
		BufferedImage barcode = getInternationalBarcodeImage(bcData, labelUtil);

		int x = effectiveWidth - barcode.getWidth();
		g2.drawImage(barcode, null, labelUtil.leftMargin + x / 2, cur.y);

		// A 3 mm gap under the bars, then the human-readable number; the barcode image itself
		// carries no text.
		cur.y += (barcode.getHeight() + labelUtil.pxFromMm(3));

		final String[] bc = new String[] { bcData };

		x = (barcode.getWidth() - labelUtil.measureWidth(bc, labelUtil.getBoldFont(10), g2)) + x;

		cur = labelUtil.drawMultiLine(
				bc,
				labelUtil.getBoldFont(10), g2, labelUtil.leftMargin + x / 2, cur.y,
				true);

		cur.y += labelUtil.pxFromMm(2.5);
		return cur;
	}

	/**
	 * Draw line and returns the current position for next draw
	 */
	private static Point drawLine(Graphics2D g2, Point currentPos, int x, int y, int width, int thickness) {
		g2.fillRect(x, y, width, thickness);
		currentPos.y += thickness;

		return currentPos;
	}

	/**
	 * Any failure converting the ship time becomes an IncompleteDataException carrying the
	 * original message. The result is a two-digit day, an abbreviated month name in the chosen
	 * locale, and a four-digit year.
	 */
	private static String getDateString(DBLong shipTime) throws IncompleteDataException {
		DateTime dateTime;
		// ship_dt
		try {
			dateTime = new DateTime(shipTime.asDate());
		} catch (Exception e) {
			throw new IncompleteDataException(e.getMessage());
		}

		Locale locale = Locale.getDefault();

		if (unitTest) {
			// Keeps the instant but shows it in UTC, so the printed day does not depend on the
			// machine's zone. Outside tests, the default zone and locale are used.
			dateTime = dateTime.toDateTime(DateTimeZone.UTC);
			locale = Locale.US;
		}

		return dateTime.toString("dd MMM yyyy", locale);
	}

	/**
	 * adjust by trimming and appending ... at last
	 */
	private static String adjustInWidthTrim(String text, Font f, Graphics2D g2, int givenWidth) {
		// Text that fits, including an exact fit, is returned unchanged. Otherwise characters are
		// dropped from the end, with "..." appended, until the result is strictly narrower. If
		// even the first character plus "..." does not fit, an empty string is returned.
		if (LabelUtil.measureWidth(new String[] { text }, f, g2) <= givenWidth)
			return text;

		for (int i = text.length() - 1; i > 0; i--) {
			String s = text.substring(0, i) + "...";
			int len = LabelUtil.measureWidth(new String[] { s }, f, g2);

			if (len < givenWidth)
				return s;
		}

		return "";
	}

	/**
	 * Wraps the text at spaces into lines fitting the given width.
	 *
	 * @return new lines
	 */
	private static String[] adjustInWidth(String Text, Font f, Graphics2D g2, int givenWidth, int leftMargin) {
		// Greedy wrapping: each pass scans the remaining text until the accumulated width plus
		// leftMargin plus 8 reaches givenWidth. It then cuts at the last space seen and drops that
		// space. If no space after index 0 was seen, or the text never overflowed, the whole
		// remainder becomes one line, even when it is too wide. Each pass shortens Text or empties
		// it, so the loop ends; empty input gives an empty array.
		ArrayList<String> listText = new ArrayList<String>();
		String colData;
		int last;

		while (Text.length() > 0) {
			colData = "";
			last = 0;
			boolean flag = false;

			for (int i = 0; i < Text.length(); i++) {
				String[] heading = new String[] { colData + Text.charAt(i) };
				int len = LabelUtil.measureWidth(heading, f, g2);

				// The space is recorded before the width test, so a space at the overflowing
				// position still counts as a break point.
				if (Text.charAt(i) == ' ') {
					last = i;
				}

				if (leftMargin + len + 8 >= givenWidth) {
					flag = true;
					break;
				}

				colData += Text.charAt(i);
			}

			if (last != 0 && flag == true) {
				colData = Text.substring(0, last);
				Text = Text.substring(last + 1);
			} else {
				colData = Text;
				Text = "";
			}

			listText.add(colData);
		}

		String[] ret = new String[listText.size()];

		for (int i = 0; i < ret.length; i++)
			ret[i] = listText.get(i);

		return ret;

	}

	private static Point printInCenter(String Text, Font f, Graphics2D g2, int givenWidth, int x, int y,
			DpiLabelUtil labelUtil) {
		// Starts the text at x + givenWidth/2 - textWidth/2. For x 500, width 200 and text 60
		// wide, drawing starts at 570.
		int mid = givenWidth / 2;
		String[] heading = new String[] { Text };
		int len = LabelUtil.measureWidth(heading, f, g2);

		return labelUtil.drawMultiLine(heading, f, g2, x + mid - len / 2, y);
	}

	/**
	 * Splits a weight into whole pounds and ounces rounded up. The constructor throws
	 * AssertionError when the weight is unset, so callers check isSet first.
	 */
	public static class WeightInLbsAndOz {
		public int lbs;
		public int oz;

		public WeightInLbsAndOz(@NotNull DBWeight weight) {
			double oz;

			try {
				oz = weight.doubleValue(DBWeight.Unit.OZ);
			} catch (DBUnsetException e) {
				throw new AssertionError();
			}

			// For 40.2 oz: floor(2.5125) gives 2 lb, leaving 8.2 oz, which rounds up to 9. A
			// remainder below 0.001 counts as 0, so 32.0000001 oz gives 2 lb 0 oz rather than 2 lb
			// 1 oz. A remainder above 15 rounds up to 16, which callers carry into pounds.
			lbs = (int) Math.floor(oz / 16.0);

			oz -= 16 * lbs;

			// fix rounding error
			if(oz < 0.001)
				oz = 0.0;

			this.oz = (int) Math.ceil(oz);
		}
	}

	/// REF1 and REF2 field drawing on the top right corner

	private static Point drawReferenceFields(Order o, Graphics2D g2, Point point, DpiLabelUtil labelUtil) {
		// When neither reference is set, the input point is returned unchanged, so the caller's
		// max keeps the address height. Otherwise the references are drawn in 7-point text in a
		// box starting 10 mm right of the centre, 24 mm high.
		SAttributedString refs = createReferenceAttributedString(o);

		if (refs == null)
			return point;

		refs.addAttribute(TextAttribute.FONT, labelUtil.getFont(7));

		int center = labelUtil.width / 2;
		int quietZone = labelUtil.pxFromMm(10);

		return labelUtil.drawTextInArea(
				refs, g2,
				new Rectangle(center + quietZone, point.y, labelUtil.remainingWidth(center + quietZone),
						labelUtil.pxFromMm(24)));
	}

	@Nullable
	private static SAttributedString createReferenceAttributedString(Order o) {
		// Builds up to two lines, "REF 1: ..." and "REF 2: ...", with a newline only when both are
		// present. Returns null when both are empty.
		String ref1 = OrderService.getEffectiveReference1(o).toString();
		String ref2 = OrderService.getEffectiveReference2(o).toString();

		if (ref1.isEmpty() && ref2.isEmpty())
			return null;

		final StringBuilder sb = new StringBuilder();

		if (ref1.isEmpty() == false)
			sb.append("REF 1: ").append(ref1);

		if (ref2.isEmpty() == false) {
			if (sb.length() > 0)
				sb.append("\n");
			sb.append("REF 2: ").append(ref2);
		}

		return new SAttributedString(sb.toString());
	}

	//
	// FROM and SHIP TO
	//

	private static Point drawFromAddress(@NotNull Order order, @NotNull Graphics2D g2, @NotNull Point point,
			@NotNull DpiLabelUtil labelUtil) throws IncompleteDataException {
		// The address is cloned so that clearing email and phone affects only this label, not the
		// order's own address.
		OrderAddress fromAddress = order.getFromAddress();

		// remove the phone and email
		fromAddress = fromAddress.clone();
		fromAddress.setEmail(DBString.of());
		fromAddress.setPhone(DBString.of());

		String[] fromAddressInfo = LabelUtil.prepareAddress(fromAddress, ISOCountry.guess("NONE"), false);
		return drawAddress(g2, point, labelUtil, "FROM", fromAddressInfo);
	}

	private static Point drawShipToAddress(@NotNull Order order, @NotNull Graphics2D g2, @NotNull Point point,
			@NotNull DpiLabelUtil labelUtil) throws IncompleteDataException {
		OrderAddress toAddress = order.getShippingAddress();

		String[] toAddressInfo = LabelUtil.prepareAddress(toAddress, ISOCountry.guess("NONE"), false, true, 0, false);

		return drawAddress(g2, point, labelUtil, "SHIP TO", toAddressInfo);
	}

	private static Point drawAddress(@NotNull Graphics2D g2, @NotNull Point point, @NotNull DpiLabelUtil labelUtil,
			@NotNull String header, @NotNull String[] addressLines) {
		// The header gets bold 11-point over its own characters and 7-point for the rest. trim
		// removes whitespace at either end of the joined lines. The text area runs from the left
		// margin to 2 mm short of the centre and is 24 mm high.
		int center = labelUtil.width / 2;
		int quietZone = labelUtil.pxFromMm(MATRIX_RIGHT_AREA_LEFT_MARGIN_MM);

		SAttributedString toString = new SAttributedString(header + "\n" + SUtility.join(addressLines, "\n").trim());
		toString.addAttribute(TextAttribute.FONT, labelUtil.getFont(7));
		toString.addAttribute(TextAttribute.FONT, labelUtil.getBoldFont(11), 0, header.length());

		point = labelUtil.drawTextInArea(
				toString, g2,
				new Rectangle(labelUtil.leftMargin, point.y,
						center - labelUtil.leftMargin - quietZone,
						labelUtil.pxFromMm(24)));

		// Adds a 2 mm gap below the block drawn.
		point.y += labelUtil.pxFromMm(MATRIX_RIGHT_AREA_LEFT_MARGIN_MM);
		return point;
	}

	//
	// BARCODE
	//

	public static BufferedImage getInternationalBarcodeImage(String bcData, DpiLabelUtil labelUtil)
			throws IncompleteDataException {
		// Sets the resolution to the label utility's dpc value, an X dimension of 0.0431 cm, a bar
		// height of 1.3 cm and no printed text. drawBarCode prints the number separately.
		BarCode bc = new BarCode();
		bc.barType = 13;
		bc.rotate = 0;
		bc.resolution = labelUtil.dpc;

		bc.setTopMarginCM(0.0);
		bc.setXDimensionCM(0.0431);
		bc.showText = false;
		bc.autoSize = true;

		bc.setBarHeightCM(1.3);

		bc.setDataToEncode(bcData);

		bc.backColor = Color.WHITE;
		bc.barColor = Color.BLACK;
		bc.fontColor = Color.BLACK;

		BufferedImage image = new BufferedImage(bc.getPreferredSize().width,
				bc.getPreferredSize().height,
				BufferedImage.TYPE_BYTE_BINARY);

		Graphics imgGraphics = image.createGraphics();

		bc.paint(imgGraphics);

		// The returned image is sized from getSize() as read after the first paint call, and the
		// barcode is painted again into this image.
		image = new BufferedImage(bc.getSize().width, bc.getSize().height,
				BufferedImage.TYPE_BYTE_INDEXED);

		bc.paint(image.createGraphics());

		return image;
	}
}
