package com.selsavio.cordage.orders;

import com.google.common.collect.ImmutableList;
import com.selsavio.cordage.model.Container;
import com.selsavio.cordage.model.DatabaseModelEntry;
import com.selsavio.cordage.model.DatabaseModelEntryMeta;
import com.selsavio.cordage.util.Bag;
import com.selsavio.cordage.util.dbtypes.DBInt;
import com.selsavio.cordage.util.dbtypes.DBLength;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBWeight;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A package of an order: one row of the boxes table, with its ship options, custom fields and
 * the items packed in it. Boxes are numbered from 0 within their order.
 */
public class OrderBox extends DatabaseModelEntry<OrderBox> {
	/**
	 * Columns of the boxes table; trueid and boxnumber must stay at index 1 and 2, the peers rely
	 * on it.
	 */
	public static final DatabaseModelEntryMeta<OrderBox> META = new DatabaseModelEntryMeta<OrderBox>("boxes",
			new String[] { "internalid", "trueid", "boxnumber", "trackingnumber", "shipcost", "weight", "containerid",
					"length", "width", "height" },
			new String[] { "-Pk", "-trueid", "-boxNumber", "trackingNumber", "actualShipCost", "weight", "containerID",
					"containerLength", "containerWidth", "containerHeight" },
			OrderBox.class);

	/**
	 * Names of the custom fields that hold box values without a column of their own.
	 */
	public enum CustomNames {
		REFERENCE_1("REFERENCE_1"),
		REFERENCE_2("REFERENCE_2"),
		USPS_NON_MACHINABLE("USPS_NON_MACHINABLE"),
		DECLARED_VALUE("DECLARED_VALUE"),
		INSURED_VALUE("INSURED_VALUE"),
		PACKAGE_TYPE("PACKAGE_TYPE");

		@NotNull
		private final String customName;

		CustomNames(@NotNull String customName) {
			this.customName = customName;
		}

		/**
		 * @return the custom field name
		 */
		@NotNull
		public String getName() {
			return customName;
		}

		@Override
		public String toString() {
			return customName;
		}
	}

	//------------------------------------------------------------------------------------------------------------------
	// Fields
	//------------------------------------------------------------------------------------------------------------------
	@NotNull
	private DBLong trueid = DBLong.of();
	@NotNull
	private DBInt boxNumber = DBInt.of();
	/**
	 * The box number the box was loaded or last saved with; unset for a new box.
	 */
	@NotNull
	private DBInt savedBoxNumber = DBInt.of();
	@NotNull
	private DBString trackingNumber = DBString.of();
	@NotNull
	private DBMoney actualShipCost = DBMoney.of();
	@NotNull
	private DBWeight weight = DBWeight.of();
	@NotNull
	private DBLong containerID = DBLong.of();
	@NotNull
	private DBLength containerLength = DBLength.of();
	@NotNull
	private DBLength containerWidth = DBLength.of();
	@NotNull
	private DBLength containerHeight = DBLength.of();

	@NotNull
	private OrderBoxShipOptions options = new OrderBoxShipOptions();
	@NotNull
	private final List<OrderBoxCustomField> customFields = new ArrayList<>();
	@NotNull
	private final Bag<OrderItem> items = new Bag<>();

	@Nullable
	private Order order = null;

	public OrderBox() {
		// Options start out sharing this box's number; setBoxNumber and setOptions keep them in
		// step from then on.
		options.setBoxNumber(boxNumber);
	}

	@NotNull
	@Override
	public DatabaseModelEntryMeta<OrderBox> getMeta() {
		return META;
	}

	@Override
	protected void willSet(@NotNull String propertyName, @Nullable Object oldValue, @Nullable Object newValue) {
		super.willSet(propertyName, oldValue, newValue);
		// Only a real change, by equals, is noted on the order; a box without an order notes
		// nothing.
		if (order != null && (oldValue == null ? newValue != null : !oldValue.equals(newValue))) {
			// This runs before the field is assigned, so a renumbering is reported under the old
			// box number.
			order.noteChange("box " + boxNumber + " " + propertyName + ": " + oldValue + " -> " + newValue);
		}
	}

	//------------------------------------------------------------------------------------------------------------------
	// Identity
	//------------------------------------------------------------------------------------------------------------------
	@Nullable
	public Order getOrder() {
		return order;
	}

