/*
 * Models one order line and keeps it consistent with the box and order that hold it. Every setter
 * routes through the overridden willSet, which writes a readable change note to the order once the
 * item sits in a box that belongs to one. Public box changes go through OrderBox.addItem or
 * removeItemInstance, while the box field itself is written only by the package-private
 * setBoxInternal. moveToBox splits or merges quantities between boxes. The effective getters fill
 * gaps from the shared part number data list, looked up by a trimmed, upper-cased part number.
 */
package com.selsavio.cordage.orders;

import com.selsavio.cordage.data.CoreItemDataList;
import com.selsavio.cordage.data.ItemDataListProvider;
import com.selsavio.cordage.model.DatabaseModelEntry;
import com.selsavio.cordage.model.DatabaseModelEntryMeta;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.dbtypes.DBInt;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBWeight;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A line of an order: one row of the items table, a quantity of one part number packed in a box.
 * Values the item leaves unset are taken from the part number data ("effective" values).
 */
public class OrderItem extends DatabaseModelEntry<OrderItem> {
	/**
	 * Columns of the items table; trueid and boxnumber must stay at index 1 and 2, the peer relies
	 * on it.
	 */
	public static final DatabaseModelEntryMeta<OrderItem> META = new DatabaseModelEntryMeta<OrderItem>("items",
			new String[] { "internalid", "trueid", "boxnumber", "itemid", "code", "description", "picklocation",
					"quantity", "unitprice", "unitweight", "taxable", "url", "origin_country_code", "joint_production",
					"commodity_code", "netcost_code", "netcost_begin_date", "netcost_end_date",
					"preference_criteria_code", "scheduleb_commodity_code", "export_type_code", "producer_info_code",
					"condition_" },
			new String[] { "-Pk", "-trueid", "-boxNumber", "itemId", "partNumber", "description", "pickLocation",
					"quantity", "unitPrice", "unitWeight", "taxable", "url", "originCountryCode", "jointProduction",
					"commodityCode", "netcostCode", "netcostBeginDate", "netcostEndDate", "preferenceCriteriaCode",
					"scheduleBCommodityCode", "exportTypeCode", "producerInfoCode", "condition" },
			OrderItem.class);

	//------------------------------------------------------------------------------------------------------------------
	// Fields
	//------------------------------------------------------------------------------------------------------------------
	@NotNull
	private DBLong trueid = DBLong.of();
	@NotNull
	private DBInt boxNumber = DBInt.of();
	@NotNull
	private DBString itemId = DBString.of();
	@NotNull
	private DBString partNumber = DBString.of();
	@NotNull
	private DBString description = DBString.of();
	@NotNull
	private DBString pickLocation = DBString.of();
	/**
	 * Defaults to 1, not unset, so a new item counts as one unit.
	 */
	@NotNull
	private DBInt quantity = DBInt.of(1);
	@NotNull
	private DBMoney unitPrice = DBMoney.of();
	@NotNull
	private DBWeight unitWeight = DBWeight.of();
	@NotNull
	private DBString taxable = DBString.of();
	@NotNull
	private DBString url = DBString.of();
	@NotNull
	private DBString originCountryCode = DBString.of();
	@NotNull
	private DBBoolean jointProduction = DBBoolean.of();
	@NotNull
	private DBString commodityCode = DBString.of();
	@NotNull
	private DBString netcostCode = DBString.of();
	@NotNull
	private DBLong netcostBeginDate = DBLong.of();
	@NotNull
	private DBLong netcostEndDate = DBLong.of();
	@NotNull
	private DBString preferenceCriteriaCode = DBString.of();
	@NotNull
	private DBString scheduleBCommodityCode = DBString.of();
	@NotNull
	private DBString exportTypeCode = DBString.of();
	@NotNull
	private DBString producerInfoCode = DBString.of();
	@NotNull
	private DBString condition = DBString.of();

	/**
	 * Back reference to the containing box, null while the item is in no box. Only setBoxInternal
	 * writes it, and willSet, moveToBox and getIndexInTheOrder reach the order through it.
	 */
	@Nullable
	private OrderBox box = null;

