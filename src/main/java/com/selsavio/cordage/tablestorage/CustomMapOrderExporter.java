package com.selsavio.cordage.tablestorage;

import com.selsavio.cordage.data.virtualfields.VirtualField;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderItem;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Exports orders to a CSV file laid out by an export map: the map's headers, then for each order
 * one row, or one row per line item, with the values of the map's order fields.
 */
public class CustomMapOrderExporter extends CSVExporter {

	@NotNull
	private final ExportOrderMap map;

	/**
	 * @param target the file to write
	 * @param collection the true ids of the orders to export
	 * @param map the export map
	 */
	public CustomMapOrderExporter(@Nullable File target, @NotNull long[] collection, @NotNull ExportOrderMap map) {
		super(target, collection);
		this.map = map;
	}

	/**
	 * @param o an order
	 * @param columnValue an order field of the map, named like a {@link VirtualField}
	 * @param map the export map, which gives the weight unit
	 * @return the value of the field for the order, empty if the field is unknown
	 */
	@NotNull
	public static String getValueForColumn(@NotNull Order o, @NotNull String columnValue, @NotNull ExportOrderMap map) {
		return getValueForColumn(o, null, columnValue, map);
	}

	/**
	 * @param o an order
	 * @param item the line item of the row, null for a row of the whole order
	 * @param columnValue an order field of the map, named like a {@link VirtualField}
	 * @param map the export map, which gives the weight unit
	 * @return the value of the field for the order, or the line item, empty if the field is unknown
	 */
	@NotNull
	static String getValueForColumn(@NotNull Order o, @Nullable OrderItem item, @NotNull String columnValue,
			@NotNull ExportOrderMap map) {
		// An unknown field name yields an empty cell rather than an error, so the row keeps as
		// many cells as there are headers.
		VirtualField field = VirtualField.forDisplayName(columnValue);
		if (field == null) {
			return "";
		}
		return field.getExportValue(o, item, map.getWeightUnits());
	}

	@Override
	@NotNull
	protected String getHeaders() {
		List<String> headers = map.getMappedColumnNames();
		// Headers use the map's delimiter and line ending, the same as the rows.
		return implode(headers.toArray(new String[headers.size()]), map.getDelimiter().getCharacter())
				+ map.getLineEnding().getCharacters();
	}

	@Override
	protected void writeOrder(Order order, Writer fw) throws IOException {
		OrderItem[] items = order.getItems();
		// With one row per line item, an order of three items gives three rows. An order with no
		// items falls back to one order row with a null item, so it isn't dropped.
		if (map.getFormat() == ExportOrderMap.CSVFormat.EACH_LINE_ITEM && items.length > 0) {
			for (OrderItem item : items) {
				writeRow(order, item, fw);
			}
		} else {
			writeRow(order, null, fw);
		}
	}

	private void writeRow(@NotNull Order order, @Nullable OrderItem item, @NotNull Writer fw) throws IOException {
		// Cells line up with the headers only if getSourceColumns and getMappedColumnNames list
		// the same columns in the same order.
		List<String> fields = map.getSourceColumns();
		String[] values = new String[fields.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = getValueForColumn(order, item, fields.get(i), map);
		}
		fw.write(implode(values, map.getDelimiter().getCharacter()) + map.getLineEnding().getCharacters());
	}
}