	void setOrder(@Nullable Order order) {
		this.order = order;
	}

	@NotNull
	public DBLong getTrueid() {
		return trueid;
	}

	public void setTrueid(@NotNull DBLong trueid) {
		// The child rows are keyed by the box's trueid, so the options, custom fields and items
		// take the new value too.
		willSet("trueid", this.trueid, trueid);
		this.trueid = trueid;
		options.setTrueid(trueid);
		for (OrderBoxCustomField cf : customFields) {
			cf.setTrueid(trueid);
		}
		for (OrderItem item : items) {
			item.setTrueid(trueid);
		}
	}

	@NotNull
	public DBInt getBoxNumber() {
		return boxNumber;
	}

	/**
	 * Sets the number of the box, and of its options, custom fields and items with it.
	 */
	public void setBoxNumber(@NotNull DBInt boxNumber) {
		// Compared before assigning, since afterwards both sides would be the same object.
		boolean changed = !this.boxNumber.equals(boxNumber);
		willSet("boxNumber", this.boxNumber, boxNumber);
		this.boxNumber = boxNumber;
		if (changed) {
			// rows stored under the new number may belong to the box that had it before
			setDirtyRelationship();
		}
		options.setBoxNumber(boxNumber);
		for (OrderBoxCustomField cf : customFields) {
			cf.setBoxNumber(boxNumber);
		}
		for (OrderItem item : items) {
			item.setBoxNumber(boxNumber);
		}
	}

	/**
	 * True when the box number changed since the box was loaded or saved, so rows keyed by the old
	 * number are stale.
	 */
	public boolean isRenumbered() {
		// A new box has no saved number and so never counts as renumbered.
		return savedBoxNumber.isSet() && !savedBoxNumber.equals(boxNumber);
	}

	/**
	 * The position of the box among the visible boxes of its order (0 based), or its box number
	 * when it has no order.
	 */
	public int getVisibleBoxNumber() {
		if (order == null) {
			return boxNumber.intValue(0);
		}
		// Counts the visible boxes before this one: with boxes A (shown), B (not shown) and C, box
		// C gets 1. A box missing from the order's bag gets the count of all visible boxes.
		int n = 0;
		for (OrderBox box : order.getBoxesBag()) {
			if (box == this) {
				return n;
			}
			if (!box.isInvisible()) {
				n++;
			}
		}
		return n;
	}

	/**
	 * A box is not shown when it holds nothing: no items, no tracking number, no weight and no
	 * container. Items moved out of a box leave it behind that way. The last box of an order is
	 * always shown, so a box just added can be filled.
	 */
	public boolean isInvisible() {
		// A box without an order is always shown; testing order here also keeps the lookup below
		// from running on null.
		if (!items.isEmpty() || trackingNumber.isNotEmpty() || weight.isSet() || containerID.isSet() || order == null) {
			return false;
		}
		Bag<OrderBox> boxes = order.getBoxesBag();
		// With boxes A, B and C all empty, A and B are hidden and C is shown.
		return !boxes.isEmpty() && boxes.get(boxes.size() - 1) != this;
	}

	//------------------------------------------------------------------------------------------------------------------
	// Values
	//------------------------------------------------------------------------------------------------------------------
	@NotNull
	public DBString getTrackingNumber() {
		return trackingNumber;
	}

	public void setTrackingNumber(@NotNull DBString trackingNumber) {
		willSet("trackingNumber", this.trackingNumber, trackingNumber);
		this.trackingNumber = trackingNumber;
	}

	@NotNull
	public DBMoney getActualShipCost() {
		return actualShipCost;
	}

	public void setActualShipCost(@NotNull DBMoney actualShipCost) {
		willSet("actualShipCost", this.actualShipCost, actualShipCost);
		this.actualShipCost = actualShipCost;
	}

	@NotNull
	public DBWeight getWeight() {
		return weight;
	}

	public void setWeight(@NotNull DBWeight weight) {
		willSet("weight", this.weight, weight);
		this.weight = weight;
	}

	//------------------------------------------------------------------------------------------------------------------
	// Container
	//------------------------------------------------------------------------------------------------------------------
	@NotNull
	public DBLong getContainerID() {
		return containerID;
	}