	@NotNull
	@Override
	public DatabaseModelEntryMeta<OrderItem> getMeta() {
		return META;
	}

	/**
	 * After the base bookkeeping, records a note only when the item is in a box with an order and
	 * the value really changed, compared null-safely with equals. The note holds the part number,
	 * property name and old and new values. Setters call this before assigning, so a part number
	 * change is noted under the old part number.
	 */
	@Override
	protected void willSet(@NotNull String propertyName, @Nullable Object oldValue, @Nullable Object newValue) {
		super.willSet(propertyName, oldValue, newValue);
		Order order = box == null ? null : box.getOrder();
		if (order != null && (oldValue == null ? newValue != null : !oldValue.equals(newValue))) {
			order.noteChange("item " + partNumber + " " + propertyName + ": " + oldValue + " -> " + newValue);
		}
	}

	/**
	 * All values keep their field defaults: unset except quantity 1, and no box.
	 */
	public OrderItem() {
	}

	/**
	 * An item with the given values, in no box yet.
	 */
	public OrderItem(int quantity, @NotNull DBString itemId, @NotNull DBString partNumber, @NotNull DBString description,
			@NotNull DBMoney unitPrice, @NotNull DBString taxable, @NotNull DBString pickLocation, @NotNull DBString url) {
		// Uses the setters so the base willSet bookkeeping runs for each value. No order note is
		// made because the box is still null.
		setQuantity(quantity);
		setItemId(itemId);
		setPartNumber(partNumber);
		setDescription(description);
		setUnitPrice(unitPrice);
		setTaxable(taxable);
		setPickLocation(pickLocation);
		setUrl(url);
	}

	/**
	 * Creates an item with the given values and puts it into the box.
	 */
	@NotNull
	public static OrderItem createItemInBox(@NotNull OrderBox box, int quantity, @NotNull DBString itemId,
			@NotNull DBString partNumber, @NotNull DBString description, @NotNull DBMoney unitPrice,
			@NotNull DBString taxable, @NotNull DBString pickLocation, @NotNull DBString url) {
		// The item is built first and then handed to the box, so the constructor's setters run
		// before the item belongs to any order.
		OrderItem item = new OrderItem(quantity, itemId, partNumber, description, unitPrice, taxable, pickLocation, url);
		box.addItem(item);
		return item;
	}

	/**
	 * A new item with the same values, in no box and not stored yet.
	 */
	@NotNull
	public OrderItem visualCopy() {
		// Copies every value except trueid, boxNumber and box, so the copy has unset keys and no
		// box, and it shares the DB value objects by reference. Fields are assigned directly,
		// bypassing willSet, which is why the copy is marked dirty explicitly.
		OrderItem copy = new OrderItem();
		copy.itemId = itemId;
		copy.partNumber = partNumber;
		copy.description = description;
		copy.pickLocation = pickLocation;
		copy.quantity = quantity;
		copy.unitPrice = unitPrice;
		copy.unitWeight = unitWeight;
		copy.taxable = taxable;
		copy.url = url;
		copy.originCountryCode = originCountryCode;
		copy.jointProduction = jointProduction;
		copy.commodityCode = commodityCode;
		copy.netcostCode = netcostCode;
		copy.netcostBeginDate = netcostBeginDate;
		copy.netcostEndDate = netcostEndDate;
		copy.preferenceCriteriaCode = preferenceCriteriaCode;
		copy.scheduleBCommodityCode = scheduleBCommodityCode;
		copy.exportTypeCode = exportTypeCode;
		copy.producerInfoCode = producerInfoCode;
		copy.condition = condition;
		copy.setDirty(true);
		return copy;
	}

	//------------------------------------------------------------------------------------------------------------------
	// Box
	//------------------------------------------------------------------------------------------------------------------
	@Nullable
	public OrderBox getBox() {
		return box;
	}

	/**
	 * Puts the item into the box.
	 */
	public void setBox(@NotNull OrderBox box) {
		box.addItem(this);
	}

