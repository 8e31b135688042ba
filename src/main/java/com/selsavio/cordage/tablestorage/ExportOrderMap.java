package com.selsavio.cordage.tablestorage;

import com.selsavio.cordage.data.virtualfields.VirtualField;
import com.selsavio.cordage.mapwizard.RSMap;
import com.selsavio.cordage.util.dbtypes.DBWeight;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A map that exports orders, to a CSV file or to an ODBC table: an ordered list of order fields
 * (the source columns, named like the {@link VirtualField}s), each with the header or table column
 * it is written to.
 */
public class ExportOrderMap extends RSMap {

	/** File name of the standard tracking export map that older versions installed. */
	@NotNull
	public static final String STANDARD_RSMAP = "Standard.rsmap";

	/** The line ending written after each CSV row. */
	public enum LineEnding {
		/**
		 * NORMAL is a lone line feed, WINDOWS a carriage return and line feed, CARRIAGE_RETURN a
		 * lone carriage return.
		 */
		NORMAL("\n"), WINDOWS("\r\n"), CARRIAGE_RETURN("\r");

		@NotNull
		private final String characters;

		LineEnding(@NotNull String characters) {
			this.characters = characters;
		}

		@NotNull
		public String getCharacters() {
			return characters;
		}
	}

	/** How orders are laid out in rows. */
	public enum CSVFormat {
		/** One row per order. */
		STANDARD,
		/** One row per line item, the order's values repeated on each. */
		EACH_LINE_ITEM
	}

	/** The character between the values of a CSV row. */
	public enum CSVDelimiter {
		COMMA(','), TAB('\t');

		private final char character;

		CSVDelimiter(char character) {
			this.character = character;
		}

		public char getCharacter() {
			return character;
		}
	}

	/** The settings of a map that exports to an ODBC table. */
	public enum OdbcSettings {
		IS_ODBC, DATABASE_NAME, USERNAME, PASSWORD, TABLE_NAME
	}

	/** The ODBC settings; IS_ODBC holds "true" for a map that exports to an ODBC table. */
	@NotNull
	public final Map<OdbcSettings, Object> odbcSetting = new EnumMap<OdbcSettings, Object>(OdbcSettings.class);

	/** Source columns to the headers they are written under, in export order. */
	@NotNull
	private final LinkedHashMap<String, String> columns = new LinkedHashMap<String, String>();

	/**
	 * These defaults match the fallbacks in readProperties, so a file without a setting loads the
	 * same as a new map.
	 */
	@NotNull
	private LineEnding lineEnding = LineEnding.NORMAL;
	@NotNull
	private CSVFormat format = CSVFormat.STANDARD;
	@NotNull
	private CSVDelimiter delimiter = CSVDelimiter.COMMA;
	@NotNull
	private DBWeight.Unit weightUnits = DBWeight.Unit.LBS;

	public ExportOrderMap(@NotNull String name) {
		super(name);
	}

	/**
	 * @param name the name of the map, used when the contents don't name it
	 * @param contents the contents of a map file, in UTF-8
	 * @return the map
	 * @throws IOException if the contents are not a map
	 */
	@NotNull
	public static ExportOrderMap create(@NotNull String name, @NotNull byte[] contents) throws IOException {
		// The bytes are decoded as UTF-8 here, and load parses the text.
		ExportOrderMap map = new ExportOrderMap(name);
		map.load(new String(contents, StandardCharsets.UTF_8));
		return map;
	}

	/**
	 * @return a copy of the map with the same name, settings and columns, made from this map
	 */
	@NotNull
	public ExportOrderMap copy() {
		ExportOrderMap copy = new ExportOrderMap(getName());
		// The copy points back at this map through originalMap.
		copy.isBuiltin = isBuiltin;
		copy.originalMap = this;
		// Both maps are new, so adding or removing columns or settings on the copy leaves this map
		// and its column order unchanged.
		copy.odbcSetting.putAll(odbcSetting);
		copy.columns.putAll(columns);
		copy.lineEnding = lineEnding;
		copy.format = format;
		copy.delimiter = delimiter;
		copy.weightUnits = weightUnits;
		return copy;
	}

	@Override
	@NotNull
	public MapType getSourceType() {
		return isODBC() ? MapType.ODBC : MapType.CSV;
	}

	/** @return true if the map exports to an ODBC table */
	public boolean isODBC() {
		// IS_ODBC may hold a String (readProperties stores text) or any other object, so its text
		// is parsed. Anything other than "true" in any case, and an unset key, counts as a CSV
		// map.
		Object isOdbc = odbcSetting.get(OdbcSettings.IS_ODBC);
		return isOdbc != null && Boolean.parseBoolean(isOdbc.toString());
	}

	/**
	 * Adds a source column, or changes its header.
	 * @param sourceColumn the order field
	 * @param mappedName the header or table column it is written to
	 */
	public void put(@NotNull String sourceColumn, @NotNull String mappedName) {
		// A column that is already present keeps its place in the export order, and only its
		// header changes. A new column goes to the end.
		columns.put(sourceColumn, mappedName);
	}

