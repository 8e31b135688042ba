/*
 * Standalone check that scales a test label from the writable data folder onto a white 4x6 inch
 * canvas at 203 DPI (812 by 1218 pixels) and saves it as a compact monochrome PNG. The source is
 * stretched to fill the canvas whatever its aspect ratio.
 */
package com.selsavio.printing;

import com.selsavio.cordage.util.CoreImageUtil;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.util.Native;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

public class LabScaleImageDpi {
	public static void main(String[] args) throws IOException {
		final int printDpi = 203;
		
		byte[] label = CoreUtil.readFileFromDisk(Native.getWriteableDataFolder() + "/test_label.jpg");
		BufferedImage buf = CoreImageUtil.getBufferedImage(label);
		
		BufferedImage bufTransformed = new BufferedImage(4 * printDpi, 6 * printDpi, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g2 = bufTransformed.createGraphics();
		g2.setColor(Color.WHITE);
		g2.fillRect(0, 0, 4 * printDpi, 6 * printDpi);
		
		g2.drawImage(buf, 0, 0, 4 * printDpi, 6 * printDpi, null);
		CoreUtil.saveFileFromBytes(Native.getWriteableDataFolder() + "/test_label_transformed.jpg", CoreImageUtil.encodeCompactMonochromePng(bufTransformed));
	}
}
