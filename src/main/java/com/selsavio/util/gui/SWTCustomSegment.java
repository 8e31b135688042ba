/*
 * Draws one segment of a segmented strip as a self-painted canvas: a background chosen by
 * selection state, an optional image and an optional centered label. The constructor picks the
 * background pair from the segment position and registers paint and dispose listeners, so all
 * drawing happens in handlePaint and both backgrounds are released when the widget is disposed.
 * setEnabled and setSegmentPosition repaint on their own, while the other setters only store
 * values and rely on the caller to redraw, as the owning control does after each selection change.
 */
package com.selsavio.util.gui;

import com.selsavio.ui.Images;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.Nullable;

public class SWTCustomSegment extends Canvas {
	public enum SWTCustomSegmentPadding { TOP, RIGHT, BOTTOM, LEFT };

	/**
	 * Starts true, so a new segment draws its image at half alpha and is refused by the owner's
	 * selection logic until setEnabled(true) is called.
	 */
	private boolean isDisabled = true;
	@Nullable
	private Image image;
	private int topPadding = 0;
	private int bottomPadding = 0;
	private int leftPadding = 0;
	private int rightPadding = 0;
	private String label;
	private boolean selected;
	/**
	 * width and hight are values stored by the owner, separate from the canvas bounds; width
	 * drives the label's horizontal centering and the owner's computed size.
	 */
	private int width;
	private int hight;

	/**
	 * Set to null by doDispose, and may be replaced by the owner through setDefaultStateBackground
	 * to change divider art.
	 */
	@Nullable private SColor defaultStateBackground;
	private SColor highlightedBackground;

	/**
	 * Constructs a new instance of this class given its parent and a style value describing its behavior and appearance.
	 *	The style value is either one of the style constants defined in class SWT which is applicable to instances of this class,
	 *	or must be built by bitwise OR'ing together (that is, using the int "|" operator) two or more of those SWT style constants.
	 *	The class description lists the style constants that are applicable to the class. Style bits are also inherited from superclasses.
	 * @param parent
	 * @param style
	 * @param buttonPosition
	 */
	public SWTCustomSegment(final Composite parent, final int style, final SegmentedControl.SegmentPosition buttonPosition) {
		// NO_BACKGROUND stops SWT from clearing the canvas before painting, so handlePaint must
		// fill the whole rectangle itself on every paint.
		super(parent, style | SWT.NO_BACKGROUND);

		initImages(buttonPosition);

		addListener(SWT.Paint, new Listener() {
			@Override
			public void handleEvent(Event e) {handlePaint(e);}
		});
		addListener(SWT.Dispose, new Listener() {
			@Override
			public void handleEvent(Event e) {doDispose();}
		});
	}

	public void setSegmentPosition(SegmentedControl.SegmentPosition position) {
		initImages(position);
		redraw();
	}

	/**
	 * Each position gets a default and a highlighted SColor built from three image paths: LEFT
	 * leaves the third slot null, RIGHT the first, and MIDDLE puts divider images in both outer
	 * slots.
	 */
	private void initImages(final SegmentedControl.SegmentPosition buttonPosition) {
		switch(buttonPosition) {

			case LEFT:
				defaultStateBackground = new SColor( new String[]{ "/com/selsavio/images/tab-bezel-left.png", "/com/selsavio/images/tab-bezel-middle.png", null }, false);
				highlightedBackground = new SColor( new String[]{ "/com/selsavio/images/tab-bezel-highlighted-left.png", "/com/selsavio/images/tab-bezel-highlighted-middle.png", null }, false );
				break;

			case MIDDLE:
				defaultStateBackground = new SColor( new String[]{ "/com/selsavio/images/tab-divider.png", "/com/selsavio/images/tab-bezel-middle.png", "/com/selsavio/images/tab-divider.png" }, false );
				highlightedBackground = new SColor( new String[]{ "/com/selsavio/images/tab-highlighted-divider.png", "/com/selsavio/images/tab-bezel-highlighted-middle.png", "/com/selsavio/images/tab-highlighted-divider.png" }, false );
				break;

			case RIGHT:
				defaultStateBackground = new SColor( new String[]{ null, "/com/selsavio/images/tab-bezel-middle.png", "/com/selsavio/images/tab-bezel-right.png"}, false);
				highlightedBackground = new SColor( new String[]{ null, "/com/selsavio/images/tab-bezel-highlighted-middle.png", "/com/selsavio/images/tab-bezel-highlighted-right.png"}, false);
				break;
		}
	}

