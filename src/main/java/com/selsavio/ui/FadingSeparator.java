/*
 * Draws a horizontal rule two pixels tall whose ends fade to transparent. Each paint renders a
 * grey row over a near-white row into an AWT image with horizontal alpha gradients, converts that
 * image to an SWT image, draws it at the control's origin and disposes it.
 */
package com.selsavio.ui;

import com.selsavio.util.SImageUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.image.BufferedImage;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;

/**
 * Draws a two pixel high separator line that fades out toward both ends.
 */

public class FadingSeparator extends Composite {
	
    public FadingSeparator(Composite parent){
    	super(parent, SWT.TRANSPARENT);
    	addListener(SWT.Paint, new Listener(){
    		public void handleEvent(Event e){
    			doPaint(e);
    		}
    	});
    }
    
	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		Point s = super.computeSize(wHint, hHint, changed);
		// Keeps the width the superclass computes but always asks for height 2, whatever the
		// height hint.
		s.y = 2;
		return s;
	}
	
	public void doPaint(@NotNull Event e){
		if(isDisposed()){
			return;
		}
		PaintEvent pe = new PaintEvent(e);
		Rectangle rect = ((Composite)pe.widget).getBounds();
		// Bounds are in the parent's coordinates; zeroing x and y gives the area in this control's
		// own coordinates.
		rect.y = 0;
		rect.x = 0;
		
		// BufferedImage rejects a zero width or height, so an empty control paints nothing.
		if(rect.width == 0 || rect.height == 0){
			return;
		}
		
		BufferedImage awtDrawBuffer = new BufferedImage(rect.width, rect.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = awtDrawBuffer.createGraphics();
		
		// Alpha rises linearly from 0 at the left edge to full at the middle and falls back to 0
		// at the right; for width 200 it peaks at x=100.
		Paint p = new LinearGradientPaint(0.0f, 0.0f, (float)rect.width, 0.0f, 
				new float[] {0.0f,0.5f,1.0f}, new Color[] {new Color(0.8f,0.8f, 0.8f, 0.0f), new Color(0.8f,0.8f, 0.8f, 1.00f), new Color(0.8f,0.8f, 0.8f, 0.0f)});
		g2.setPaint(p);
		g2.fillRect(0, 0, rect.width, 1);
		
		p = new LinearGradientPaint(0.0f, 0.0f, (float)rect.width, 0.0f, 
				new float[] {0.0f,0.5f,1.0f}, new Color[] {new Color(0.98f,0.98f, 0.98f, 0.0f), new Color(0.98f,0.98f, 0.98f, 1.00f), new Color(0.98f,0.98f, 0.98f, 0.0f)});
		g2.setPaint(p);
		g2.fillRect(0, 1, rect.width, 1);
				
		g2.dispose();
		Image bg = SImageUtil.getSwtImage(awtDrawBuffer);
		e.gc.drawImage(bg, 0, 0);
		
		// SWT images hold native resources, so each one is disposed after it is drawn.
		bg.dispose();
	}
}
