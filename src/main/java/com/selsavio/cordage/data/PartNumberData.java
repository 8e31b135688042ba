/*
 * Holds one row of the prodid_data table as a product record keyed by a part number, with a getter
 * and a chained setter for each column. META pairs each table column with a property name,
 * position by position, for the DatabaseModelEntry base class. Each setter does nothing when the
 * new value equals the current one. Otherwise it calls willSet with the property name, old value
 * and new value before storing, so the base class hears of each real change. Apart from the part
 * number, no property is ever null: a null argument stores the type's empty value instead.
 */
package com.selsavio.cordage.data;

import com.google.common.base.Objects;
import com.selsavio.cordage.model.DatabaseModelEntry;
import com.selsavio.cordage.model.DatabaseModelEntryMeta;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBWeight;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The stored data of a product, keyed by its part number: one row of the prodid_data table.
 */
public class PartNumberData extends DatabaseModelEntry<PartNumberData> {

	/**
	 * The two arrays match by index, so the column "id" goes with "-Pk", "code" with "partNumber"
	 * and "condition_" with "condition". A column added to one array needs its partner at the same
	 * index in the other. The property names here are the same strings the setters pass to
	 * willSet.
	 */
	@NotNull
	public static final DatabaseModelEntryMeta<PartNumberData> META = new DatabaseModelEntryMeta<PartNumberData>("prodid_data",
			new String[] { "id", "code", "weight", "price", "picklocation", "description", "url", "origin_country_code", "joint_production", "commodity_code", "netcost_code", "netcost_begin_date", "netcost_end_date", "preference_criteria_code", "producer_info_code", "scheduleb_commodity_code", "export_type_code", "condition_", "created_at", "container_id" },
			new String[] { "-Pk", "partNumber", "weight", "price", "pickLocation", "description", "url", "originCountryCode", "jointProduction", "commodityCode", "netcostCode", "netcostBeginDate", "netcostEndDate", "preferenceCriteriaCode", "producerInfoCode", "scheduleBCommodityCode", "exportTypeCode", "condition", "createdAt", "containerId" },
			PartNumberData.class);
	/**
	 * The only nullable property; it stays null until a part number is set.
	 */
	@Nullable
	private String partNumber = null;
	/**
	 * Starts as the empty weight rather than null, so getWeight can be called on a fresh entry;
	 * every other DB-typed field below starts empty the same way.
	 */
	@NotNull
	private DBWeight weight = DBWeight.of();
	@NotNull
	private DBMoney price = DBMoney.of();
	@NotNull
	private DBString pickLocation = DBString.of();
	@NotNull
	private DBString description = DBString.of();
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
	private DBString producerInfoCode = DBString.of();
	@NotNull
	private DBString scheduleBCommodityCode = DBString.of();
	@NotNull
	private DBString exportTypeCode = DBString.of();
	@NotNull
	private DBString condition = DBString.of();
	@NotNull
	private DBLong createdAt = DBLong.of();
	@NotNull
	private DBLong containerId = DBLong.of();

	/**
	 * Leaves every property at its default: no part number and empty DB values.
	 */
	public PartNumberData() {
	}

	public PartNumberData(@NotNull String partNumber) {
		// Goes through the setter rather than assigning the field, so willSet sees the part number
		// change from null to the given value.
		setPartNumber(partNumber);
	}

	@Override
	@NotNull
	public DatabaseModelEntryMeta<PartNumberData> getMeta() {
		// Every instance shares the one static META.
		return META;
	}

	@Nullable
	public String getPartNumber() {
		return partNumber;
	}

	@NotNull
	public PartNumberData setPartNumber(@Nullable String partNumber) {
		// Guava's Objects.equal accepts nulls on both sides, so setting null over null, or the
		// same string again, makes no willSet call.
		if (!Objects.equal(this.partNumber, partNumber)) {
			// Called before the field changes, so at this point the entry still holds the old
			// value.
			willSet("partNumber", this.partNumber, partNumber);
			this.partNumber = partNumber;
		}
		return this;
	}

	@NotNull
	public DBWeight getWeight() {
		return weight;
	}

