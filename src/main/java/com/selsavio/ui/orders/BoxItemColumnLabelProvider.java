/*
 * Gives each row of a box/item tree its text and icon. Boxes show a one-based number and an
 * effective weight. Items show quantity, part number and per-unit weight. Both weights use the
 * weight units from Preferences. Any other element type throws, for text and for image alike.
 */
package com.selsavio.ui.orders;

import com.swtdesigner.SWTResourceManager;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.orders.OrderItem;
import com.selsavio.orders.OrderBoxService;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Image;

public class BoxItemColumnLabelProvider extends ColumnLabelProvider {

	protected final int columnIndex;
	private Image boxIcon;
	private Image itemIcon;

	public BoxItemColumnLabelProvider(OrderOptionsController optionsController, int columnIndex) {
		super();
		this.columnIndex = columnIndex;
		// Both icons are loaded through SWTResourceManager, relative to the OrdersComposite class.
		boxIcon = SWTResourceManager.getImage(OrdersComposite.class, "product_16.png");
		itemIcon = SWTResourceManager.getImage(OrdersComposite.class, "sale_16.png");
	}
	
	@Override
	public void dispose() {
		// The icons come from SWTResourceManager and are shared, so this provider only drops its references.
		if (boxIcon != null) {boxIcon = null;}
		if (itemIcon != null) {itemIcon = null;}
		super.dispose();
	}

	@Override
	public String getText(Object element) {
		if (element instanceof OrderBox) {
			OrderBox box = (OrderBox) element;
			// The stored box number is zero-based, so box number 0 shows as "Box 1 (…)" followed
			// by its weight and the unit abbreviation.
			return String.format("Box %d (%s %s)", box.getBoxNumber().intValue() + 1,
					OrderBoxService.getEffectiveWeight(box).toStringWithDecimals(Preferences.getInstance().getWeightUnits(), 2, "?"),
					Preferences.getInstance().getWeightUnits().getAbbreviation()
			);
		} else if (element instanceof OrderItem) {
			OrderItem item = (OrderItem) element;

			// Produces text of the form "3 x <part> (<unit weight> <unit> ea.)", with the weight
			// given to two decimals.
			return String.format("%d x %s (%s %s ea.)",
					item.getQuantity().intValue(0),
					item.getPartNumber().toString("<unknown>"),
					item.getEffectiveUnitWeight().toStringWithDecimals(Preferences.getInstance().getWeightUnits(), 2, "?"),
					Preferences.getInstance().getWeightUnits().getAbbreviation()
			);
		} else {
			// The viewer must only hold OrderBox and OrderItem elements; anything else is treated
			// as a programming error.
			throw new IllegalStateException("Unexpected element type.");
		}
	}

	@Override
	public Image getImage(Object element) {
		if (element instanceof OrderBox) {
			return boxIcon;
		} else if (element instanceof OrderItem) {
			return itemIcon;
		} else {
			throw new IllegalStateException("Unexpected element type.");
		}
	}
}
