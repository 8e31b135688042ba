/*
 * Feeds a two-level JFace tree: the roots are the visible boxes of the first order the controller
 * lists, and each box's children are its items. The viewer's input object is ignored. Each
 * getElements call reads the order keys from the controller and fetches the order from
 * OrderBuffer. Items lead back to their box through getBox, which keeps the parent links
 * consistent with getChildren.
 */
package com.selsavio.ui.orders;

import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.orders.OrderItem;
import com.selsavio.cordage.util.Bag;
import com.selsavio.data.OrderBuffer;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.jetbrains.annotations.Nullable;

public class BoxItemContentProvider implements ITreeContentProvider {

	private final OrderOptionsController controller;

	public BoxItemContentProvider(OrderOptionsController controller) {
		this.controller = controller;
	}

	/**
	 * @param element the OrderBox
	 * @return the OrderItem objects in that box
	 */
	@Override
	public Object[] getChildren(Object element) {
		if (element instanceof OrderBox) {
			OrderBox box = (OrderBox) element;
			// The bag is copied into an array indexed by position; the non-null assert only checks
			// when assertions are enabled.
			Bag<OrderItem> items = box.getItemsBag();
			OrderItem[] arrayItems = new OrderItem[items.size()];
			for (int i = 0; i < items.size(); i++) {
				arrayItems[i] = items.get(i);
				assert(arrayItems[i] != null);
			}
			return arrayItems;
		}
		else {
			return new Object[0];
		}
	}

	/**
	 *
	 * @param el element to get parent of
	 * @return the OrderBox
	 */
	@Override
	@Nullable
	public Object getParent(Object el) {
		if (el instanceof OrderItem) {
			return (((OrderItem) el).getBox());
		}
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		if (element instanceof OrderBox) {
			OrderBox box = (OrderBox) element;
			// Matches getChildren, so a box with an empty bag shows no expand arrow.
			return box.getItemsBag().size() > 0;
		} else return false;
	}

	@Override
	public Object[] getElements(Object inputElement) {
		// Only the first selected order is shown
		long[] inputs = controller.getOrderPKs();
		// An empty selection or an order missing from the buffer yields an empty tree instead of
		// an error.
		if (inputs.length == 0)
			return new Object[0];

		long pk = inputs[0];
		Order o = OrderBuffer.getInstance().getOrderByPK(pk);
		if (o == null)
			return new Object[0];

		// Only visible boxes become roots, so boxes that are not visible and their items never
		// appear.
		OrderBox[] boxes = o.getVisibleBoxes();
		assert(boxes != null);
		return boxes;
	}

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

}