	@NotNull
	public PartNumberData setWeight(@Nullable DBWeight weight) {
		// Equality is decided by DBWeight.equals, so an equal but separate DBWeight object also
		// counts as no change.
		if (!Objects.equal(this.weight, weight)) {
			// willSet gets the argument exactly as passed, which may be null, while the field
			// stores the empty weight in its place.
			willSet("weight", this.weight, weight);
			// The null-to-empty swap keeps getWeight's non-null promise; every DB-typed setter
			// below follows this pattern with its own type's empty value.
			this.weight = weight == null ? DBWeight.of() : weight;
		}
		// Returning this lets a caller chain setters, for example new
		// PartNumberData("A1").setPrice(p).setWeight(w).
		return this;
	}

	@NotNull
	public DBMoney getPrice() {
		return price;
	}

	@NotNull
	public PartNumberData setPrice(@Nullable DBMoney price) {
		if (!Objects.equal(this.price, price)) {
			willSet("price", this.price, price);
			this.price = price == null ? DBMoney.of() : price;
		}
		return this;
	}

	@NotNull
	public DBString getPickLocation() {
		return pickLocation;
	}

	@NotNull
	public PartNumberData setPickLocation(@Nullable DBString pickLocation) {
		if (!Objects.equal(this.pickLocation, pickLocation)) {
			willSet("pickLocation", this.pickLocation, pickLocation);
			this.pickLocation = pickLocation == null ? DBString.of() : pickLocation;
		}
		return this;
	}

	@NotNull
	public DBString getDescription() {
		return description;
	}

	@NotNull
	public PartNumberData setDescription(@Nullable DBString description) {
		if (!Objects.equal(this.description, description)) {
			willSet("description", this.description, description);
			this.description = description == null ? DBString.of() : description;
		}
		return this;
	}

	@NotNull
	public DBString getUrl() {
		return url;
	}

	@NotNull
	public PartNumberData setUrl(@Nullable DBString url) {
		if (!Objects.equal(this.url, url)) {
			willSet("url", this.url, url);
			this.url = url == null ? DBString.of() : url;
		}
		return this;
	}

	@NotNull
	public DBString getOriginCountryCode() {
		return originCountryCode;
	}

	@NotNull
	public PartNumberData setOriginCountryCode(@Nullable DBString originCountryCode) {
		if (!Objects.equal(this.originCountryCode, originCountryCode)) {
			willSet("originCountryCode", this.originCountryCode, originCountryCode);
			this.originCountryCode = originCountryCode == null ? DBString.of() : originCountryCode;
		}
		return this;
	}

	@NotNull
	public DBBoolean getJointProduction() {
		return jointProduction;
	}

	@NotNull
	public PartNumberData setJointProduction(@Nullable DBBoolean jointProduction) {
		if (!Objects.equal(this.jointProduction, jointProduction)) {
			willSet("jointProduction", this.jointProduction, jointProduction);
			// A null argument stores an empty DBBoolean, not a false one, so the stored flag may
			// be unset rather than false.
			this.jointProduction = jointProduction == null ? DBBoolean.of() : jointProduction;
		}
		return this;
	}

	@NotNull
	public DBString getCommodityCode() {
		return commodityCode;
	}

	@NotNull
	public PartNumberData setCommodityCode(@Nullable DBString commodityCode) {
		if (!Objects.equal(this.commodityCode, commodityCode)) {
			willSet("commodityCode", this.commodityCode, commodityCode);
			this.commodityCode = commodityCode == null ? DBString.of() : commodityCode;
		}
		return this;
	}

	@NotNull
	public DBString getNetcostCode() {
		return netcostCode;
	}

	@NotNull
	public PartNumberData setNetcostCode(@Nullable DBString netcostCode) {
		if (!Objects.equal(this.netcostCode, netcostCode)) {
			willSet("netcostCode", this.netcostCode, netcostCode);
			this.netcostCode = netcostCode == null ? DBString.of() : netcostCode;
		}
		return this;
	}

	@NotNull
	public DBLong getNetcostBeginDate() {
		return netcostBeginDate;
	}

	@NotNull
	public PartNumberData setNetcostBeginDate(@Nullable DBLong netcostBeginDate) {
		if (!Objects.equal(this.netcostBeginDate, netcostBeginDate)) {
			willSet("netcostBeginDate", this.netcostBeginDate, netcostBeginDate);
			// The begin and end values are held as plain DBLong values; no unit or ordering
			// between them is checked here.
			this.netcostBeginDate = netcostBeginDate == null ? DBLong.of() : netcostBeginDate;
		}
		return this;
	}