	void setBoxInternal(@Nullable OrderBox box) {
		this.box = box;
	}

	public boolean inTheSameBox(@NotNull OrderItem other) {
		// False when this item has no box, even if the other has none either.
		return box != null && box == other.box;
	}

	/**
	 * Moves the whole item into the destination box.
	 */
	public void moveToBox(@NotNull OrderBox destination) {
		// Unlike the counted overload, this does no merging with a matching item already in the
		// destination.
		destination.addItem(this);
	}

	/**
	 * Moves count units of the item into the destination box: all of it when count covers the
	 * quantity, else a copy holding count units while this item keeps the rest. Units join an
	 * item of the same part number already in the destination.
	 */
	public void moveToBox(int count, @NotNull OrderBox destination) {
		// Moving into the current box, or a count of zero or less, changes nothing.
		if (destination == box || count < 1) {
			return;
		}
		// An unset quantity counts as 0, so any count of 1 or more then moves the whole item.
		int have = quantity.intValue(0);
		OrderItem same = null;
		// Only an item with both the same part number and the same item id takes the units; the
		// first such item in the destination's bag wins.
		for (OrderItem other : destination.getItemsBag()) {
			if (other.partNumber.equals(partNumber) && other.itemId.equals(itemId)) {
				same = other;
				break;
			}
		}
		// Whole move, e.g. have 3 and count 5. With a match, the match grows by 3 and this item is
		// dropped from its old box; otherwise this item itself is added to the destination.
		if (count >= have) {
			if (same != null) {
				same.setQuantity(same.quantity.intValue(0) + have);
				// With no current box there is nothing to remove from, but the units are still
				// added to the match.
				if (box != null) {
					box.removeItemInstance(this);
				}
			} else {
				destination.addItem(this);
			}
			return;
		}
		// Partial move, e.g. have 5 and count 2: this item keeps 3 and the destination gains 2,
		// either on the matching item or on a new copy.
		setQuantity(have - count);
		if (same != null) {
			same.setQuantity(same.quantity.intValue(0) + count);
		} else {
			// The copy carries unset keys and the dirty flag from visualCopy, so it starts as a
			// new, unstored item.
			OrderItem copy = visualCopy();
			copy.setQuantity(count);
			destination.addItem(copy);
		}
	}

	/**
	 * Position of the item among all items of its order (0 based), or -1 outside an order.
	 */
	public int getIndexInTheOrder() {
		// Counts items across boxes in the order's bag order; e.g. with 2 items in the first box,
		// the first item of the second box gets index 2.
		Order order = box == null ? null : box.getOrder();
		if (order == null) {
			return -1;
		}
		int i = 0;
		for (OrderBox b : order.getBoxesBag()) {
			for (OrderItem item : b.getItemsBag()) {
				if (item == this) {
					return i;
				}
				i++;
			}
		}
		// Reached when none of the order's boxes list this item.
		return -1;
	}

	//------------------------------------------------------------------------------------------------------------------
	// Keys
	//------------------------------------------------------------------------------------------------------------------
	@NotNull
	public DBLong getTrueid() {
		return trueid;
	}

	/**
	 * Key setters also go through willSet, so assigning keys to an item already in an order
	 * produces a change note.
	 */
	public void setTrueid(@NotNull DBLong trueid) {
		willSet("trueid", this.trueid, trueid);
		this.trueid = trueid;
	}

	@NotNull
	public DBInt getBoxNumber() {
		return boxNumber;
	}

	public void setBoxNumber(@NotNull DBInt boxNumber) {
		willSet("boxNumber", this.boxNumber, boxNumber);
		this.boxNumber = boxNumber;
	}

	//------------------------------------------------------------------------------------------------------------------
	// Values
	//------------------------------------------------------------------------------------------------------------------
	@NotNull
	public DBString getItemId() {
		return itemId;
	}

	public void setItemId(@NotNull DBString itemId) {
		willSet("itemId", this.itemId, itemId);
		this.itemId = itemId;
	}

	@NotNull
	public DBString getPartNumber() {
		return partNumber;
	}

