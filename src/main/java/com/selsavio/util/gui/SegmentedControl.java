/*
 * Builds a horizontal strip of either selectable SWTCustomSegment canvases or a fixed plus and
 * minus pair of CustomButtons, laid out in a RowLayout with no spacing and a one-pixel left
 * margin. Segments come from addSegment, which assigns each a position so the ends and dividers
 * get matching images, sizes it, and wires a mouse-down handler into selectSegment. selectSegment
 * marks the chosen enabled segment selected and the rest unselected, swaps divider art on the
 * neighbour of a selected end segment and repaints every segment. The control disposes the SColors
 * it creates when the widget is disposed, and computeSize reports a size from the mode flags and
 * segment widths.
 */
package com.selsavio.util.gui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;

/**
 * A segmented control made of custom drawn segments
 */
public class SegmentedControl extends Composite {
	public enum SegmentPosition {LEFT, MIDDLE, RIGHT}

	/**
	 * Fixed sizes in pixels: equal-size segments are 60 by 21 and the plus and minus buttons 25 by
	 * 21.
	 */
	private static final int EQUAL_SIZE_SEGMENT_HEIGHT = 21;
	private static final int EQUAL_SIZE_SEGMENT_WIDTH = 60;
	private static final int PLUS_MINUS_SEGMENT_WIDTH = 25;
	private static final int PLUS_MINUS_SEGMENT_HEIGHT = 21;
	/**
	 * Background image paths for the whole control, read only when initBackgroundColor builds
	 * buttonBackgroundColor.
	 */
	private static final String[] IMAGE_PATHS = { "/com/selsavio/images/buttonbar-button-bezel-left.png", "/com/selsavio/images/buttonbar-button-bezel-middle1.png", "/com/selsavio/images/buttonbar-button-bezel-right.png" };

	@NotNull
	private List<SWTCustomSegment> buttonList = new ArrayList<SWTCustomSegment>();
	private SColor buttonBackgroundColor;
	/**
	 * Divider backgrounds handed to the neighbour of a selected end segment; each is created
	 * lazily in selectSegment, shared by whichever segment receives it, and disposed by this
	 * control.
	 */
	private SColor rightNeighbourBackground;
	private SColor leftNeighbourBackground;
	private CustomButton plusButton;
	private CustomButton minusButton;
	private boolean isPlusMinusSegment;
	private boolean isSegmentEqualInSize;