	@NotNull
	public DBLong getNetcostEndDate() {
		return netcostEndDate;
	}

	@NotNull
	public PartNumberData setNetcostEndDate(@Nullable DBLong netcostEndDate) {
		if (!Objects.equal(this.netcostEndDate, netcostEndDate)) {
			willSet("netcostEndDate", this.netcostEndDate, netcostEndDate);
			this.netcostEndDate = netcostEndDate == null ? DBLong.of() : netcostEndDate;
		}
		return this;
	}

	@NotNull
	public DBString getPreferenceCriteriaCode() {
		return preferenceCriteriaCode;
	}

	@NotNull
	public PartNumberData setPreferenceCriteriaCode(@Nullable DBString preferenceCriteriaCode) {
		if (!Objects.equal(this.preferenceCriteriaCode, preferenceCriteriaCode)) {
			willSet("preferenceCriteriaCode", this.preferenceCriteriaCode, preferenceCriteriaCode);
			this.preferenceCriteriaCode = preferenceCriteriaCode == null ? DBString.of() : preferenceCriteriaCode;
		}
		return this;
	}

	@NotNull
	public DBString getProducerInfoCode() {
		return producerInfoCode;
	}

	@NotNull
	public PartNumberData setProducerInfoCode(@Nullable DBString producerInfoCode) {
		if (!Objects.equal(this.producerInfoCode, producerInfoCode)) {
			willSet("producerInfoCode", this.producerInfoCode, producerInfoCode);
			this.producerInfoCode = producerInfoCode == null ? DBString.of() : producerInfoCode;
		}
		return this;
	}

	@NotNull
	public DBString getScheduleBCommodityCode() {
		return scheduleBCommodityCode;
	}

	@NotNull
	public PartNumberData setScheduleBCommodityCode(@Nullable DBString scheduleBCommodityCode) {
		if (!Objects.equal(this.scheduleBCommodityCode, scheduleBCommodityCode)) {
			willSet("scheduleBCommodityCode", this.scheduleBCommodityCode, scheduleBCommodityCode);
			this.scheduleBCommodityCode = scheduleBCommodityCode == null ? DBString.of() : scheduleBCommodityCode;
		}
		return this;
	}

	@NotNull
	public DBString getExportTypeCode() {
		return exportTypeCode;
	}

	@NotNull
	public PartNumberData setExportTypeCode(@Nullable DBString exportTypeCode) {
		if (!Objects.equal(this.exportTypeCode, exportTypeCode)) {
			willSet("exportTypeCode", this.exportTypeCode, exportTypeCode);
			this.exportTypeCode = exportTypeCode == null ? DBString.of() : exportTypeCode;
		}
		return this;
	}

	@NotNull
	public DBString getCondition() {
		return condition;
	}

	@NotNull
	public PartNumberData setCondition(@Nullable DBString condition) {
		if (!Objects.equal(this.condition, condition)) {
			willSet("condition", this.condition, condition);
			// The property is named condition, but its column in META is "condition_".
			this.condition = condition == null ? DBString.of() : condition;
		}
		return this;
	}

	@NotNull
	public DBLong getCreatedAt() {
		return createdAt;
	}

	@NotNull
	public PartNumberData setCreatedAt(@Nullable DBLong createdAt) {
		if (!Objects.equal(this.createdAt, createdAt)) {
			willSet("createdAt", this.createdAt, createdAt);
			// createdAt is an ordinary property with a setter like the others; nothing in this
			// class fills it on its own.
			this.createdAt = createdAt == null ? DBLong.of() : createdAt;
		}
		return this;
	}

	@NotNull
	public DBLong getContainerId() {
		return containerId;
	}

	@NotNull
	public PartNumberData setContainerId(@Nullable DBLong containerId) {
		if (!Objects.equal(this.containerId, containerId)) {
			willSet("containerId", this.containerId, containerId);
			// containerId is held as a DBLong and reset to an empty DBLong on null, like the other
			// number fields.
			this.containerId = containerId == null ? DBLong.of() : containerId;
		}
		return this;
	}

	@Override
	public String toString() {
		// Shows only the part number; on an entry that has none yet, string concatenation gives
		// "PartNumberData[null]".
		return "PartNumberData[" + partNumber + "]";
	}
}
