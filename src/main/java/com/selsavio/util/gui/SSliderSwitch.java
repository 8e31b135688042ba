/*
 * Draws an ON/OFF slider switch on a fixed 140 by 24 canvas: a centred well image, a knob image
 * resting at its left (off) or right (on) end, and an OFF and an ON label on either side. doPaint
 * recomputes the well, knob and label rectangles on every paint, and the mouse handlers hit-test
 * against the rectangles from the last paint. Pressing on the knob arms a drag, moving past
 * DRAG_RESISTANCE starts it, and release picks the state from where the knob centre lies. A click
 * on a label or the well sets or toggles the state. Only user-made changes reach the
 * ActionListener.
 */
package com.selsavio.util.gui;

import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.ui.Colors;
import com.selsavio.ui.Fonts;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.Nullable;

public class SSliderSwitch extends Canvas {
	private static final Point
		// PENDING: Use real font height in drawing in stead of hard coded y coordinates below
		SIZE = new Point(140, 24),
		WELL_SIZE = new Point(68, 22),
		KNOB_SIZE = new Point(32, 22),
		KNOB_SHADOW_SIZE = new Point(34, 22);
	/**
	 * Pixels the pointer may move in x or y after a knob press before the press counts as a drag
	 * and not as a click.
	 */
	private static final int DRAG_RESISTANCE = 2;

	private ActionListener actionListener;

	@Nullable
	private SColor backgroundColor;

	@Nullable
	private Point dragPoint;

	/**
	 * Non-null only between a press on the knob and the following release.
	 */
	private Point dragStartPoint;

	private final Font font;

	private boolean isDragging;

	private final SColor knobColor, knobShadowColor;

	/**
	 * Knob offset from the well's left edge, from 0 (off) to well width minus knob width, which is
	 * 36.
	 */
	private int knobPosition;

	private Rectangle knobRect;

	private Rectangle offBounds;

	private boolean on;

	private Rectangle onBounds;

	private Color onColor, textColor;

	private Rectangle wellRect;