	public void setPartNumber(@NotNull DBString partNumber) {
		willSet("partNumber", this.partNumber, partNumber);
		this.partNumber = partNumber;
	}

	@NotNull
	public DBString getDescription() {
		return description;
	}

	public void setDescription(@NotNull DBString description) {
		willSet("description", this.description, description);
		this.description = description;
	}

	@NotNull
	public DBString getPickLocation() {
		return pickLocation;
	}

	public void setPickLocation(@NotNull DBString pickLocation) {
		willSet("pickLocation", this.pickLocation, pickLocation);
		this.pickLocation = pickLocation;
	}

	@NotNull
	public DBInt getQuantity() {
		return quantity;
	}

	public void setQuantity(@NotNull DBInt quantity) {
		// No range check is made: zero or negative quantities are stored as given, and moveToBox
		// then treats any count above them as a whole move.
		willSet("quantity", this.quantity, quantity);
		this.quantity = quantity;
	}

	/**
	 * Convenience overload that wraps the int in a DBInt and reuses the tracked setter.
	 */
	public void setQuantity(int quantity) {
		setQuantity(DBInt.of(quantity));
	}

	@NotNull
	public DBMoney getUnitPrice() {
		return unitPrice;
	}

	public void setUnitPrice(@NotNull DBMoney unitPrice) {
		willSet("unitPrice", this.unitPrice, unitPrice);
		this.unitPrice = unitPrice;
	}

	@NotNull
	public DBWeight getUnitWeight() {
		return unitWeight;
	}

	public void setUnitWeight(@NotNull DBWeight unitWeight) {
		willSet("unitWeight", this.unitWeight, unitWeight);
		this.unitWeight = unitWeight;
	}

	@NotNull
	public DBString getTaxable() {
		return taxable;
	}

	public void setTaxable(@NotNull DBString taxable) {
		willSet("taxable", this.taxable, taxable);
		this.taxable = taxable;
	}

	@NotNull
	public DBString getUrl() {
		return url;
	}

	public void setUrl(@NotNull DBString url) {
		willSet("url", this.url, url);
		this.url = url;
	}

	@NotNull
	public DBString getOriginCountryCode() {
		return originCountryCode;
	}

	public void setOriginCountryCode(@NotNull DBString originCountryCode) {
		willSet("originCountryCode", this.originCountryCode, originCountryCode);
		this.originCountryCode = originCountryCode;
	}

	@NotNull
	public DBBoolean getJointProduction() {
		return jointProduction;
	}

	public void setJointProduction(@NotNull DBBoolean jointProduction) {
		willSet("jointProduction", this.jointProduction, jointProduction);
		this.jointProduction = jointProduction;
	}

	@NotNull
	public DBString getCommodityCode() {
		return commodityCode;
	}

	public void setCommodityCode(@NotNull DBString commodityCode) {
		willSet("commodityCode", this.commodityCode, commodityCode);
		this.commodityCode = commodityCode;
	}

	@NotNull
	public DBString getNetcostCode() {
		return netcostCode;
	}

	public void setNetcostCode(@NotNull DBString netcostCode) {
		willSet("netcostCode", this.netcostCode, netcostCode);
		this.netcostCode = netcostCode;
	}

	@NotNull
	public DBLong getNetcostBeginDate() {
		return netcostBeginDate;
	}

	public void setNetcostBeginDate(@NotNull DBLong netcostBeginDate) {
		willSet("netcostBeginDate", this.netcostBeginDate, netcostBeginDate);
		this.netcostBeginDate = netcostBeginDate;
	}

	@NotNull
	public DBLong getNetcostEndDate() {
		return netcostEndDate;
	}

	public void setNetcostEndDate(@NotNull DBLong netcostEndDate) {
		willSet("netcostEndDate", this.netcostEndDate, netcostEndDate);
		this.netcostEndDate = netcostEndDate;
	}

	@NotNull
	public DBString getPreferenceCriteriaCode() {
		return preferenceCriteriaCode;
	}

