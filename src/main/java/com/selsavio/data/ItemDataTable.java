/*
 * Presents stored part-number records as table rows. `codes` holds one code per row in display
 * order, and each cell is read through the active column objects, which fetch that code's
 * `PartNumberData` from `ItemDataList`. A single shared instance is created by `getInstance`, and
 * from then on it listens for create, change and delete notifications to patch `codes` in place. A
 * sort, a refresh or a filter change rebuilds `codes` by asking `ItemDataList` for codes ordered
 * by the sort column's database expression. A background task merges item data into stored
 * products, filling only fields that are still empty.
 */
package com.selsavio.data;

import com.google.common.collect.Ordering;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.data.FieldDescription;
import com.selsavio.cordage.data.PartNumberData;
import com.selsavio.cordage.model.Container;
import com.selsavio.cordage.notificationcenter.Notification;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.util.CallbackTarget;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.model.ContainerBuffer;
import com.selsavio.model.ContainerPeer;
import com.selsavio.model.SemiAbstractTableModel;
import com.selsavio.orders.ValueAccessor;
import com.selsavio.util.SUtility;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ItemDataTable extends SemiAbstractTableModel {
	public static Logger log = Logger.getLogger(ItemDataTable.class);
	/**
	 * Row order of the table: entry i is the code shown in row i. It is null until the first
	 * reload. `reloadCodes` replaces it as a whole, and the notification handlers change it in
	 * place. The handlers search it with `getOrdering`, so they expect it to be sorted by that
	 * ordering.
	 */
	public java.util.ArrayList<String> codes;
	/**
	 * Static, so it is shared by every table. The weight column uses it for both its header and
	 * its CSV output, and `setUnits` changes it.
	 */
	@NotNull
	public static DBWeight.Unit unitType = DBWeight.Unit.LBS;
	
	public static int decimals = 3;

	/**
	 * Shared instance handed out by `getInstance` and swapped by `setInstance`.
	 */
	private static ItemDataTable instance;

	/**
	 * Taken from `ItemDataList.getInstance()` in the constructor. Used by `removeRows` and by the
	 * update task.
	 */
	@Nullable
	private final ItemDataList itemDataList;
	/**
	 * SQL fragment passed together with `filter` to the `ItemDataList` queries. `setFilter` sets
	 * it.
	 */
	@NotNull
	private String where = "";
	private String filter = "ALL";

	/**
	 * Orders part codes by one property of their `PartNumberData`, fetching both records from the
	 * `ItemDataList` singleton on every comparison.
	 */
	private static class ItemDataPropertyComparator extends Ordering<String> {
		private final ValueAccessor propertyAccessor;

		public ItemDataPropertyComparator(ValueAccessor propertyAccessor) {
			this.propertyAccessor = propertyAccessor;
		}

		@Override
		@SuppressWarnings("unchecked")
		public int compare(String code0, String code1) {
			PartNumberData dw0;
			try {
				dw0 = ItemDataList.getInstance().getData(code0);
			} catch (RuntimeException e1) {
				return 1;
			}
			PartNumberData dw1;
			try {
				dw1 = ItemDataList.getInstance().getData(code1);
			} catch (RuntimeException e1) {
				return 1;
			}

			// A code without data sorts before a code with data, and two codes without data
			// compare equal. For example, if `dw0` is null and `dw1` is present, the result is -1.
			if (dw0 == null && dw1 != null) return -1;
			else if (dw1 == null && dw0 != null) return 1;

			if (dw0 == null) return 0;
			else {
				// Values read through the accessor must be Comparable with one another for this
				// cast and compareTo to work.
				Comparable value1 = (Comparable) propertyAccessor.getValue(dw0);
				Comparable value2 = (Comparable) propertyAccessor.getValue(dw1);
				return value1.compareTo(value2);
			}
		}
	}

	/**
	 * General column backed by a `FieldDescription`. It converts between property values and
	 * editor values, and exposes a database expression that `reloadCodes` uses for ordering.
	 */
	public static class Column extends ProductTableColumn {
		private final FieldDescription description;
		private String databaseExpression;

		public Column(FieldDescription description, final String databaseExpression) {
			this.description = description;
			this.databaseExpression = databaseExpression;
		}

		@Override
		public Class getColumnClass() {
			return description.getEditorValueClass();
		}

		@Override
		public String getColumnName() {
			return description.getDisplayName();
		}

		@Override
		public String getCsvValueFrom(PartNumberData data) throws SQLException {
			// The CSV transform is applied to the raw property value, not the editor value.
			// Without a transform, the superclass default is used.
			return description.getToCsvString() != null
					? (String)description.getToCsvString().transform(getValueFrom(data))
					: super.getCsvValueFrom(data);
		}

		@Override
		@Nullable
		public Object getValueFrom(@NotNull ItemDataTable owner, int row) throws SQLException {
			// A row past the end of `codes` yields null instead of failing, for example when the
			// view asks for a row that a reload has just removed.
			if (row >= owner.codes.size()) return null;
			PartNumberData dw = ItemDataList.getInstance().getData(owner.codes.get(row));
			if (dw == null) return null;
			final Object objectPropertyValue = this.getValueFrom(dw);
			final Object editorValue;
			// Conversion order: an explicit property-to-editor transform wins. Otherwise, Date
			// columns are formatted with the editor date format, using "" as its second argument.
			// Anything else is passed through unchanged.
			if (description.getPropertyToEditorValue() != null) {
				editorValue = description.getPropertyToEditorValue().transform(objectPropertyValue);
			} else if (description.getEditorValueClass() == Date.class) {
				editorValue = new DBLong.DateToString(CoreUtil.getDateFormatForEditor(), "")
						.transform(objectPropertyValue);
			} else {
				editorValue = objectPropertyValue;
			}
			return editorValue;
		}

		@Override
		public Object getValueFrom(PartNumberData dw) {
			return description.getAccessor().getValue(dw);
		}

		@Override
		public boolean isEditable() {
			return true;
		}

		@Override
		public void setValueAt(Object editorValue, @NotNull ItemDataTable owner, int row) throws SQLException {
			// `getOrCreate` means an edit to a code without stored data creates the record. The
			// editor value is converted back in the reverse order used by `getValueFrom`, and the
			// record is saved right after the property is set.
			PartNumberData dw = ItemDataList.getInstance().getOrCreate(owner.codes.get(row));
			final Object partNumberValue;
			if (description.getEditorValueToProperty() != null) {
				partNumberValue = description.getEditorValueToProperty().transform(editorValue);
			} else if (description.getEditorValueClass() == Date.class) {
				partNumberValue = (new DBLong.StringToDate(CoreUtil.getDateFormatForEditor()))
						.transform(editorValue);
			} else {
				partNumberValue = editorValue;
			}
			description.getAccessor().setValue(dw, partNumberValue);
			PartNumberDataPeer.getInstance().save(dw);
		}

		@Override
		public int getDefaultWidth() {
			// Falls back to 100 when the description gives no width.
			return description.getDefaultWidth() != null ? description.getDefaultWidth() : 100;
		}

		@Nullable
		@Override
		public Ordering getComparator() {
			// A new comparator is built on each call and is never null, so `isColumnSortable`
			// reports every `Column` as sortable.
			return new ItemDataPropertyComparator(description.getAccessor());
		}

		@Override
		public String getDatabaseExpression() {
			return databaseExpression;
		}
	}

	/**
	 * Creation-time column. It is fixed to the "created_at" expression and cannot be edited.
	 */
	public static class CreatedAtColumn extends Column {
		public CreatedAtColumn(FieldDescription description) {
			super(description, "created_at");
		}

		@Override
		public boolean isEditable() {
			return false;
		}
	}

	/**
	 * Shows the row's code straight from `owner.codes`, without any `ItemDataList` lookup. It is
	 * read-only and sorts on "code".
	 */
	public static class _itemCode extends ProductTableColumn {
		@Override
		@Nullable
		public Object getValueFrom(@NotNull ItemDataTable owner, int row)
		{
			if (row >= owner.codes.size()) return null;
			return owner.codes.get(row);
		}

		@Override
		public Object getValueFrom(@NotNull PartNumberData data) throws SQLException {
			return data.getPartNumber();
		}

		@Override
		@NotNull
		public Class getColumnClass() {
			return String.class;
		}

		@Override
		@NotNull
		public String getColumnName() {
			return "Part Number";
		}

		@Override
		public boolean isEditable() {
			return false;
		}

		@Override
		public void setValueAt(final Object val, final ItemDataTable owner, final int row) throws SQLException {
			// does nothing
		}

		@Override
		public String getDatabaseExpression() {
			return "code";
		}
	}

	/**
	 * The header includes the current `unitType`, so after `setUnits` fires a structure change the
	 * header shows the new unit.
	 */
	public static class _itemWeight extends Column {
		public _itemWeight() {
			super(PartNumberDataFieldDescriptions.getWeightFieldDescription(), "weight");
		}

		@Override
		@NotNull
		public String getColumnName() {
			return "Unit Weight (" + unitType + ")";
		}

		@Override
		public String getCsvValueFrom(PartNumberData data) throws SQLException {
			// Expects the weight accessor to return a `DBWeight`. The CSV text is rendered in the
			// current `unitType`.
			DBWeight w = (DBWeight)getValueFrom(data);
			return w.toStringWithUnitDecimals(unitType, "");
		}
	}

	/**
	 * Shows the `Container` found by the record's container id. It yields "" when there is no id
	 * or the lookup throws.
	 */
	public static class PackagingColumn extends Column {
		public PackagingColumn(FieldDescription description, final String databaseExpression) {
			super(description, databaseExpression);
		}

		@Override
		public Object getValueFrom(@NotNull PartNumberData data) {
			if (data.getContainerId() != null) {
				try {

					return ContainerPeer.getInstance().getContainerById(data.getContainerId());

				} catch (Exception e) {
					return "";
				}
			}
			return "";
		}

		@Override
		@NotNull
		public Class getColumnClass() {
			return String.class;
		}

		@Override
		@NotNull
		public String getColumnName() {
			return "Packaging";
		}

		@Override
		public boolean isEditable() {
			return true;
		}

		@Override
		public String getDatabaseExpression() {
			// This overrides the expression passed to the constructor, so ordering uses the
			// container's name from a subquery.
			return "(select name from containers where id=container_id)";
		}

		@Override
		@NotNull
		public TableCellEditorType getTableCellEditorType() {
			// Edited through a drop-down, whose choices come from every container name held by
			// `ContainerBuffer`.
			return TableCellEditorType.DROPDOWN;
		}

		@Override
		@NotNull
		public String[] getDropDownChoices() {
			return SUtility.toString(ContainerBuffer.getInstance().getAllNames());
		}
	}


	/**
	 * Column objects are static, so the same instances are shared by every table and appear in
	 * both column arrays below.
	 */
	@NotNull
	public static ProductTableColumn ITEM_CODE = new _itemCode();

	@NotNull
	public static ProductTableColumn ITEM_DESCRIPTION = new Column(
			PartNumberDataFieldDescriptions.getDescriptionFieldDescription(),
			"description");

	@NotNull
	public static ProductTableColumn ITEM_URL = new Column(
			PartNumberDataFieldDescriptions.getUrlFieldDescription(),
			"url");

	@NotNull
	public static ProductTableColumn PICK_LOCATION = new Column(
			PartNumberDataFieldDescriptions.getPickLocationFieldDescription(),
			"picklocation");

	@NotNull
	public static ProductTableColumn ITEM_WEIGHT = new _itemWeight();

	@NotNull
	public static ProductTableColumn ITEM_PRICE = new Column(
			PartNumberDataFieldDescriptions.getPriceFieldDescription(),
			"price");

	@NotNull
	public static ProductTableColumn ITEM_ORIGIN_COUNTRY_CODE = new Column(
			PartNumberDataFieldDescriptions.getOriginCountryCodeFieldDescription(),
			"origin_country_code");

	@NotNull
	public static ProductTableColumn JOINT_PRODUCTION = new Column(
			PartNumberDataFieldDescriptions.getJointProductionFieldDescription(),
			"joint_production");

	@NotNull
	public static ProductTableColumn COMMODITY_CODE = new Column(
			PartNumberDataFieldDescriptions.getCommodityCodeFieldDescription(),
			"commodity_code");

	@NotNull
	public static ProductTableColumn NETCOST_CODE = new Column(
			PartNumberDataFieldDescriptions.getNetcostCodeFieldDescription(),
			"netcost_code");

	@NotNull
	public static ProductTableColumn NETCOST_BEGIN_DATE = new Column(
			PartNumberDataFieldDescriptions.getNetcostBeginDateFieldDescription(),
			"netcost_begin_date");

	@NotNull
	public static ProductTableColumn NETCOST_END_DATE = new Column(
			PartNumberDataFieldDescriptions.getNetcostEndDateFieldDescription(),
			"netcost_end_date");

	@NotNull
	public static ProductTableColumn PRODUCER_INFO_CODE = new Column(
			PartNumberDataFieldDescriptions.getProducerInfoCodeFieldDescription(),
			"producer_info_code");

	@NotNull
	public static ProductTableColumn PREFERENCE_CRITERIA = new Column(
			PartNumberDataFieldDescriptions.getPreferenceCriteriaCodeFieldDescription(),
			"preference_criteria_code");

	@NotNull
	public static ProductTableColumn SCHEDULEB_COMMODITY_CODE = new Column(
			PartNumberDataFieldDescriptions.getScheduleBCommodityCodeFieldDescription(),
			"scheduleb_commodity_code");

	@NotNull
	public static ProductTableColumn EXPORT_TYPE_CODE = new Column(
			PartNumberDataFieldDescriptions.getExportTypeCodeFieldDescription(),
			"export_type_code");

	@NotNull
	public static ProductTableColumn CONDITION = new Column(
			PartNumberDataFieldDescriptions.getConditionFieldDescription(),
			"condition_");

	@NotNull
	public static ProductTableColumn CREATED_AT = new CreatedAtColumn(
			PartNumberDataFieldDescriptions.getCreatedAtFieldDescription());

	@NotNull
	public static ProductTableColumn PACKAGING = new PackagingColumn(
			PartNumberDataFieldDescriptions.getPackagingFieldDescription(),
			"containerid");

	/**
	 * Every column a user can choose from, returned by `getAvailableColumns`.
	 */
	private final ProductTableColumn[] AVAILABLE_COLUMNS = {
			ITEM_CODE,
			ITEM_DESCRIPTION,
			ITEM_URL,
			PICK_LOCATION,
			ITEM_WEIGHT,
			ITEM_PRICE,
			ITEM_ORIGIN_COUNTRY_CODE,
			JOINT_PRODUCTION,
			COMMODITY_CODE,
			NETCOST_CODE,
			NETCOST_BEGIN_DATE,
			NETCOST_END_DATE,
			PRODUCER_INFO_CODE,
			PREFERENCE_CRITERIA,
			SCHEDULEB_COMMODITY_CODE,
			EXPORT_TYPE_CODE,
			CONDITION,
			CREATED_AT,
			PACKAGING
	};

	/**
	 * Columns activated by the constructor before the first reload.
	 */
	static final ProductTableColumn[] DEFAULT_COLUMNS = {
			ITEM_CODE,
			ITEM_DESCRIPTION,
			ITEM_URL,
			PICK_LOCATION,
			ITEM_WEIGHT,
			ITEM_PRICE,
			CREATED_AT,
			PACKAGING
	};

	/**
	 * Casts each element in order into a new array of the same length. A column that is not a
	 * `ProductTableColumn` raises ClassCastException.
	 */
	@NotNull
	public static ProductTableColumn[] asProductTableColumns(@NotNull SemiAbstractTableColumn[] columns) {
		ProductTableColumn[] productTableColumns = new ProductTableColumn[columns.length];
		for (int i = 0; i < columns.length; i++) {
			productTableColumns[i] = (ProductTableColumn)columns[i];
		}
		return productTableColumns;
	}


	/**
	 * Creates the instance lazily under the class lock. A SQLException from the constructor is
	 * rethrown as an AssertionError that keeps the original as its cause.
	 */
	public static synchronized ItemDataTable getInstance() {
		if (instance == null) {
			try {
				instance = new ItemDataTable();
			} catch (SQLException e) {
				AssertionError ae = new AssertionError("Unable to prepare products table data.");
				ae.initCause(e);
				throw ae;
			}
		}
		return instance;
	}

	/**
	 * Disposing the old instance removes its observers, so it stops reacting to notifications.
	 * Passing null makes the next `getInstance` build a fresh table.
	 */
	public static synchronized void setInstance(ItemDataTable instance) {
		if (ItemDataTable.instance != null) {
			ItemDataTable.instance.dispose();
		}
		ItemDataTable.instance = instance;
	}

	/**
	 * `setActiveColumns` must run before `reloadCodes`, because `reloadCodes` reads the sort
	 * column's database expression from the active columns.
	 */
	private ItemDataTable() throws SQLException {
		NotificationCenter.defaultCenter().addObserver(this, "itemPartDataDidCreate", "PartNumberDataDidCreateNotification", null);
		NotificationCenter.defaultCenter().addObserver(this, "itemPartDataDidChange", "PartNumberDataDidChangeNotification", null);
		NotificationCenter.defaultCenter().addObserver(this, "itemPartDataDidDelete", "PartNumberDataDidDeleteNotification", null);
		itemDataList = ItemDataList.getInstance();
		setActiveColumns(DEFAULT_COLUMNS);
		reloadCodes();
	}

	private void dispose() {
		NotificationCenter.defaultCenter().removeObserver(this);
	}

	/**
	 * Finds the code's place with a binary search under the current ordering. If it is found, that
	 * row is updated. Otherwise the insertion point is decoded, for example a result of -3 means
	 * insert at 2, so `codes` stays sorted.
	 */
	@CallbackTarget
	public void itemPartDataDidCreate(@NotNull Notification aNotification) {
		String key = (String)aNotification.getObject();
		int index = Collections.binarySearch(codes, key, getOrdering(this));
		if (index >= 0) {
			fireTableRowsUpdated(index, index);
		} else {
			int insertionIndex = -(index + 1);
			codes.add(insertionIndex, key);
			fireTableRowsInserted(insertionIndex, insertionIndex);			
		}
	}


	/**
	 * Only rows already in `codes` are updated. Codes outside the current list are ignored.
	 */
	@CallbackTarget
	public void itemPartDataDidChange(@NotNull Notification aNotification) {
		String key = (String)aNotification.getObject();
		int index = Collections.binarySearch(codes, key, getOrdering(this));
		if (index >= 0) {
			fireTableRowsUpdated(index, index);
		}
	}


	@CallbackTarget
	public void itemPartDataDidDelete(@NotNull Notification aNotification) {
		// The delete notification carries a list of codes, or a single code, and removes each row
		// one at a time, firing an event for each.
		@SuppressWarnings("unchecked")
		List<String> keys = aNotification.getObject() instanceof String
				? Collections.singletonList((String)aNotification.getObject())
				: (List<String>)aNotification.getObject();
		// `indexOf` is recomputed for every key, so indexes shifted by earlier removals in the
		// same loop are still correct. Codes not shown are skipped.
		for (String key : keys) {
			int index = codes.indexOf(key);
			if (index < 0) continue;
			codes.remove(index);
			fireTableRowsDeleted(index, index);						
		}
	}


	/**
	 * The column at this active index is sortable only when it supplies a comparator.
	 */
	@Override
	public boolean isColumnSortable(int index) {
		return ((ProductTableColumn)getActiveColumns()[index]).getComparator() != null;
	}

	/**
	 * Sorting re-queries the codes in the new order instead of sorting in memory. A SQLException
	 * surfaces as a RuntimeException.
	 */
	@Override
	protected void sort() {
		try {
			reloadCodes();
		} catch (SQLException e) {
			throw new RuntimeException("Unable to sort product table.", e);
		}
	}

	@SuppressWarnings("unchecked")
	@Nullable
	private static Ordering<String> getOrdering(@NotNull ItemDataTable itemDataTable) {
		Ordering<String> comp = null;
		try {
			comp = ((ProductTableColumn)itemDataTable.getActiveColumns()[itemDataTable.getSortColumnIndex(0)]).getComparator();
		} catch (NullPointerException e) {}

		// Direction 1 reverses the comparator, and any other value keeps it as is, matching the
		// ascending rule in reloadCodes.
		if (itemDataTable.getSortDirection().get(0).intValue() == 1) {
			return comp.reverse();
		} else {
			return comp;
		}
	}

	/**
	 * Fires a full data change even when the reload found the same codes.
	 */
	public void refresh() {
		try {
			reloadCodes();
		} catch (SQLException e) {
			throw new RuntimeException("Unable to refresh product table.", e);
		}
		fireTableDataChanged();
	}

	/**
	 * Direction 1 means descending and any other value ascending; for example, direction 0 gives
	 * `isAscending` true. `codes` is replaced only when the new list differs, and the return value
	 * tells whether it did.
	 */
	private boolean reloadCodes() throws SQLException {
		boolean isAscending = getSortDirection().get(0).intValue() != 1;
		ArrayList<String> newCodes = ItemDataList.getKnownCodesOrdered(filter, where, getActiveColumn().getDatabaseExpression(), isAscending);
		if (!newCodes.equals(codes)) {
			codes = newCodes;
			return true;
		}
		return false;
	}

	/**
	 * The primary sort column, whose database expression drives the ordering.
	 */
	private ProductTableColumn getActiveColumn() {
		return ((ProductTableColumn)getActiveColumns()[getSortColumnIndex(0)]);
	}

	/**
	 * Wraps a new merge task as a `BackgroundTask` for the caller to run.
	 */
	public BackgroundTask updateProductsFromItems()
	{
		return new UpdateProductsFromItemsTask().asBackgroundTask();
	}

	/**
	 * Merges the items returned for the current `filter` and `where` into the stored products held
	 * by `itemDataList`.
	 */
	class UpdateProductsFromItemsTask
		extends BackgroundTask
	{
		private boolean done = false;
		/**
		 * Stays -1 until the items are loaded, so `getTotalWork` reports -1 before then.
		 */
		private int count = -1;
		private long workDone = 0;
		public UpdateProductsFromItemsTask()
		{
			super("Update Products From Items Task");
		}

		@Override
		public Boolean call() throws Exception
		{
			setWorkTask("Importing Products from Orders...");

			// Cancellation is checked before each item and ends the loop with `result` still true.
			// A SQLException at any point stops the loop, is logged, and makes the result false;
			// records saved before it remain saved.
			Boolean result = true;
			try {
				List<PartNumberData> items = ItemDataList.getNontrivialItems(filter, where);
				count = items.size();
				for (PartNumberData item : items) {
					if (isCancelling()) {
						acknowledgeCancel();
						break;
					}

					PartNumberData product = itemDataList.getData(item.getPartNumber());
					if (product == null) {
						// An item with no stored product is saved as a new record.
						PartNumberDataPeer.getInstance().save(item);
					} else {
						// Copy only fields that are set on the item but still empty on the stored product
						boolean fieldWasChanged = false;
						// For example, if the item has a weight and the stored product has none,
						// the weight is copied. A price already set on the product is kept even if
						// the item's price differs.
						if (item.getWeight().isSet() && !product.getWeight().isSet()) {
							product.setWeight(item.getWeight());
							fieldWasChanged = true;
						}
						if (item.getPrice().isSet() && !product.getPrice().isSet()) {
							product.setPrice(item.getPrice());
							fieldWasChanged = true;
						}

						if (!item.getDescription().isEmpty() && product.getDescription().isEmpty()) {
							product.setDescription(item.getDescription());
							fieldWasChanged = true;
						}
						if (!item.getUrl().isEmpty() && product.getUrl().isEmpty()) {
							product.setUrl(item.getUrl());
							fieldWasChanged = true;
						}
						if (!item.getOriginCountryCode().isEmpty() && product.getOriginCountryCode().isEmpty()) {
							product.setOriginCountryCode(item.getOriginCountryCode());
							fieldWasChanged = true;
						}
						if (item.getJointProduction().isSet() && !product.getJointProduction().isSet()) {
							product.setJointProduction(item.getJointProduction());
							fieldWasChanged = true;
						}
						if (!item.getPickLocation().isEmpty() && product.getPickLocation().isEmpty()) {
							product.setPickLocation(item.getPickLocation());
							fieldWasChanged = true;
						}
						if (!item.getCommodityCode().isEmpty() && product.getCommodityCode().isEmpty()) {
							product.setCommodityCode(item.getCommodityCode());
							fieldWasChanged = true;
						}
						if (!item.getNetcostCode().isEmpty() && product.getNetcostCode().isEmpty()) {
							product.setNetcostCode(item.getNetcostCode());
							fieldWasChanged = true;
						}
						if (item.getNetcostBeginDate().isSet() && !product.getNetcostBeginDate().isSet()) {
							product.setNetcostBeginDate(item.getNetcostBeginDate());
							fieldWasChanged = true;
						}
						if (item.getNetcostEndDate().isSet() && !product.getNetcostEndDate().isSet()) {
							product.setNetcostEndDate(item.getNetcostEndDate());
							fieldWasChanged = true;
						}
						if (!item.getProducerInfoCode().isEmpty() && product.getProducerInfoCode().isEmpty()) {
							product.setProducerInfoCode(item.getProducerInfoCode());
							fieldWasChanged = true;
						}
						if (!item.getPreferenceCriteriaCode().isEmpty() && product.getPreferenceCriteriaCode().isEmpty()) {
							product.setPreferenceCriteriaCode(item.getPreferenceCriteriaCode());
							fieldWasChanged = true;
						}
						if (!item.getScheduleBCommodityCode().isEmpty() && product.getScheduleBCommodityCode().isEmpty()) {
							product.setScheduleBCommodityCode(item.getScheduleBCommodityCode());
							fieldWasChanged = true;
						}
						if (!item.getExportTypeCode().isEmpty() && product.getExportTypeCode().isEmpty()) {
							product.setExportTypeCode(item.getExportTypeCode());
							fieldWasChanged = true;
						}
						if (!item.getCondition().isEmpty() && product.getCondition().isEmpty()) {
							product.setCondition(item.getCondition());
							fieldWasChanged = true;
						}
						if (item.getCreatedAt().isSet() && !product.getCreatedAt().isSet()) {
							product.setCreatedAt(item.getCreatedAt());
							fieldWasChanged = true;
						}

						// The product is saved only when at least one field was copied.
						if (fieldWasChanged) {
							PartNumberDataPeer.getInstance().save(product);
						}
					}

					// Counts every processed item, including those with nothing to copy, so
					// progress can be measured against `count`.
					workDone += 1;
				}
			} catch (SQLException e) {
				log.error(e, e);
				result = false;
			}
			done = true;

			return result;
		}

		@Override
		public boolean isCancelAllowed()
		{
			return true;
		}

		@Override
		public long getTotalWork()
		{
			return count;
		}

		public long getWorkDone()
		{
			return workDone;
		}
	}
	
	@Override
	public int getRowCount() {
		// Reports zero rows before `codes` is first loaded.
		return codes!=null ? codes.size() : 0;
	}

	@Override
	@Nullable
	public String getId(int rowIndex) {
		// Returns null for a row at or beyond the end of `codes`.
		return (codes!=null && codes.size() > rowIndex) ? codes.get(rowIndex) : null;
	}

	@Override
	@Nullable
	public Integer getRowIndex(@NotNull String id) {
		// Returns the row of the given code, or null when the code is not in `codes`.
		Integer foundId = null;
		if (codes!=null) {
			foundId = codes.indexOf(id);
		}
		if (foundId == -1) {
			foundId = null;
		}
		return foundId;
	}

	@Override
	@Nullable
	public Object getValueAt(int row, int col) {
		try {
			return ((ProductTableColumn)getActiveColumns()[col]).getValueFrom(this, row);
		} catch(Exception e) {
			log.error(e, e);
			return null;
		}
	}	
	
	@Override
	public void setValueAt(Object value, int row, int col) {
		try {
			((ProductTableColumn)getActiveColumns()[col]).setValueAt(value, this, row);
		} catch(Exception e) {
			log.error(e, e);
		}
	}


	@Override
	public void removeRows(@NotNull int[] manyrows) {
		// Codes are collected under the table's lock, and rows past the end are skipped. `codes`
		// is not changed here; rows disappear only when a delete notification reaches
		// `itemPartDataDidDelete`.
		ArrayList<String> codesToRemove = new ArrayList<String>();
		synchronized (this) {
			for (int row: manyrows) {
				if (row < codes.size()) {
					codesToRemove.add(codes.get(row));
				}
			}
		}
		itemDataList.getDeleteProductsTask(codesToRemove).runWithConfirmation();
	}


	/**
	 * Unit names are matched case-sensitively, and an unknown name leaves `unitType` unchanged.
	 * Either argument may be null, which keeps that setting.
	 */
	public void setUnits(@Nullable String type, @Nullable Integer decimals) {
		if (type != null) {
			if (type.equals("LBS")) {
				unitType = DBWeight.Unit.LBS;
			} else if (type.equals("OZ")) {
				unitType = DBWeight.Unit.OZ;
			} else if (type.equals("KG")) {
				unitType = DBWeight.Unit.KG;
			} else if (type.equals("G")) {
				unitType = DBWeight.Unit.G;
			} else if (type.equals("MG")) {
				unitType = DBWeight.Unit.MG;
			}
		}
		if (decimals != null) {
			ItemDataTable.decimals = decimals;
		}
		// The structure change is fired even when nothing changed, so headers such as the weight
		// column's unit label are rebuilt.
		fireTableStructureChanged();
	}

	@Override
	public int getColumnDefaultWidth(int c) {
		return ((ProductTableColumn)getActiveColumns()[c]).getDefaultWidth();
	}

	@Override
	@NotNull
	public SemiAbstractTableColumn[] getAvailableColumns() {
		return AVAILABLE_COLUMNS;
	}

	public void setFilter(String filter) {
		// Only "ALL" and "MOST_RECENT" set `where`. Any other value keeps the previous clause,
		// though `filter` itself is still replaced. `refresh` then reloads the rows under the new
		// setting.
		if ("ALL".equals(filter)) {
			where="";
		} else if ("MOST_RECENT".equals(filter)) {
			where = " WHERE created_at >= %s";
		}
		this.filter = filter;
		refresh();
	}
}