	public SegmentedControl(final Composite parent, final int style) {
		super(parent, style);

		addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				// Places plus at (1, 1) and minus 5 pixels past the plus button's preferred width;
				// the flag must only be true once both buttons exist, which the plus-minus factory
				// guarantees.
				if( isPlusMinusSegment ) {
					Point		iExtent = plusButton.computeSize(SWT.DEFAULT, SWT.DEFAULT, false);
					plusButton.setBounds(1, 1, PLUS_MINUS_SEGMENT_WIDTH, PLUS_MINUS_SEGMENT_HEIGHT);
					minusButton.setBounds(iExtent.x + 5, 1, PLUS_MINUS_SEGMENT_WIDTH, PLUS_MINUS_SEGMENT_HEIGHT);
				}
			}
		});

		// addSegment reads this flag on every call, so it must be changed before segments are
		// added to affect their sizes.
		isSegmentEqualInSize = true;

		final RowLayout segmentButtonsLineLayout = new RowLayout();
		segmentButtonsLineLayout.marginWidth = 0;
		segmentButtonsLineLayout.marginHeight = 0;
		segmentButtonsLineLayout.marginTop = 0;
		segmentButtonsLineLayout.marginBottom = 0;
		// The one-pixel left margin is the extra pixel that computeSize adds to each width.
		segmentButtonsLineLayout.marginLeft = 1;
		segmentButtonsLineLayout.marginRight = 0;
		segmentButtonsLineLayout.spacing = 0;
		setLayout(segmentButtonsLineLayout);

		addListener(SWT.Dispose, new Listener() {
			@Override
			public void handleEvent(Event e) { doDispose(); }
		});
	}

	@NotNull
	public static SegmentedControl createPlusMinusSegmentedControl(final Composite parent, final int style) {
		final SegmentedControl sc = new SegmentedControl(parent, style);
		// The flag is set before the buttons are created so the resize listener and computeSize
		// treat the control as plus-minus; no segments are added, so buttonList stays empty.
		sc.isPlusMinusSegment = true;
		sc.createPlusMinuxControlContents();
		sc.initBackgroundColor();
		return sc;
	}

	private void createPlusMinuxControlContents() {
		plusButton = new CustomButton(this, SWT.FLAT);
		minusButton = new CustomButton(this, SWT.FLAT);

		plusButton.setImage("/com/selsavio/images/icons/plus-icon.png");
		minusButton.setImage("/com/selsavio/images/icons/minus-icon.png");

		plusButton.doPadding(1, CustomButton.TOP);
		minusButton.doPadding(1, CustomButton.TOP);
		minusButton.doPadding(2, CustomButton.RIGHT);

		plusButton.setLayoutData(new RowData(PLUS_MINUS_SEGMENT_WIDTH, PLUS_MINUS_SEGMENT_HEIGHT));
		minusButton.setLayoutData(new RowData(PLUS_MINUS_SEGMENT_WIDTH, PLUS_MINUS_SEGMENT_HEIGHT));
	}

	/**
	 * Creates a normal segmented control
	 * @param parent
	 * @param style
	 * @param segmentCount
	 * @param buttonsContent
	 * @param imageButton should be set to true in order to use images and not texts
	 * @return a segmented control
	 */
	public static SegmentedControl createSegmentedControl(final Composite parent, final int style, final int segmentCount, @NotNull final String buttonsContent[], final boolean imageButton) {
		final SegmentedControl sc = new SegmentedControl(parent, style);
		for ( int i = 0; i < segmentCount; ++i) {
			// Missing entries become empty strings, so segmentCount segments are always created
			// even when fewer contents are given.
			String buttonContent = i < buttonsContent.length ? buttonsContent[i] : "";
			sc.addSegment(buttonContent, imageButton);
		}
		// Only image-based controls get the painted control background; text controls have no
		// control-level paint listener.
		if( imageButton )
			sc.initBackgroundColor();
		// These flags are set after the segments exist, so sizing in addSegment used the
		// constructor's default of equal size.
		sc.setPlusMinusSegment(false);
		sc.setSegmentEqualInSize(true);
		return sc;
	}

	public SWTCustomSegment addSegment( final String buttonContent, final boolean isImageButton ) {
		// The first segment takes the LEFT images and every later one starts as RIGHT until a
		// further segment turns it into MIDDLE.
		final SWTCustomSegment button = new SWTCustomSegment(this, SWT.FLAT | SWT.TRANSPARENT, buttonList.isEmpty() ? SegmentPosition.LEFT : SegmentPosition.RIGHT);
		button.setEnabled(true);
		button.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// Selection happens on mouse-down, so listeners added with setActionForSegment on
				// mouse-up see the new selection.
				selectSegment(button);
			}
		});

		if ( isImageButton ) {
			button.setImage(buttonContent);
			button.setPadding(2, SWTCustomSegment.SWTCustomSegmentPadding.TOP);
		} else {
			button.setLabel( buttonContent );
			button.setPadding(1, SWTCustomSegment.SWTCustomSegmentPadding.TOP);
			button.setPadding(1, SWTCustomSegment.SWTCustomSegmentPadding.BOTTOM);
		}

		if ( !buttonList.isEmpty() ) {
			// Every segment after the first gets two pixels of right padding.
			button.setPadding(2, SWTCustomSegment.SWTCustomSegmentPadding.RIGHT);
		}

		if ( isSegmentEqualInSize ) {
			button.setWidth(EQUAL_SIZE_SEGMENT_WIDTH);
			button.setHeight(EQUAL_SIZE_SEGMENT_HEIGHT);
			button.setLayoutData(new RowData(EQUAL_SIZE_SEGMENT_WIDTH, EQUAL_SIZE_SEGMENT_HEIGHT));
		} else {
			int width = EQUAL_SIZE_SEGMENT_WIDTH;
			if (!isImageButton) {
				// A temporary GC measures the label and adds 20 pixels; a 40-pixel label gives a
				// 60-pixel segment. Image segments keep the fixed width of 60.
				GC		gc		= new GC(button);
				width = gc.textExtent(buttonContent).x + 20;
				gc.dispose();
			}

			button.setWidth(width);
			button.setHeight(EQUAL_SIZE_SEGMENT_HEIGHT);
			button.setLayoutData(new RowData(width, EQUAL_SIZE_SEGMENT_HEIGHT));
		}

		// With segments A (LEFT) and B (RIGHT) already present, adding C turns B into MIDDLE and C
		// stays RIGHT; with only one present, the new segment simply becomes RIGHT.
		if (buttonList.size() > 1) {
			buttonList.get(buttonList.size() - 1).setSegmentPosition(SegmentPosition.MIDDLE);
		}

		// The list is never empty here, so each add moves the selection back to the first segment
		// even if another one was selected.
		buttonList.add(button);
		//select the first segment in the control as selected
		if ( buttonList.size() > 0 )
			selectSegment(buttonList.get(0));

		return button;
	}

	private void initBackgroundColor() {
		// The null check makes the background and its paint listener get created at most once per
		// control.
		if ( buttonBackgroundColor == null ) {
			buttonBackgroundColor = new SColor( IMAGE_PATHS, false );
			addListener(SWT.Paint, new Listener() {
				@Override
				public void handleEvent(Event e) { doPaintButtons(e); }
			});
		}
	}

	/**
	 * Releases the control background and both shared neighbour backgrounds if they were ever
	 * created.
	 */
	private void doDispose() {
		if (buttonBackgroundColor != null) buttonBackgroundColor.dispose();
		if (rightNeighbourBackground != null) rightNeighbourBackground.dispose();
		if (leftNeighbourBackground != null) leftNeighbourBackground.dispose();
	}

	/**
	 * Computes the preferred size of the control
	 */
	@Override
	public Point computeSize(final int wHint, final int hHint, final boolean changed) {
		// Plus-minus mode defaults to 50 by 21 and takes any given hints, giving 51 by 22; equal
		// size with 3 segments gives 181 by 22; otherwise the stored segment widths are summed and
		// one is added.
		if ( isPlusMinusSegment ) {
			int width = 50;
			int height = EQUAL_SIZE_SEGMENT_HEIGHT;

			if (wHint != SWT.DEFAULT)
				width = wHint;

			if (hHint != SWT.DEFAULT)
				height = hHint;

			return new Point(width + 1, height + 1);
		} else if( isSegmentEqualInSize ) {
			return new Point( (EQUAL_SIZE_SEGMENT_WIDTH * buttonList.size() + 1), EQUAL_SIZE_SEGMENT_HEIGHT + 1 );
		} else {
			int width  = 0;
			for ( SWTCustomSegment sg : buttonList ) {
				width += sg.getWidth();
			}
			return new Point( (width + 1), EQUAL_SIZE_SEGMENT_HEIGHT + 1 );
		}
	}

	/**
	 * Handle paint event for this control.
	 * @param e
	 */
	private void doPaintButtons(Event e) {
		// Skips painting once the control is disposed.
		if (isDisposed()) return;

		PaintEvent		pe		= new PaintEvent(e);
		GC				gc		= pe.gc;
		gc.setAdvanced(true);

		Rectangle rect = ((Composite) pe.widget).getClientArea();
		buttonBackgroundColor.fillRect(gc, rect);
	}

	/**
	 * Select the chosen segment
	 * @param selectedSegment
	 */
	private void selectSegment(SWTCustomSegment selectedSegment) {
		// Disabled segments ignore selection, so the current selection stays unchanged.
		if( !selectedSegment.getEnabled() )
			return;

		// update the selected segment
		for ( SWTCustomSegment seg : buttonList )
			seg.setSelected( seg.equals(selectedSegment) );

		// update the divider of the segment next to a selected first or last segment
		final int selectedIndex = getSelectedSegmentIndex();
		// The neighbour swap needs at least three segments: with four, selecting index 0 gives
		// index 1 the highlighted left divider, and selecting index 3 gives index 2 the
		// highlighted right divider, because those neighbours are middle segments.
		if( selectedIndex == 0 && (selectedIndex +1 < buttonList.size() - 1) ) {
			SWTCustomSegment adjacentRight = buttonList.get(selectedIndex + 1);
			if (rightNeighbourBackground == null)
				rightNeighbourBackground = new SColor(new String[]{ "/com/selsavio/images/tab-highlighted-divider.png", "/com/selsavio/images/tab-bezel-middle.png", "/com/selsavio/images/tab-divider.png" }, false );
			adjacentRight.setDefaultStateBackground(rightNeighbourBackground);
		} else if( selectedIndex == (buttonList.size() -1) && (selectedIndex -1 > 0)) {
			SWTCustomSegment adjacentLeft = buttonList.get(selectedIndex - 1);
			if (leftNeighbourBackground == null)
				leftNeighbourBackground = new SColor( new String[]{ "/com/selsavio/images/tab-divider.png", "/com/selsavio/images/tab-bezel-middle.png", "/com/selsavio/images/tab-highlighted-divider.png" }, false );
			adjacentLeft.setDefaultStateBackground(leftNeighbourBackground);
		}

		// Every segment is redrawn because setSelected only stores the flag.
		for ( SWTCustomSegment seg : buttonList )
			seg.redraw();
	}

	public CustomButton getPlusButton() {
		return plusButton;
	}

	public CustomButton getMinusButton() {
		return minusButton;
	}

	public boolean isPlusMinusSegment() {
		return isPlusMinusSegment;
	}

	public void setPlusMinusSegment(final boolean isPlusMinusSegment) {
		this.isPlusMinusSegment = isPlusMinusSegment;
	}

	public boolean isSegmentEqualInSize() {
		return isSegmentEqualInSize;
	}

	public void setSegmentEqualInSize(final boolean isSegmentEqualInSize) {
		this.isSegmentEqualInSize = isSegmentEqualInSize;
	}

	/**
	 * Set a segment at a given position
	 * @param index
	 * @param segment
	 */
	public void setSegmentAt( final int index, final SWTCustomSegment segment ) {
		// Inserts rather than replaces, shifting later segments; since an index equal to the size
		// fails the check, this cannot append.
		checkBounds(index);
		buttonList.add(index, segment);
	}

	/**
	 * Get the segment at a given position
	 * @param index
	 * @return segment
	 */
	public SWTCustomSegment getSegmentAt(final int index) {
		checkBounds(index);
		return buttonList.get(index);
	}

	/**
	 * Get the selected segment position
	 * @return the selected segment index
	 */
	public int getSelectedSegmentIndex() {
		// Returns the first selected index, or -1 when no segment is selected, such as for an
		// empty control.
		int selectedIndex = -1;
		for ( int i = 0; i < buttonList.size(); ++i ) {
			if ( buttonList.get(i).isSelected() ) {
				selectedIndex = i;
				break;
			}
		}

		return selectedIndex;
	}

	/**
	 * Select a segment at a given position
	 * @param index
	 */
	public void setSelectedSegment(final int index) {
		checkBounds(index);
		selectSegment(buttonList.get(index));
	}

	/**
	 * Set a title for a segment at given position
	 * @param index
	 * @param label
	 */
	public void setLabelForSegment(int index, String label) {
		// Plus-minus controls have no segments, so the call is ignored.
		if ( isPlusMinusSegment )
			return;
		checkBounds(index);
		buttonList.get(index).setLabel(label);
	}

	/**
	 * Set a listener for a spec segment
	 * @param segment
	 * @param action
	 */
	public void setActionForSegment( final SWTCustomSegment segment, final Listener action ) {
		if ( isPlusMinusSegment )
			return;
		// Listeners run on mouse-up, after the mouse-down handler has already updated the
		// selection.
		segment.addListener(SWT.MouseUp, action);
	}

	/**
	 * Set a common listener for all segments
	 * @param action
	 */
	public void setActionForAllSegments(final Listener action) {
		// Only segments present now receive the listener; segments added later do not.
		for ( SWTCustomSegment segment : buttonList ) {
			setActionForSegment(segment, action);
		}
	}

	private void checkBounds(final int index) {
		// Valid indexes are 0 to size - 1; an empty list rejects every index.
		if ( (index < 0) || (index > (buttonList.size() -1) ) )
			throw new ArrayIndexOutOfBoundsException( String.format("Unreachable index %s in List of size %s", index, buttonList.size() ) );
	}
}