	/**
	 * @param sourceColumn an order field
	 * @return the header or table column it is written to, null if it isn't exported
	 */
	@Nullable
	public String get(@NotNull String sourceColumn) {
		return columns.get(sourceColumn);
	}

	/** @return the exported order fields, in export order */
	@NotNull
	public List<String> getSourceColumns() {
		// New lists, so changing them leaves the map alone. getSourceColumns and
		// getMappedColumnNames line up index for index.
		return new ArrayList<String>(columns.keySet());
	}

	/** @return the headers, in export order */
	@NotNull
	public List<String> getMappedColumnNames() {
		return new ArrayList<String>(columns.values());
	}

	/** @return the order fields that could be exported but aren't */
	@NotNull
	public String[] getUnmappedFields() {
		List<String> unmapped = new ArrayList<String>();
		// Fields are matched by display name and listed in VirtualField declaration order.
		for (VirtualField field : VirtualField.values()) {
			if (!columns.containsKey(field.getDisplayName())) {
				unmapped.add(field.getDisplayName());
			}
		}
		return unmapped.toArray(new String[unmapped.size()]);
	}

	@NotNull
	public LineEnding getLineEnding() {
		return lineEnding;
	}

	public void setLineEnding(@NotNull LineEnding lineEnding) {
		this.lineEnding = lineEnding;
	}

	@NotNull
	public CSVFormat getFormat() {
		return format;
	}

	public void setFormat(@NotNull CSVFormat format) {
		this.format = format;
	}

	@NotNull
	public CSVDelimiter getDelimiter() {
		return delimiter;
	}

	public void setDelimiter(@NotNull CSVDelimiter delimiter) {
		this.delimiter = delimiter;
	}

	/** @return the unit weights are exported in */
	@NotNull
	public DBWeight.Unit getWeightUnits() {
		return weightUnits;
	}

	public void setWeightUnits(@NotNull DBWeight.Unit weightUnits) {
		this.weightUnits = weightUnits;
	}

	@Override
	protected void writeProperties(@NotNull Properties p) {
		super.writeProperties(p);
		// Enums are stored by name(). A renamed constant makes older files fall back to the
		// default through readEnum.
		p.setProperty("lineEnding", lineEnding.name());
		p.setProperty("format", format.name());
		p.setProperty("delimiter", delimiter.name());
		p.setProperty("weightUnits", weightUnits.name());
		for (Map.Entry<OdbcSettings, Object> e : odbcSetting.entrySet()) {
			// Null settings are left out, so they read back as absent.
			if (e.getValue() != null) {
				p.setProperty("odbc." + e.getKey().name(), e.getValue().toString());
			}
		}
		// Columns are numbered from 0 with no gaps, because readProperties stops at the first
		// missing index. For example, three columns give column.0 through column.2.
		int i = 0;
		for (Map.Entry<String, String> e : columns.entrySet()) {
			p.setProperty("column." + i + ".field", e.getKey());
			p.setProperty("column." + i + ".header", e.getValue());
			i++;
		}
	}

	@Override
	protected void readProperties(@NotNull Properties p) {
		super.readProperties(p);
		lineEnding = readEnum(LineEnding.class, p.getProperty("lineEnding"), LineEnding.NORMAL);
		format = readEnum(CSVFormat.class, p.getProperty("format"), CSVFormat.STANDARD);
		delimiter = readEnum(CSVDelimiter.class, p.getProperty("delimiter"), CSVDelimiter.COMMA);
		weightUnits = readEnum(DBWeight.Unit.class, p.getProperty("weightUnits"), DBWeight.Unit.LBS);
		// Both collections are cleared first, so nothing from an earlier load or edit survives
		// keys the file lacks.
		odbcSetting.clear();
		for (OdbcSettings s : OdbcSettings.values()) {
			String value = p.getProperty("odbc." + s.name());
			if (value != null) {
				odbcSetting.put(s, value);
			}
		}
		columns.clear();
		// Reading stops at the first missing field index, so columns after a gap are dropped. A
		// missing header falls back to the field name. A repeated field replaces its header but
		// keeps its first position.
		for (int i = 0; p.getProperty("column." + i + ".field") != null; i++) {
			String field = p.getProperty("column." + i + ".field");
			String header = p.getProperty("column." + i + ".header");
			columns.put(field, header != null ? header : field);
		}
	}

	@NotNull
	private static <E extends Enum<E>> E readEnum(@NotNull Class<E> type, @Nullable String value, @NotNull E fallback) {
		// An unset or unknown name gives the fallback instead of failing the whole load. valueOf
		// is case-sensitive, so "comma" also falls back.
		if (value == null) return fallback;
		try {
			return Enum.valueOf(type, value);
		} catch (IllegalArgumentException e) {
			return fallback;
		}
	}
}