	public void setPreferenceCriteriaCode(@NotNull DBString preferenceCriteriaCode) {
		willSet("preferenceCriteriaCode", this.preferenceCriteriaCode, preferenceCriteriaCode);
		this.preferenceCriteriaCode = preferenceCriteriaCode;
	}

	@NotNull
	public DBString getScheduleBCommodityCode() {
		return scheduleBCommodityCode;
	}

	public void setScheduleBCommodityCode(@NotNull DBString scheduleBCommodityCode) {
		willSet("scheduleBCommodityCode", this.scheduleBCommodityCode, scheduleBCommodityCode);
		this.scheduleBCommodityCode = scheduleBCommodityCode;
	}

	@NotNull
	public DBString getExportTypeCode() {
		return exportTypeCode;
	}

	public void setExportTypeCode(@NotNull DBString exportTypeCode) {
		willSet("exportTypeCode", this.exportTypeCode, exportTypeCode);
		this.exportTypeCode = exportTypeCode;
	}

	@NotNull
	public DBString getProducerInfoCode() {
		return producerInfoCode;
	}

	public void setProducerInfoCode(@NotNull DBString producerInfoCode) {
		willSet("producerInfoCode", this.producerInfoCode, producerInfoCode);
		this.producerInfoCode = producerInfoCode;
	}

	@NotNull
	public DBString getCondition() {
		return condition;
	}

	public void setCondition(@NotNull DBString condition) {
		willSet("condition", this.condition, condition);
		this.condition = condition;
	}

	//------------------------------------------------------------------------------------------------------------------
	// Effective values
	//------------------------------------------------------------------------------------------------------------------
	@Nullable
	private CoreItemDataList itemData() {
		// An empty part number gives null, so every effective getter falls back to the item's own
		// value without touching the data list.
		return partNumber.isEmpty() ? null : ItemDataListProvider.getInstance().getItemDataList();
	}

	@NotNull
	private String partNumberKey() {
		// Lookup key: an unset part number becomes an empty string, otherwise it is trimmed and
		// upper-cased, e.g. " ab-12 " becomes "AB-12".
		return partNumber.toString("").trim().toUpperCase();
	}

	/**
	 * The item's description, else the description of its part number.
	 */
	@NotNull
	public DBString getEffectiveDescription() {
		// Description and pick location fall back when empty, while price and weight below fall
		// back only when unset.
		if (!description.isEmpty()) {
			return description;
		}
		CoreItemDataList data = itemData();
		// Without part number data, the empty own value is returned as it is.
		return data == null ? description : data.getDescription(partNumberKey());
	}

	@NotNull
	public DBString getEffectivePickLocation() {
		if (!pickLocation.isEmpty()) {
			return pickLocation;
		}
		CoreItemDataList data = itemData();
		return data == null ? pickLocation : data.getPickLocation(partNumberKey());
	}

	@NotNull
	public DBMoney getEffectiveUnitPrice() {
		// An explicitly set price wins over the part number data.
		if (unitPrice.isSet()) {
			return unitPrice;
		}
		CoreItemDataList data = itemData();
		return data == null ? unitPrice : data.getPrice(partNumberKey());
	}

	@NotNull
	public DBWeight getEffectiveUnitWeight() {
		// Same pattern as the price: a set unit weight wins, else the part number's weight is
		// used.
		if (unitWeight.isSet()) {
			return unitWeight;
		}
		CoreItemDataList data = itemData();
		return data == null ? unitWeight : data.getWeight(partNumberKey());
	}

	/**
	 * The effective unit weight times the quantity.
	 */
	@NotNull
	public DBWeight getTotalEffectiveWeight() {
		DBWeight unit = getEffectiveUnitWeight();
		// An unset unit weight is returned unchanged rather than multiplied, and an unset quantity
		// counts as 0; e.g. 0.5 per unit with quantity 4 gives 2.0.
		return unit.isSet() ? unit.multiply(quantity.intValue(0)) : unit;
	}

	@Override
	public String toString() {
		// Shows "?" for an unset quantity, e.g. "? x AB-12", and nothing for an unset part number.
		return quantity.toString("?") + " x " + partNumber.toString("");
	}
}