	public void setContainerID(@NotNull DBLong containerID) {
		willSet("containerID", this.containerID, containerID);
		this.containerID = containerID;
	}

	/**
	 * Packs the box in the container; null leaves the box without a predefined container.
	 */
	public void setContainer(@Nullable Container container) {
		// Only the id is stored; length, width and height are left as they are.
		setContainerID(container == null ? DBLong.of() : container.getPk());
	}

	@NotNull
	public DBLength getContainerLength() {
		return containerLength;
	}

	public void setContainerLength(@NotNull DBLength containerLength) {
		willSet("containerLength", this.containerLength, containerLength);
		this.containerLength = containerLength;
	}

	@NotNull
	public DBLength getContainerWidth() {
		return containerWidth;
	}

	public void setContainerWidth(@NotNull DBLength containerWidth) {
		willSet("containerWidth", this.containerWidth, containerWidth);
		this.containerWidth = containerWidth;
	}

	@NotNull
	public DBLength getContainerHeight() {
		return containerHeight;
	}

	public void setContainerHeight(@NotNull DBLength containerHeight) {
		willSet("containerHeight", this.containerHeight, containerHeight);
		this.containerHeight = containerHeight;
	}

	//------------------------------------------------------------------------------------------------------------------
	// Ship options
	//------------------------------------------------------------------------------------------------------------------
	@NotNull
	public OrderBoxShipOptions getOptions() {
		return options;
	}

	@NotNull
	public OrderBoxShipOptions getShipOptions() {
		return options;
	}

	public void setOptions(@NotNull OrderBoxShipOptions options) {
		// The incoming options take this box's keys before they replace the old ones, so they are
		// saved under this box.
		options.setTrueid(trueid);
		options.setBoxNumber(boxNumber);
		this.options = options;
		setDirtyRelationship();
	}

	//------------------------------------------------------------------------------------------------------------------
	// Custom fields
	//------------------------------------------------------------------------------------------------------------------
	@Nullable
	private OrderBoxCustomField findCustomField(@NotNull String name) {
		return CustomField.find(customFields, name);
	}

	/**
	 * The value of the named custom field, or null when the box has no such field.
	 */
	@Nullable
	public String getCustom(@NotNull String name) {
		OrderBoxCustomField cf = findCustomField(name);
		return cf == null ? null : cf.getValueString();
	}

	/**
	 * Sets the named custom field; a null value removes the field.
	 */
	public void setCustom(@NotNull String name, @Nullable String value) {
		OrderBoxCustomField cf = findCustomField(name);
		if (value == null) {
			// Removing a field the box does not have changes nothing and marks nothing dirty.
			if (cf != null) {
				customFields.remove(cf);
				setDirtyRelationship();
			}
			return;
		}
		if (cf == null) {
			// A new field takes the box's keys so it is stored with this box; adding a row marks
			// the relationship dirty.
			cf = new OrderBoxCustomField(name, value);
			cf.setTrueid(trueid);
			cf.setBoxNumber(boxNumber);
			customFields.add(cf);
			setDirtyRelationship();
		} else {
			// An existing field is changed in place; the order notes it only when the text
			// differs, and a null old value counts as different.
			String old = cf.getValueString();
			cf.setValueString(value);
			if (order != null && !value.equals(old)) {
				order.noteChange("box " + boxNumber + " custom " + name + ": " + old + " -> " + value);
			}
		}
	}

	@NotNull
	public ImmutableList<OrderBoxCustomField> getCustomFieldsCopy() {
		return ImmutableList.copyOf(customFields);
	}

	public void setCustomFields(@NotNull List<OrderBoxCustomField> customFields) {
		// The given fields are copied into the box's own list, so later changes to the argument
		// list do not reach the box.
		this.customFields.clear();
		this.customFields.addAll(customFields);
		setDirtyRelationship();
	}

	@NotNull
	private DBMoney getCustomMoney(@NotNull CustomNames name) {
		String value = getCustom(name.getName());
		// A blank or whitespace-only value reads as unset money; anything else is parsed with
		// "USD" passed as the currency.
		return value == null || value.trim().isEmpty() ?
				DBMoney.of()
			:
				DBMoney.fromStringWithCompatibilityForce(value, "USD");
	}