	/**
	 * Handle paint event for this control.
	 * @param event
	 */
	public void handlePaint(Event event) {
		PaintEvent e = new PaintEvent(event);
		// getBounds is in parent coordinates, so x and y are zeroed to get a rectangle at the
		// canvas's own origin with its full width and height.
		Rectangle rect = ((Canvas) e.widget).getBounds();
		rect.x = 0;
		rect.y = 0;
		e.gc.setAdvanced(true);

		// A selected segment paints the highlighted background and an unselected one the default
		// background.
		SColor backgroundColor = (isSelected() ? highlightedBackground : defaultStateBackground );
		backgroundColor.fillRect(e.gc, rect);

		if ( image != null ) {
			Rectangle imgBound = image.getBounds();
			// The alpha stays set on the GC, so when the segment is disabled and has an image, the
			// label drawn afterwards is also half transparent.
			if ( isDisabled ) {
				e.gc.setAlpha(128);
			}
			// The whole source image is drawn at (leftPadding, topPadding) with width rect.width -
			// rightPadding and height rect.height - bottomPadding; for a 60 by 21 segment with top
			// 2 and right 2 that is (0, 2) sized 58 by 21.
			e.gc.drawImage(image, 0, 0, imgBound.width, imgBound.height, leftPadding, topPadding, rect.width - rightPadding, rect.height - bottomPadding);
		}

		if ( label != null ) {
			Point textExtent = event.gc.textExtent(label);
			// Centering uses the stored width rather than the bounds: with width 60 and text 30
			// pixels wide the label starts at x = 15, while y is centered on the bounds height.
			int totalValidTextRegion = this.getWidth() -  textExtent.x;

			Rectangle textRect = new Rectangle( (totalValidTextRegion / 2), (rect.height - textExtent.y) / 2, textExtent.x, textExtent.y);
			// Text is drawn only when its rectangle overlaps the area being repainted.
			if ( textRect.intersects( event.x, event.y, event.width, event.height ) ) {
				e.gc.drawText(label, textRect.x, textRect.y, true);
			}
		}
	}

	@Override
	public void setEnabled(final boolean val) {
		// Only the local flag changes; it controls the half-alpha image and whether the owner
		// accepts a selection of this segment.
		isDisabled = !val;
		redraw();
	}

	public boolean getEnabled() {
		return !isDisabled;
	}

	public void setImage( final String imagePath ) {
		image = Images.imageWithName(imagePath);
	}

	/**
	 * Padding is only stored and takes effect on the next paint.
	 */
	public void setPadding( final int padSize, final SWTCustomSegmentPadding side) {
		switch( side ) {
			case TOP:
				topPadding =  padSize;
				break;

			case BOTTOM:
				bottomPadding =  padSize;
				break;

			case LEFT:
				leftPadding =  padSize;
				break;

			case RIGHT:
				rightPadding =  padSize;
				break;
		}
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(final String label) {
		this.label = label;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(final boolean selected) {
		this.selected = selected;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(final int width) {
		this.width = width;
	}

	public int getHight() {
		return hight;
	}

	public void setHeight(int hight) {
		this.hight = hight;
	}

	protected void setDefaultStateBackground(SColor defaultStateBackground) {
		this.defaultStateBackground = defaultStateBackground;
	}

	protected void setHighlightedBackground(SColor highlightedBackground) {
		this.highlightedBackground = highlightedBackground;
	}

	/**
	 * Releases both backgrounds and nulls the fields so a later paint or dispose does not reuse
	 * them.
	 */
	protected void doDispose() {
		if ( defaultStateBackground != null ) defaultStateBackground.dispose();
		defaultStateBackground = null;

		if ( highlightedBackground != null ) highlightedBackground.dispose();
		highlightedBackground = null;
	}
}
