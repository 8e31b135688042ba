package com.selsavio.cordage.mapwizard;

import com.selsavio.cordage.tablestorage.TableColumn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A map that imports rows of a CSV file or of a database table reached through ODBC: each
 * destination field is linked to the header of the column it is read from. Repeatable destinations
 * are linked to a list of headers.
 */
public abstract class ImportMap extends RSMap {

	/**
	 * A new map reads a CSV file until setCSV(false).
	 */
	private boolean csv = true;
	@Nullable
	private String sourceHost;
	@Nullable
	private String sourceLogin;
	@Nullable
	private String sourcePassword;
	@Nullable
	private String sourceTable;
	@NotNull
	private TableColumn[] columns = new TableColumn[0];
	@NotNull
	protected final Map<LinkDestination, String> links = new LinkedHashMap<LinkDestination, String>();
	@NotNull
	protected final Map<LinkDestination, List<String>> repeatLinks = new LinkedHashMap<LinkDestination, List<String>>();

	protected ImportMap(@NotNull String name) {
		super(name);
	}

	@Override
	@NotNull
	public MapType getSourceType() {
		return csv ? MapType.CSV : MapType.ODBC;
	}

	/** @return true if the map reads a CSV file, false if it reads an ODBC table */
	public boolean isCSV() {
		return csv;
	}

	public void setCSV(boolean csv) {
		this.csv = csv;
	}

	/** @return the ODBC data source name */
	@Nullable
	public String getSourceHost() {
		return sourceHost;
	}

	public void setSourceHost(@Nullable String sourceHost) {
		this.sourceHost = sourceHost;
	}

	@Nullable
	public String getSourceLogin() {
		return sourceLogin;
	}

	public void setSourceLogin(@Nullable String sourceLogin) {
		this.sourceLogin = sourceLogin;
	}

	@Nullable
	public String getSourcePassword() {
		return sourcePassword;
	}

	public void setSourcePassword(@Nullable String sourcePassword) {
		this.sourcePassword = sourcePassword;
	}

	/** @return the ODBC table the map reads */
	@Nullable
	public String getSourceTable() {
		return sourceTable;
	}

	public void setSourceTable(@Nullable String sourceTable) {
		this.sourceTable = sourceTable;
	}

	/** @return the columns of the source, as found when the map was made */
	@NotNull
	public TableColumn[] getColumns() {
		return columns;
	}

	public void setColumns(@Nullable TableColumn[] columns) {
		// Null becomes an empty array, so getColumns never returns null.
		this.columns = columns == null ? new TableColumn[0] : columns;
	}

	/** @return the names of the source's columns */
	@NotNull
	public String[] getColumnNames() {
		String[] names = new String[columns.length];
		for (int i = 0; i < columns.length; i++) {
			names[i] = columns[i].name;
		}
		return names;
	}

	/** @return the text the map wizard opens with */
	@NotNull
	public String getIntroText() {
		return "This wizard links the columns of your CSV file or ODBC table to the fields of the program. "
				+ "Pick the source, then choose for each field the column it is read from.";
	}

	/**
	 * Links a destination to a column, or unlinks it.
	 * @param destination the field
	 * @param sourceHeader the header of the column, null to unlink the field
	 */
	public void define(@NotNull LinkDestination destination, @Nullable String sourceHeader) {
		// Null unlinks rather than storing null, since getLink reads null as unlinked.
		if (sourceHeader == null) {
			links.remove(destination);
		} else {
			links.put(destination, sourceHeader);
		}
	}

	/** @return the header of the column the destination is linked to, null if it isn't linked */
	@Nullable
	public String getLink(@NotNull LinkDestination destination) {
		return links.get(destination);
	}

	/**
	 * Links the next repeat of a repeatable destination.
	 * @param destination the field
	 * @param sourceHeader the header of the column, null to leave this repeat unlinked
	 */
	public void addRepeatLink(@NotNull LinkDestination destination, @Nullable String sourceHeader) {
		List<String> headers = repeatLinks.get(destination);
		if (headers == null) {
			headers = new ArrayList<String>();
			repeatLinks.put(destination, headers);
		}
		// A null is kept as a placeholder so the repeats after it keep their positions. The count
		// isn't checked against getRepeatsAllowed.
		headers.add(sourceHeader);
	}

	/**
	 * @param destination a repeatable field
	 * @param repeat the repeat, from 0
	 * @return the header of the column the repeat is linked to, null if it isn't linked
	 */
	@Nullable
	public String getRepeatLink(@NotNull LinkDestination destination, int repeat) {
		List<String> headers = repeatLinks.get(destination);
		// A repeat past the last one added gives null.
		return headers != null && repeat < headers.size() ? headers.get(repeat) : null;
	}

	/**
	 * @param destination a repeatable field
	 * @return the headers its repeats are linked to, in order; null for unlinked repeats
	 */
	@NotNull
	public List<String> getRepeatLinks(@NotNull LinkDestination destination) {
		List<String> headers = repeatLinks.get(destination);
		// A read-only view; later changes to the map show through it.
		return headers == null ? Collections.<String>emptyList() : Collections.unmodifiableList(headers);
	}