	private void setCustomMoney(@NotNull CustomNames name, @NotNull DBMoney value) {
		// Unset money removes the field rather than storing empty text.
		setCustom(name.getName(), value.isSet() ? value.toString() : null);
	}

	@NotNull
	public DBMoney getDeclaredValue() {
		return getCustomMoney(CustomNames.DECLARED_VALUE);
	}

	public void setDeclaredValue(@NotNull DBMoney declaredValue) {
		setCustomMoney(CustomNames.DECLARED_VALUE, declaredValue);
	}

	@NotNull
	public DBMoney getInsuredValue() {
		return getCustomMoney(CustomNames.INSURED_VALUE);
	}

	public void setInsuredValue(@NotNull DBMoney insuredValue) {
		setCustomMoney(CustomNames.INSURED_VALUE, insuredValue);
	}

	@NotNull
	public DBString getPackageType() {
		return DBString.of(getCustom(CustomNames.PACKAGE_TYPE.getName()));
	}

	public void setPackageType(@NotNull DBString packageType) {
		setCustom(CustomNames.PACKAGE_TYPE.getName(), packageType.isSet() ? packageType.toString() : null);
	}

	//------------------------------------------------------------------------------------------------------------------
	// Items
	//------------------------------------------------------------------------------------------------------------------
	@NotNull
	public Bag<OrderItem> getItemsBag() {
		// This is the live bag, not a copy; addItem and removeItemInstance are what also keep the
		// item's box link and keys in step.
		return items;
	}

	@NotNull
	public OrderItem[] getItems() {
		return items.toArray(new OrderItem[items.size()]);
	}

	@NotNull
	public OrderItem getItem(int index) {
		return items.get(index);
	}

	@NotNull
	public Iterator<OrderItem> itemIterator() {
		return items.iterator();
	}

	/**
	 * Puts the item into this box, taking it out of the box it was in.
	 */
	public void addItem(@NotNull OrderItem item) {
		OrderBox previous = item.getBox();
		// An item already in this box is left alone and nothing is marked dirty.
		if (previous == this && items.contains(item)) {
			return;
		}
		// Taking the item out of its old box first keeps each item in at most one box's bag.
		if (previous != null && previous != this) {
			previous.removeItemInstance(item);
		}
		// The item takes this box's link and keys so its row is saved under this box.
		item.setBoxInternal(this);
		item.setTrueid(trueid);
		item.setBoxNumber(boxNumber);
		items.add(item);
		setDirtyRelationship();
	}

	/**
	 * Removes the item at the index from this box.
	 */
	public void removeItem(int index) {
		removeItemInstance(items.get(index));
	}

	/**
	 * Removes exactly this item object (not an equal one) from the box.
	 */
	public void removeItemInstance(@NotNull OrderItem item) {
		for (Iterator<OrderItem> i = items.iterator(); i.hasNext();) {
			if (i.next() == item) {
				i.remove();
				// The back link is cleared only if it still points here; an item already linked to
				// another box keeps that link.
				if (item.getBox() == this) {
					item.setBoxInternal(null);
				}
				setDirtyRelationship();
				// Only the first match is removed; an item not found changes nothing and marks
				// nothing dirty.
				return;
			}
		}
	}

	//------------------------------------------------------------------------------------------------------------------
	// Dirty state
	//------------------------------------------------------------------------------------------------------------------
	@Override
	public boolean isDirty() {
		// A change in any option, custom field or item makes the whole box dirty.
		return super.isDirty() || options.isDirty() || anyDirty(customFields) || anyDirty(items);
	}

	/**
	 * Once saved or loaded clean, the current box number becomes the stored one.
	 */
	@Override
	public void setDirty(boolean dirty) {
		super.setDirty(dirty);
		if (!dirty) {
			// From here on isRenumbered is false until the number is set to a different value.
			savedBoxNumber = boxNumber;
		}
	}

	@Override
	public void setDirtyRecursive(boolean dirty) {
		setDirty(dirty);
		options.setDirty(dirty);
		for (OrderBoxCustomField cf : customFields) {
			cf.setDirty(dirty);
		}
		for (OrderItem item : items) {
			item.setDirty(dirty);
		}
	}

	@Override
	public String toString() {
		return "Box " + boxNumber.toString("?") + (order != null ? " of " + order : "");
	}
}
