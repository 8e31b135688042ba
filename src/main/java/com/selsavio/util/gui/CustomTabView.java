package com.selsavio.util.gui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Custom TabView implementation: a segmented control selects which of the stacked,
 * scrollable items is shown.
 */
public class CustomTabView extends Composite {

	private SegmentedControl segmentedControl;
	private Composite contentComposite;
	private ScrolledComposite scrollArea;
	/**
	 * Items are kept in segment order, so an item's index here equals the index of its segment in
	 * the segmented control.
	 */
	private List<CustomTabViewItem> items = new ArrayList<CustomTabView.CustomTabViewItem>();

	/**
	 * One page of the tab view; it starts hidden and becomes visible only when selectTabItem makes
	 * it the stack's top control.
	 */
	public class CustomTabViewItem extends Composite {
		private Composite content;

		private CustomTabViewItem(Composite parent, int style) {
			super(parent, style);
			GridLayout gl = new GridLayout(1, false);
			gl.marginHeight = 0;
			setLayout(gl);
			// initially hide the widget
			setVisible(false);
		}

		/**
		 * The content is reparented into this item, so it shows only while this item is the top
		 * control.
		 */
		public void setContent(@NotNull Composite content) {
			this.content = content;
			content.setParent(this);
		}

		public Composite getContent() {
			return content;
		}

		/**
		 * Any layout of an item re-runs selection handling when a segment is selected, so the
		 * selected segment's item is made top and the scroll size is recomputed.
		 */
		@Override
		public void layout() {
			super.layout();
			if (segmentedControl.getSelectedSegmentIndex() > -1) {
				handleTabSelection();
			}
		}
	}

	public CustomTabView(Composite parent, int style) {
		super(parent, style);
		
		// Main composite with two children - segmented control and composite holding content of selected item

		GridLayout gl_main = new GridLayout();
		gl_main.marginWidth = 0;
		setLayout(gl_main);

		// wrapper composite holding the segmented control
		Composite segmentComposite = new Composite(this, SWT.NONE);
		GridLayout gl_segmentComposite = new GridLayout(1, false);
		gl_segmentComposite.marginHeight = 0;
		gl_segmentComposite.marginWidth = 0;
		gl_segmentComposite.horizontalSpacing = 0;
		gl_segmentComposite.verticalSpacing = 0;
		segmentComposite.setLayout(gl_segmentComposite);
		segmentComposite.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, false));

		segmentedControl = new SegmentedControl(segmentComposite, style);
		segmentedControl.setPlusMinusSegment(false);
		segmentedControl.setSegmentEqualInSize(true);

		// Scroll bars appear when the selected item's computed size exceeds the visible area;
		// selectTabItem sets that minimum size.
		scrollArea = new ScrolledComposite(this, SWT.H_SCROLL | SWT.V_SCROLL);
		scrollArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		scrollArea.setExpandHorizontal(true);
		scrollArea.setExpandVertical(true);
		
		// larger scroll step sizes
		ScrollBar vbar = scrollArea.getVerticalBar();
		vbar.setIncrement(10);
		vbar.setPageIncrement(40); // stepwise scrolling

		contentComposite = new Composite(scrollArea, SWT.NONE);
		contentComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		final StackLayout stackLayout = new StackLayout();
		stackLayout.marginWidth = 2;
		contentComposite.setLayout(stackLayout);
		scrollArea.setContent(contentComposite);
		// WheelScroll is attached after the content is set.
		WheelScroll.addMouseWheelScroll(scrollArea);
	}

	/**
	 * Creates a CustomTabViewItem with the specified label.
	 * 
	 * @param itemTitle Title of the segment for the new item.
	 * @return The new item.
	 */
	public CustomTabViewItem createTabItem(String itemTitle) {
		//Create item and layout
		final CustomTabViewItem newItem = new CustomTabViewItem(contentComposite, SWT.NONE);
		// The segment is added after the item, so the new segment's index matches the item's
		// position in items.
		newItem.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, true));
		items.add(newItem);

		SWTCustomSegment newSegment = segmentedControl.addSegment(itemTitle, false);
		// Every segment runs the same handler, which reads the selected index from the control
		// rather than the clicked segment.
		segmentedControl.setActionForSegment(newSegment, new Listener() {

			@Override
			public void handleEvent(Event event) {
				handleTabSelection();
			}
		});
		return newItem;
	}

	/**
	 * Retrieve the selected CustomTabViewItem via the selected segment
	 * 
	 * @return Selected CustomTabViewItem containing the tab items data, or null if none is selected
	 */
	@Nullable
	public CustomTabViewItem getSelectedItem() {
		// An index of -1 or beyond the item count is caught below, so null means nothing is
		// selected.
		CustomTabViewItem result = null;
		try {
			result = getItemByIndex(segmentedControl.getSelectedSegmentIndex());
		} catch (IndexOutOfBoundsException e) {
		}
		return result;
	}

	/**
	 * Retrieve the CustomTabViewItem at the given index
	 * 
	 * @param index Index of the item.
	 * @return CustomTabViewItem containing the tab items data
	 * @throws IndexOutOfBoundsException if there is no item for the index
	 */
	public CustomTabViewItem getItemByIndex(int index) {
		CustomTabViewItem result = null;

		// Negative indices such as -1, returned when no segment is selected, also throw here.
		if (index > -1 && index < items.size()) {
			result = items.get(index);
		} else {
			throw new IndexOutOfBoundsException(String.format("No TabItem for index %s, items size is %s", index,
					items.size()));
		}

		return result;
	}

	/**
	 * Sets the listener called when any of the segments gets selected.
	 * 
	 * @param action Listener to call.
	 */
	public void setTabSelectionCallback(Listener action) {
		// Whether this replaces the per-segment handlers set in createTabItem depends on
		// SegmentedControl.
		segmentedControl.setActionForAllSegments(action);
	}

	/**
	 * Handles the visibility and layouting after a tab got selected.
	 */
	public void selectTabItem(int index) {
		// Re-selecting the current top item keeps the origin; only the sizes are recomputed.
		Control previousTopControl = ((StackLayout) contentComposite.getLayout()).topControl;

		// Throws IndexOutOfBoundsException before any state changes if the index has no item.
		CustomTabViewItem selectedItem = getItemByIndex(index);

		if (previousTopControl == selectedItem) {
			Point currentSize = selectedItem.computeSize(-1, -1, true);
			contentComposite.setSize(currentSize);
			scrollArea.setMinSize(currentSize);
			return;
		}

		if (previousTopControl != null) {
			previousTopControl.setVisible(false);
		}
		((StackLayout) contentComposite.getLayout()).topControl = selectedItem;
		selectedItem.setVisible(true);
		contentComposite.layout(true);

		segmentedControl.setSelectedSegment(index);
		// The size is computed only from the selected item; the scroll minimum size is then set to
		// it and the view scrolled back to the top-left corner.
		Point contentSize = selectedItem.computeSize(-1, -1, true);
		contentComposite.setSize(contentSize);
		scrollArea.setMinSize(contentSize);
		scrollArea.setOrigin(0, 0);
	}

	/**
	 * @return number of items
	 */
	public int items() {
		return items.size();
	}

	/**
	 * Helper action for managing visibility of the current item and shown its content
	 */
	private void handleTabSelection() {
		selectTabItem(segmentedControl.getSelectedSegmentIndex());
	}

	@NotNull
	public SegmentedControl getSegmentedControl() {
		return segmentedControl;
	}

}
