package com.selsavio.cordage.data;

import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBWeight;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The list of known products (part numbers) and their stored data. The program's instance is held
 * by ItemDataListProvider.
 */
public abstract class CoreItemDataList {

	/**
	 * Looks a part number up, ignoring case and surrounding blanks.
	 * @param code the part number
	 * @return its data, or null if none is stored
	 */
	@Nullable
	public abstract PartNumberData getData(String code);

	/**
	 * @param partNumber the part number
	 * @return its stored data, or new unsaved data for it if none is stored
	 */
	@Nullable
	public abstract PartNumberData getOrCreate(@NotNull String partNumber);

	/**
	 * Stores the data of a part number.
	 * @param partNumberData the data to store
	 * @throws SQLException if the database can't be written
	 */
	public abstract void save(@NotNull PartNumberData partNumberData) throws SQLException;

	/**
	 * @param partNumber a part number, null or blank for none
	 * @return the stored weight of the part number, unset if there is none
	 */
	@NotNull
	public abstract DBWeight getWeight(@Nullable String partNumber);

	/**
	 * @param partNumber a part number, null or blank for none
	 * @return the stored originCountryCode of the part number, unset if there is none
	 */
	@NotNull
	public abstract DBString getOriginCountryCode(@Nullable String partNumber);

	/**
	 * @param partNumber a part number, null or blank for none
	 * @return the stored jointProduction of the part number, unset if there is none
	 */
	@NotNull
	public abstract DBBoolean getJointProduction(@Nullable String partNumber);

	/**
	 * @param partNumber a part number, null or blank for none
	 * @return the stored createdAt of the part number, unset if there is none
	 */
	@NotNull
	public abstract DBLong getCreatedAt(@Nullable String partNumber);

	/**
	 * @param partNumber a part number, null or blank for none
	 * @return the stored condition of the part number, unset if there is none
	 */
	@NotNull
	public abstract DBString getCondition(@Nullable String partNumber);

	/**
	 * @param partNumber a part number, null or blank for none
	 * @return the stored exportTypeCode of the part number, unset if there is none
	 */
	@NotNull
	public abstract DBString getExportTypeCode(@Nullable String partNumber);

	/**
	 * @param partNumber a part number, null or blank for none
	 * @return the stored scheduleBCommodityCode of the part number, unset if there is none
	 */
	@NotNull
	public abstract DBString getScheduleBCommodityCode(@Nullable String partNumber);

	/**
	 * @param partNumber a part number, null or blank for none
	 * @return the stored preferenceCriteriaCode of the part number, unset if there is none
	 */
	@NotNull
	public abstract DBString getPreferenceCriteriaCode(@Nullable String partNumber);

	/**
	 * @param partNumber a part number, null or blank for none
	 * @return the stored producerInfoCode of the part number, unset if there is none
	 */
	@NotNull
	public abstract DBString getProducerInfoCode(@Nullable String partNumber);

	/**
	 * @param partNumber a part number, null or blank for none
	 * @return the stored netcostEndDate of the part number, unset if there is none
	 */
	@NotNull
	public abstract DBLong getNetcostEndDate(@Nullable String partNumber);

	/**
	 * @param partNumber a part number, null or blank for none
	 * @return the stored netcostBeginDate of the part number, unset if there is none
	 */
	@NotNull
	public abstract DBLong getNetcostBeginDate(@Nullable String partNumber);

	/**
	 * @param partNumber a part number, null or blank for none
	 * @return the stored netcostCode of the part number, unset if there is none
	 */
	@NotNull
	public abstract DBString getNetcostCode(@Nullable String partNumber);

	/**
	 * @param partNumber a part number, null or blank for none
	 * @return the stored commodityCode of the part number, unset if there is none
	 */
	@NotNull
	public abstract DBString getCommodityCode(@Nullable String partNumber);

	/**
	 * @param partNumber a part number, null or blank for none
	 * @return the stored pickLocation of the part number, unset if there is none
	 */
	@NotNull
	public abstract DBString getPickLocation(@Nullable String partNumber);

	/**
	 * @param partNumber a part number, null or blank for none
	 * @return the stored price of the part number, unset if there is none
	 */
	@NotNull
	public abstract DBMoney getPrice(@Nullable String partNumber);

	/**
	 * @param partNumber a part number, null or blank for none
	 * @return the stored url of the part number, unset if there is none
	 */
	@NotNull
	public abstract DBString getUrl(@Nullable String partNumber);

	/**
	 * @param partNumber a part number, null or blank for none
	 * @return the stored description of the part number, unset if there is none
	 */
	@NotNull
	public abstract DBString getDescription(@Nullable String partNumber);
}