	public SSliderSwitch(Composite parent, int style) {
		// Double buffering keeps the frequent redraws during a drag from flickering.
		super(parent, style | SWT.DOUBLE_BUFFERED);
		dragPoint = null;
		dragStartPoint = null;
		isDragging = false;
		knobRect = new Rectangle(0, 0, 0, 0);
		offBounds = new Rectangle(0,0,0,0);
		on = false;
		onBounds = new Rectangle(0, 0, 0, 0);
		wellRect = new Rectangle(0, 0, 0, 0);

		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent event) {
				doPaint(event);
			}
		});
		addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				doMouseDown(e);
			}

			public void mouseUp(MouseEvent e) {
				doMouseUp(e);
			}
		});
		addMouseMoveListener(new MouseMoveListener() {
			public void mouseMove(MouseEvent e) {
				doMouseDragged(e);
			}
		});

		backgroundColor = new SColor("/com/selsavio/images/slider-toggle-well.png");

		// PENDING: For the slider knob the standard Aqua image should be used
		// on Mac.
		knobShadowColor = new SColor(
				"/com/selsavio/images/slider-toggle-knob-shadow.png");
		knobColor = new SColor("/com/selsavio/images/slider-toggle-knob.png");
		textColor = new Color(getDisplay(), Colors.hexToSwtRGB("454545"));
		onColor = null;

		font = Fonts.boldSystemFontOfSize(Fonts.LARGER_SIZE);

		// Any colour given to setOnColor is disposed here too, so the switch owns it once it is
		// set.
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				if (backgroundColor != null) {
					backgroundColor.dispose();
					backgroundColor = null;
				}
				if (textColor != null) {
					textColor.dispose();
					textColor = null;
				}
				if (onColor != null && !onColor.isDisposed()) {
					onColor.dispose();
					onColor = null;
				}
			}
		});
	}

	/**
	 * Hints are ignored; the layout always gets SIZE.
	 */
	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		return SIZE;
	}

	private void doMouseDown(MouseEvent e) {
		if (!isEnabled()) {
			return;
		}
		Point location = new Point(e.x, e.y);
		// Presses outside the knob arm no drag and are handled as clicks on release.
		if (knobRect.contains(location)) {
			dragStartPoint = location;
			dragPoint = dragStartPoint;
			redraw();
		}
	}

	private void doMouseDragged(MouseEvent e) {
		if (!isEnabled()) {
			return;
		}
		if (dragStartPoint == null) {
			return;
		}
		dragPoint = new Point(e.x, e.y);
		if (isDragging) {
			redraw();
			return;
		}

		int dx = Math.abs(dragStartPoint.x - e.x);
		int dy = Math.abs(dragStartPoint.y - e.y);
		if (dx > DRAG_RESISTANCE || dy > DRAG_RESISTANCE) {
			isDragging = true;
			redraw();
		}
	}

	private void doMouseUp(MouseEvent e) {
		if (!isEnabled()) {
			return;
		}
		Point location = new Point(e.x, e.y);
		dragStartPoint = null;

		if (isDragging) {
			// With a 68-pixel well and a 32-pixel knob this tests knobPosition + 16 < 34: a knob
			// dropped at 17 turns off, one at 20 (centre 36) turns on.
			if (knobPosition + KNOB_SIZE.x / 2 < (wellRect.width / 2)) {
				setOn(false, true, true);
			} else {
				setOn(true, true, true);
			}
			// setOn redraws only when the state changes, so this redraw snaps the knob back to its
			// end after a drag that kept the same state.
			isDragging = false;
			redraw();
			return;
		}

		// Clicking OFF while on or ON while off sets that state, and any other click in the well
		// toggles; clicking the current state's label does nothing.
		if (on && offBounds.contains(location)) {
			setOn(false, true, true);
		} else if (!on && onBounds.contains(location)) {
			setOn(true, true, true);
		} else if (wellRect.contains(location)) {
			setOn(!on, true, true);
		}
	}

	private void doPaint(PaintEvent pe) {
		if (isDisposed()) {
			return;
		}
		GC gc = pe.gc;
		// A disabled switch is drawn at alpha 191 of 255.
		gc.setAlpha(isEnabled() ? 255 : 191);
		Rectangle rect = ((Composite) pe.widget).getBounds();
		rect.x = 0;
		rect.y = 0;
		rect.width -= 1;
		rect.height -= 1;

		// Centred horizontally: (140 - 68) / 2 = 36, giving a well at (36, 1, 68, 22).
		wellRect = new Rectangle((SIZE.x - WELL_SIZE.x) / 2, 1, WELL_SIZE.x,
				WELL_SIZE.y);
		backgroundColor.fillRect(gc, wellRect);

		int rightKnobPosition = wellRect.width - KNOB_SIZE.x;
		knobPosition = on ? rightKnobPosition : 0;
		// The drag offset is clamped to the well: from on (36) a drag of -50 gives -14, which is
		// clamped to 0.
		if (isDragging && dragPoint != null && dragStartPoint != null) {
			int dx = dragPoint.x - dragStartPoint.x;
			knobPosition = Math.max(0, Math.min(rightKnobPosition, knobPosition
					+ dx));
		}

		knobRect = new Rectangle(wellRect.x + knobPosition, 1, KNOB_SIZE.x,
				KNOB_SIZE.y);
		Rectangle knobShadowRect = new Rectangle(knobRect.x - 1, 2,
				KNOB_SHADOW_SIZE.x, KNOB_SHADOW_SIZE.y);

		// The shadow is clipped to the inside of the well so it cannot spill past it; the original
		// clip is restored before the knob is drawn.
		Rectangle originalClip = gc.getClipping();
		Rectangle shadowClip = new Rectangle(wellRect.x + 1, wellRect.y + 1,
				wellRect.width - 2, wellRect.height - 2);
		shadowClip.intersect(originalClip);
		gc.setClipping(shadowClip);
		knobShadowColor.fillRect(gc, knobShadowRect);

		gc.setClipping(originalClip);
		knobColor.fillRect(gc, knobRect);

		// Free width on each side of the centred well, 36 pixels.
		int freeWidth = wellRect.x;
		String enabledText = "ON";
		String disabledText = "OFF";
		gc.setFont(font);
		Point onSize = gc.textExtent(enabledText);
		Point offSize = gc.textExtent(disabledText);
		// Puts OFF 3 pixels left of the well, or centres it if that lands nearer the well; a
		// 20-pixel label gives max(13, 8) = 13.
		int xOff = Math.max(freeWidth - offSize.x - 3, (freeWidth - offSize.x) / 2);
		int yOff = (wellRect.height - offSize.y + 1) / 2 + (CoreUtil.isWindows() ? 2: 0);
		// ON starts 3 pixels right of the well when OFF was placed at a positive x, unless
		// centring in the free space gives a smaller gap.
		int xOn = wellRect.x + wellRect.width + Math.min(xOff > 0 ? 3 : 0, (freeWidth - onSize.x) / 2);
		int yOn = (wellRect.height - onSize.y + 1) / 2 + (CoreUtil.isWindows() ? 2 : 0);
		offBounds = new Rectangle(xOff, yOff, offSize.x, offSize.y);
		onBounds = new Rectangle(xOn, yOn, onSize.x, onSize.y);
		SGuiUtil.drawShadowedText(gc, "OFF",
				offBounds.x, offBounds.y, textColor, 1.0,
				Colors.getInstance().WHITE, 0.75);
		// The custom colour is used only while the switch is on.
		Color onColor = on && this.onColor != null? this.onColor : textColor;
		SGuiUtil.drawShadowedText(gc, "ON",
				onBounds.x, onBounds.y, onColor, 1.0,
				Colors.getInstance().WHITE, 0.75);
	}

	public boolean isOn() {
		return on;
	}

	public void setActionListener(ActionListener listener) {
		actionListener = listener;
	}

	/**
	 * Changes the state from code; the ActionListener is not notified.
	 */
	public void setOn(boolean value, boolean animate) {
		setOn(value, animate, false);
	}

	/**
	 * Returns early when the state is unchanged, so neither a redraw nor a listener call happens.
	 */
	private void setOn(boolean value, boolean animate, boolean isUserAction) {
		if (on == value) {
			return;
		}
		on = value;

		redraw();

		if (isUserAction && actionListener != null) {
			actionListener.userAction(this);
		}
	}
	
	public void setOnColor(Color onColor){
		this.onColor = onColor;
	}
}
