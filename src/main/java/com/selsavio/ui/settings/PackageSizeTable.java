/*
 * A table model that lists package containers, one row per container primary key in the codes
 * list, with seven text columns for name, dimensions, weight, package type and description. Cells
 * are read from and written to the Container objects held by ContainerBuffer, edits are saved
 * through ContainerPeer, and removing rows posts a delete notification. reloadCodes fetches every
 * key and orders them by the current sort column's comparator, and refresh does the same and then
 * fires a full table change. Headers pick up the preferred units each time they are asked for.
 */
package com.selsavio.ui.settings;

import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.model.Container;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.plugins.CorePluginManager;
import com.selsavio.cordage.plugins.ShippingModule;
import com.selsavio.cordage.util.dbtypes.DBDecimal;
import com.selsavio.cordage.util.dbtypes.DBLength;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.data.DefaultSemiAbstractTableColumn;
import com.selsavio.data.SemiAbstractTableColumn;
import com.selsavio.data.TableCellEditorType;
import com.selsavio.model.ContainerBuffer;
import com.selsavio.model.ContainerPeer;
import com.selsavio.model.ContainerService;
import com.selsavio.model.SemiAbstractTableModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PackageSizeTable extends SemiAbstractTableModel {
	private static final long serialVersionUID = 1L;
	private static Logger log = Logger.getLogger(PackageSizeTable.class);
	/**
	 * Holds the keys in row order: row n shows the container whose key is codes.get(n), and Column
	 * reads this list directly.
	 */
	List<Long> codes;

	private static PackageSizeTable instance;

	public PackageSizeTable() {
		// AVAILABLE_COLUMNS is an instance field initializer and runs before this body, so it is
		// already filled when it is passed here.
		this.setActiveColumns(AVAILABLE_COLUMNS);
		reloadCodes();
	}

	@NotNull
	public SemiAbstractTableColumn[] getAvailableColumns() {
		return AVAILABLE_COLUMNS;
	}

	@SuppressWarnings("null")
	public synchronized void removeRows(@NotNull int[] manyrows) {
		/*
		 * Convert rows into list of pks
		 */
		try {
			// Rows are mapped to keys before anything is removed, because removing while walking
			// row indices would shift the later rows; indices at or past the end are skipped.
			List<Long> codes = new ArrayList<Long>();
			for (int row : manyrows) {
				if (row < this.codes.size()) {
					Long code = this.codes.get(row);
					codes.add(code);
				}
			}
			/*
			 * Delete each pk
			 */
			boolean removed = false;
			for (Long code : codes) {
				// code is a Long, so this calls List.remove(Object) and drops that key, not the
				// element at an index.
				this.codes.remove(code);

				Container container = ContainerBuffer.getInstance().getContainerByPk(code);
				// Only a delete notification carrying the container's pk is posted here; this
				// table drops the row through its codes list.
				NotificationCenter.defaultCenter().postNetworkNotification(
						"ContainerDidDeleteNotification", container.getPk());
				removed = true;
			}
			if (removed)
				this.fireTableDataChanged();
		} catch (Exception e) {
			log.error(e, e);
		}
	}

	public int getRowCount() {
		return codes.size();
	}

	@Nullable
	public Object getValueAt(int row, int col) {
		try {
			// A row past the end gives null instead of throwing.
			if (row >= codes.size())
				return null;

			Container container =
			ContainerBuffer.getInstance().getContainerByPk(codes.get(row));

			// col indexes the array ContainerService.toRow builds for the container; any
			// exception, including an index outside that array, is logged and gives null.
			return ContainerService.toRow(container)[col];
		} catch (Exception e) {
			log.error(e, e);
			return null;
		}
	}

	@NotNull
	public SemiAbstractTableColumn[] getActiveColumns() {
		// Returns the full column set whatever was passed to setActiveColumns, so column indices
		// always follow AVAILABLE_COLUMNS order.
		return AVAILABLE_COLUMNS;
	}

	public void setValueAt(@Nullable Object value, int row, int col) {
		// A null name is ignored, while a null or blank value in any other column clears that
		// field to an empty value.
		if (value == null && col == 0)
			return;
		try {
			Long containerId = codes.get(row);
			Container container = ContainerBuffer.getInstance().getContainerByPk(containerId);

			DBLength.Unit units = Preferences.getInstance().getLengthUnits();
			// Column numbers follow AVAILABLE_COLUMNS: 0 name, 1 length, 2 width, 3 height, 4
			// weight, 5 package type, 6 description. An index outside 0 to 6 changes nothing but
			// still saves and fires a row update.
			switch (col) {
			case 0:
				container.setName(DBString.of(value.toString().trim()));
				break;
			// Lengths are typed as plain numbers and taken in the preferred length units read
			// above.
			case 1:
				if (value == null || StringUtils.isBlank(value.toString()))
					container.setLength(DBLength.of());
				else
					container.setLength(DBLength.of(DBDecimal.of(value.toString().trim(), true), units));
				break;
			case 2:
				if (value == null || StringUtils.isBlank(value.toString().trim()))
					container.setWidth(DBLength.of());
				else
					container.setWidth(DBLength.of(DBDecimal.of(value.toString().trim(), true), units));
				break;
			case 3:
				if (value == null || StringUtils.isBlank(value.toString()))
					container.setHeight(DBLength.of());
				else
					container.setHeight(DBLength.of(DBDecimal.of(value.toString().trim(), true), units));
				break;
			case 4:
				if (value == null || StringUtils.isBlank(value.toString()))
					container.setWeight(DBWeight.of());
				else {
					String inputUnitStr = value.toString().trim();
					DBWeight.Unit displayUnits = Preferences.getInstance().getWeightUnits();
					/*
					 * allow for weight input with a unit, like "2 lb" or
					 * "1.5 kg"
					 */
					String[] inputUnitStrs = inputUnitStr.split("\\s+");
					// "1.5 kg" splits into two tokens, so the whole string goes to DBWeight.of to
					// read its own unit, while "1.5" is one token and is taken in the preferred
					// weight units.
					if (inputUnitStrs.length > 1)
						container.setWeight(DBWeight.of(inputUnitStr));
					else
						container.setWeight(DBWeight.of(DBDecimal.of(inputUnitStr, true), displayUnits));
				}
				break;
			case 5:
				if (value == null || StringUtils.isBlank(value.toString()))
					container.setPackageType(DBString.of());
				else
					container.setPackageType(DBString.of(value.toString().trim()));
				break;
			case 6:
				if (value == null || StringUtils.isBlank(value.toString()))
					container.setDescription(DBString.of());
				else
					container.setDescription(DBString.of(value.toString().trim()));
				break;
			}
			// The container is saved after its field is set, and then only this row is redrawn.
			ContainerPeer.getInstance().save(container);
			this.fireTableRowsUpdated(row, row);
		} catch (Exception e) {
			// Any exception while setting or saving is logged, and the row update event is then
			// not fired.
			log.error(e, e);
		}
	}

	/**
	 * One table column, naming a Container attribute that is read with get and written with
	 * setAttr, plus the header text shown for it; every column reports String and a plain text
	 * editor.
	 */
	private static class Column extends DefaultSemiAbstractTableColumn {
		String columnName;
		/**
		 * Stays true unless the three-argument constructor or setEditable sets it otherwise.
		 */
		boolean EDITFLAG = true;
		String columnHeader;

		public Column(String columnName, String columnHeader) {
			this.columnName = columnName;
			this.columnHeader = columnHeader;
		}

		public Column(String columnName, String columnHeader, boolean EDITFLAG) {
			this(columnName, columnHeader);
			this.EDITFLAG = EDITFLAG;
		}

		@SuppressWarnings("unchecked")
		@NotNull
		public Class getColumnClass() {
			return String.class;
		}

		public String getColumnName() {
			// Only the weight column takes the weight unit; every other header gets the length
			// unit in place of %UNITS%, and headers without that token, such as "Name", come back
			// unchanged.
			if ("weight".equalsIgnoreCase(columnName)) {
				return this.columnHeader.replace("%UNITS%", Preferences.getInstance()
						.getWeightUnits().getAbbreviation());
			}
			return this.columnHeader.replace("%UNITS%", Preferences.getInstance()
					.getLengthUnits().getAbbreviation());
		}

		@Nullable
		public String getColumnUnit() {
			return null;
		}

		public String getColumnDescription() {
			return this.getColumnName();
		}

		public boolean isEditable() {
			return EDITFLAG;
		}

		public void setEditable(boolean flag) {
			this.EDITFLAG = flag;
		}

		public Object getValueFrom(@NotNull PackageSizeTable source, int row) throws Exception {
			Long containerId = source.codes.get(row);
			Container container = ContainerBuffer.getInstance().getContainerByPk(containerId);
			if (container == null)
				throw new Exception("No row with this index");
			return container.get(columnName);
		}

		/**
		 * Writes by attribute name and saves, but fires no table event, unlike the model's own
		 * setValueAt.
		 */
		public void setValueAt(Object value, @NotNull PackageSizeTable source, int row)
				throws Exception {
			Long containerId = source.codes.get(row);
			Container container = ContainerBuffer.getInstance().getContainerByPk(containerId);
			if (container == null)
				throw new Exception("No row with this index");
			container.setAttr(columnName, value);
			ContainerPeer.getInstance().save(container);
		}

		@Nullable
		private final Comparator<Long> comp = new Comparator<Long>() {

			@SuppressWarnings("null")
			public int compare(Long id1, Long id2) {
				Container i1 = ContainerBuffer.getInstance().getContainerByPk(id1);
				Container i2 = ContainerBuffer.getInstance().getContainerByPk(id2);

				String o1v = i1.get(columnName).toString();
				String o2v = i2.get(columnName).toString();

				// Empty values sort after non-empty ones in every column, so blank dimensions
				// gather at the end of an ascending sort.
				if (o1v.length() == 0) {
					if (o2v.length() == 0)
						return 0;
					else
						return 1;
				} else if (o2v.length() == 0) {
					return -1;
				}

				// Text columns compare as case-sensitive strings and all others are parsed as
				// numbers, so "9" sorts before "10", where string order would put "10" first.
				if (columnName.equalsIgnoreCase("name")
						|| columnName.equalsIgnoreCase("description")
						|| columnName.equalsIgnoreCase("packageType")) {
					return o1v.compareTo(o2v);
				} else {
					double d1 = Double.parseDouble(o1v);
					double d2 = Double.parseDouble(o2v);

					return Double.compare(d1, d2);
				}
			}
		};

		@Nullable
		public Comparator<Long> getComparator() {
			return comp;
		}

		@NotNull
		public TableCellEditorType getTableCellEditorType() {
			return TableCellEditorType.TEXT;
		}

		@NotNull
		public String[] getDropDownChoices() {
			return new String[0];
		}

	}

	@NotNull
	public static Column PACKAGE_NAME = new Column("name", "Name");
	@NotNull
	public static Column PACKAGE_LENGTH = new Column("length", "Length (%UNITS%)");
	@NotNull
	public static Column PACKAGE_WIDTH = new Column("width", "Width (%UNITS%)");
	@NotNull
	public static Column PACKAGE_HEIGHT = new Column("height", "Height (%UNITS%)");
	@NotNull
	public static Column PACKAGE_WEIGHT = new Column("weight", "Weight (%UNITS%)");
	@NotNull
	public static Column PACKAGE_TYPE = new Column("packageType", "Package Type");
	@NotNull
	public static Column PACKAGE_DESCRIPTION = new Column("description", "Description");
	private final Column[] AVAILABLE_COLUMNS = { PACKAGE_NAME, PACKAGE_LENGTH,
			PACKAGE_WIDTH, PACKAGE_HEIGHT, PACKAGE_WEIGHT, PACKAGE_TYPE,
			PACKAGE_DESCRIPTION };

	/**
	 * Replaces the key list with every pk in the buffer and reorders it by the current sort
	 * setting.
	 */
	private void reloadCodes() {
		this.codes = getKnownCodes();
		this.sort();
	}

	@NotNull
	private List<Long> getKnownCodes() {
		return ContainerBuffer.getInstance().getAllPks();
	}

	public void refresh() {
		reloadCodes();
		this.fireTableDataChanged();
	}

	public int getRowForPk(Long pk) {
		// Returns -1 when the pk is not in the table.
		return codes.indexOf(pk);
	}

	/**
	 * Builds the shared model on first use, and any constructor failure is rethrown as an
	 * AssertionError that carries the cause.
	 */
	public static synchronized PackageSizeTable getInstance() {
		if (instance == null) {
			try {
				instance = new PackageSizeTable();
			} catch (Exception e) {
				AssertionError ae = new AssertionError("Unable to prepare package table data.");
				ae.initCause(e);
				throw ae;
			}
		}
		return instance;
	}

	public int getColumnDefaultWidth(int col) {
		return 100;
	}

	public boolean isColumnSortable(int index) {
		return ((Column) this.getActiveColumns()[index]).getComparator() != null;
	}

	public void sort() {
		Comparator<Long> comp = null;
		try {
			// Uses the first sort column; a NullPointerException here is swallowed and, like a
			// null comparator, leaves codes in its present order.
			comp = ((Column) this.getActiveColumns()[this.getSortColumnIndex(0)]).getComparator();
		} catch (NullPointerException npe) {
			/*
			 * nop
			 */
		}
		if (comp == null)
			return;
		// A direction of 0 uses the comparator as it is, and any other value sorts in reverse.
		Collections.sort(codes,
				this.getSortDirection().get(0) == 0 ? comp : Collections.reverseOrder(comp));
	}

	public boolean hasContentProposalsForColumn(int columnIndex) {
		// Only the package type column offers typing proposals; the others defer to the
		// superclass.
		return getColumn(columnIndex).equals(PACKAGE_TYPE);
	}

	public String[] getContentProposalsForColumn(int columnIndex) {
		if (getColumn(columnIndex).equals(PACKAGE_TYPE))
			return getPackageTypeProposals();
		else
			return super.getContentProposalsForColumn(columnIndex);
	}

	@NotNull
	private static String[] getPackageTypeProposals() {
		// The set keeps one entry for a type offered by several shipping modules; the returned
		// order follows the HashSet and is not sorted.
		Set<String> packageTypes = new HashSet<>();
		for (ShippingModule module : CorePluginManager.getShippingModules()) {
			packageTypes.addAll(Arrays.asList(module.getPackageTypes()));
		}
		return packageTypes.toArray(new String[packageTypes.size()]);
	}
}