	/** Unlinks every repeat of a repeatable destination. */
	public void clearRepeatLink(@NotNull LinkDestination destination) {
		repeatLinks.remove(destination);
	}

	/** @return the destinations that are linked, each with the header of its column */
	@NotNull
	public Map<LinkDestination, String> getOrderDataMap() {
		return Collections.unmodifiableMap(links);
	}

	/**
	 * Copies the source settings and links of this map into another.
	 * @param copy a new map of the same kind
	 */
	protected void copyInto(@NotNull ImportMap copy) {
		copy.isBuiltin = isBuiltin;
		// The copy points at this map, so saving the copy replaces this map's file or, after a
		// rename, deletes it.
		copy.originalMap = this;
		copy.csv = csv;
		copy.sourceHost = sourceHost;
		copy.sourceLogin = sourceLogin;
		copy.sourcePassword = sourcePassword;
		copy.sourceTable = sourceTable;
		// A new array; the column objects themselves are shared.
		copy.columns = columns.clone();
		copy.links.putAll(links);
		for (Map.Entry<LinkDestination, List<String>> e : repeatLinks.entrySet()) {
			// Each list is copied so editing the copy's repeats leaves this map unchanged.
			copy.repeatLinks.put(e.getKey(), new ArrayList<String>(e.getValue()));
		}
	}

	@Override
	protected void writeProperties(@NotNull Properties p) {
		super.writeProperties(p);
		p.setProperty("source.type", getSourceType().name());
		setIfNotNull(p, "source.host", sourceHost);
		setIfNotNull(p, "source.login", sourceLogin);
		setIfNotNull(p, "source.password", sourcePassword);
		setIfNotNull(p, "source.table", sourceTable);
		for (int i = 0; i < columns.length; i++) {
			// Keys are numbered from 0 ("column.0.name", "column.0.type"), and readProperties
			// relies on that numbering.
			setIfNotNull(p, "column." + i + ".name", columns[i].name);
			setIfNotNull(p, "column." + i + ".type", columns[i].type);
		}
		for (Map.Entry<LinkDestination, String> e : links.entrySet()) {
			p.setProperty("link." + e.getKey().getName(), e.getValue());
		}
		for (Map.Entry<LinkDestination, List<String>> e : repeatLinks.entrySet()) {
			List<String> headers = e.getValue();
			for (int i = 0; i < headers.size(); i++) {
				// Unlinked repeats are not written. For ["A", null, "C"] only repeat.0 and
				// repeat.2 are stored, and readProperties fills the gap with null.
				if (headers.get(i) != null) {
					p.setProperty("repeat." + i + "." + e.getKey().getName(), headers.get(i));
				}
			}
		}
	}

	@Override
	protected void readProperties(@NotNull Properties p) {
		super.readProperties(p);
		// Anything but ODBC, including a missing value, reads as CSV.
		csv = !MapType.ODBC.name().equals(p.getProperty("source.type"));
		sourceHost = p.getProperty("source.host");
		sourceLogin = p.getProperty("source.login");
		sourcePassword = p.getProperty("source.password");
		sourceTable = p.getProperty("source.table");
		List<TableColumn> readColumns = new ArrayList<TableColumn>();
		// Reading stops at the first index with neither key, so a gap ends the column list.
		for (int i = 0; p.containsKey("column." + i + ".name") || p.containsKey("column." + i + ".type"); i++) {
			readColumns.add(new TableColumn(p.getProperty("column." + i + ".name"), p.getProperty("column." + i + ".type")));
		}
		columns = readColumns.toArray(new TableColumn[readColumns.size()]);
		// Cleared so loading over an existing map doesn't keep its old links.
		links.clear();
		repeatLinks.clear();
		for (String key : p.stringPropertyNames()) {
			if (key.startsWith("link.")) {
				// Rebuilt from the name alone, with one repeat. It still matches the program's
				// destination of that name, since only names are compared.
				links.put(new LinkDestination(key.substring("link.".length())), p.getProperty(key));
			}
		}
		for (String key : p.stringPropertyNames()) {
			if (key.startsWith("repeat.")) {
				String rest = key.substring("repeat.".length());
				// For "repeat.2.Part Number" this gives repeat 2 and destination "Part Number". A
				// dot right at the start means no index and is skipped.
				int dot = rest.indexOf('.');
				if (dot <= 0) continue;
				int repeat;
				try {
					repeat = Integer.parseInt(rest.substring(0, dot));
				} catch (NumberFormatException e) {
					// A key with a non-numeric index is ignored.
					continue;
				}
				LinkDestination destination = new LinkDestination(rest.substring(dot + 1));
				List<String> headers = repeatLinks.get(destination);
				if (headers == null) {
					headers = new ArrayList<String>();
					repeatLinks.put(destination, headers);
				}
				// Padded with nulls because property names come in no particular order, so a
				// higher repeat may be read first.
				while (headers.size() <= repeat) {
					headers.add(null);
				}
				headers.set(repeat, p.getProperty(key));
			}
		}
	}

	protected static void setIfNotNull(@NotNull Properties p, @NotNull String key, @Nullable String value) {
		if (value != null) {
			p.setProperty(key, value);
		}
	}
}
