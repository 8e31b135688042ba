/*
 * A horizontal sash that splits the order options area in two. The left side is a "Boxes and
 * Items" tree with an add/remove button bar beneath it. The right side is an
 * OrderOptionsRightComposite. The constructor builds both sides, applies the 1:3 default weights
 * before calling restoreWeights, and then hooks the tree's resize event so its single column
 * tracks the tree's width. Callers get the viewer, buttons and right side through getters, since
 * nothing here reacts to the buttons.
 */
package com.selsavio.ui.orders;

import com.selsavio.ui.createorder.CreateOrderController;
import com.selsavio.util.gui.ButtonCompositeBar;
import com.selsavio.util.gui.CustomButton;
import com.selsavio.util.gui.SSashForm;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.jetbrains.annotations.NotNull;

public class OrderOptionsComposite extends SSashForm {
    /**
     * The left pane gets one part of the width and the right pane three. For example, 800 pixels
     * split to roughly 200 and 600.
     */
    private static final int[] DEFAULT_SASH_FORM_WEIGHTS = new int[] { 1, 3 };
	private final TreeViewer boxItemTable;

	@NotNull
	/**
	 * Right-hand part holding the options, rates and Shipping Genie tabs for the
	 * selected order.
	 */
	private final OrderOptionsRightComposite orderOptionsRightComposite;

	private final Tree boxItemTableControl;
	private final CustomButton addBoxButton;
	private final CustomButton removeBoxButton;

	/**
	 * Create the composite.
	 * @param parent
	 * @param style
	 */
	public OrderOptionsComposite(Composite parent, int style) {
        super("com.selsavio.ui.orders.OrderOptionsComposite12", parent, style);
        this.setOrientation(SWT.HORIZONTAL);

		Composite boxItemTreeComposite = new Composite(this, SWT.NONE);
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginTop = 0;
		gridLayout.marginBottom = 0;
		gridLayout.verticalSpacing = 0;
		boxItemTreeComposite.setLayout(gridLayout);
		// MULTI lets several boxes or items be selected at once. Level 2 expands top-level
		// elements when input is set, so their children show without clicking.
		boxItemTable = new TreeViewer(boxItemTreeComposite, SWT.MULTI | SWT.FULL_SELECTION);
		boxItemTable.setAutoExpandLevel(2);
		boxItemTableControl = boxItemTable.getTree();
		GridData gd_boxItemTableControl = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Preferred width of 176 pixels. The -1 vertical indent pulls the tree up by one pixel.
		gd_boxItemTableControl.widthHint = 176;
		gd_boxItemTableControl.verticalIndent = -1;
		boxItemTableControl.setLayoutData(gd_boxItemTableControl);
		boxItemTableControl.setLinesVisible(true);
		boxItemTableControl.setHeaderVisible(true);

		TreeColumn mainColumn = new TreeColumn(boxItemTableControl, SWT.NONE);
		// The user cannot resize the lone column because handleResize sets its width.
		mainColumn.setResizable(false);
		mainColumn.setText("Boxes and Items");

		ButtonCompositeBar boxItemButtonsLine = new ButtonCompositeBar(boxItemTreeComposite, SWT.NONE);
		addBoxButton = boxItemButtonsLine.getAddButton();
		removeBoxButton = boxItemButtonsLine.getRemoveButton();

		// The button bar sits at the bottom with a fixed 21-pixel height and fills the width.
		GridData layoutData = new GridData(SWT.FILL, SWT.BOTTOM, true, false);
		layoutData.heightHint = 21;
		layoutData.horizontalIndent = 0;
		boxItemButtonsLine.setLayoutData(layoutData);

		orderOptionsRightComposite = new OrderOptionsRightComposite(this, SWT.NONE);
		GridData gd_orderOptionsRightComposite = new GridData(SWT.FILL, SWT.FILL, true, true);
		orderOptionsRightComposite.setLayoutData(gd_orderOptionsRightComposite);

		// Only the singleton is fetched here; the returned instance is not kept.
		CreateOrderController.getInstance();

        this.setWeights(DEFAULT_SASH_FORM_WEIGHTS);
        // Runs after setWeights, so the 1:3 defaults are in place before restoreWeights is called.
        restoreWeights();
        this.layout(true, true);

		boxItemTableControl.addListener(SWT.Resize, new Listener() {
			@Override
			public void handleEvent(Event e) {
				handleResize();
			}
		});
	}



	/**
	 * Returns early if the tree or its column is gone, or if the tree does not have exactly one
	 * column. Otherwise the column is set to the client-area width, which excludes borders and
	 * scrollbars, so the column fills the tree without forcing a horizontal scroll.
	 */
	public void handleResize() {
		if (boxItemTableControl == null || boxItemTableControl.isDisposed()) return;
		if (boxItemTableControl.getColumnCount() != 1) return;
		TreeColumn column = boxItemTableControl.getColumn(0);
		if (column == null || column.isDisposed()) return;

		int width = boxItemTableControl.getClientArea().width;
		column.setWidth(width);
	}

    protected TreeViewer getBoxItemTable() {
        return boxItemTable;
    }

	public OrderOptionsRightComposite getOrderOptionsRightComposite() {
		return orderOptionsRightComposite;
	}

	/**
	 * Returns the same static array used in the constructor, not a copy.
	 */
	@Override
    protected int[] getDefaultWeights() {
        return DEFAULT_SASH_FORM_WEIGHTS;
    }


	public CustomButton getAddBoxButton() {
		return addBoxButton;
	}
	public CustomButton getRemoveBoxButton() {
		return removeBoxButton;
	}
}
