/*
 * This stub paints only the bars. It ignores showText, fontColor and rotate, and any bar type but
 * CODE128 throws, whereas the library can print the text and draw other symbologies.
 */
package com.idautomation.linear;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import com.google.zxing.oned.Code128Writer;

/**
 * Stand-in for the barcode maker's linear barcode: draws the data as a Code 128 barcode
 * (bar type 13), with the bars encoded by the served ZXing library.
 */
public class BarCode {

	public static final int CODE128 = 13;

	public int barType = CODE128;
	public int rotate;
	/** Dots per centimetre of the surface painted on. */
	public int resolution = 38;
	public boolean showText = true;
	public boolean autoSize = true;
	public Color backColor = Color.WHITE;
	public Color barColor = Color.BLACK;
	public Color fontColor = Color.BLACK;

	private double topMarginCM;
	private double xDimensionCM = 0.03;
	private double barHeightCM = 1.0;
	private String dataToEncode = "";

	public void setTopMarginCM(double cm) {
		topMarginCM = cm;
	}

	public void setXDimensionCM(double cm) {
		xDimensionCM = cm;
	}

	public void setBarHeightCM(double cm) {
		barHeightCM = cm;
	}

	public void setDataToEncode(String data) {
		dataToEncode = data;
	}

	private boolean[] modules() {
		if (barType != CODE128)
			throw new IllegalArgumentException("Unsupported bar type " + barType);
		return new Code128Writer().encode(dataToEncode);
	}

	private int moduleWidth() {
		return Math.max(1, (int) Math.round(xDimensionCM * resolution));
	}

	private int px(double cm) {
		return (int) Math.round(cm * resolution);
	}

	public Dimension getPreferredSize() {
		return new Dimension(modules().length * moduleWidth(), px(topMarginCM) + px(barHeightCM));
	}

	public Dimension getSize() {
		return getPreferredSize();
	}

	public void paint(Graphics g) {
		boolean[] modules = modules();
		int width = moduleWidth();
		int top = px(topMarginCM);
		Dimension size = getPreferredSize();
		g.setColor(backColor);
		g.fillRect(0, 0, size.width, size.height);
		g.setColor(barColor);
		for (int i = 0; i < modules.length; i++) {
			if (modules[i])
				g.fillRect(i * width, top, width, px(barHeightCM));
		}
	}
}
