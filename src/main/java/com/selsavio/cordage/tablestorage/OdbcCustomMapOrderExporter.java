package com.selsavio.cordage.tablestorage;

import com.selsavio.cordage.odbc.OdbcSource;
import com.selsavio.cordage.odbc.OdbcSourceAuth;
import com.selsavio.cordage.odbc.OdbcSourceFactoryProvider;
import com.selsavio.cordage.orders.Order;

import java.io.Writer;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Exports orders into the ODBC table of an export map, one table row per order, the map's order
 * fields written to the table columns they are mapped to.
 */
public class OdbcCustomMapOrderExporter extends CSVExporter {
	private static final Logger log = Logger.getLogger(OdbcCustomMapOrderExporter.class);

	@NotNull
	private final ExportOrderMap map;

	/**
	 * @param collection the true ids of the orders to export
	 * @param map an export map whose ODBC settings name the data source and the table
	 */
	public OdbcCustomMapOrderExporter(@NotNull long[] collection, @NotNull ExportOrderMap map) {
		// There is no output file. call() does the whole export, so the CSV row path is never
		// used.
		super(null, collection);
		this.map = map;
		// The table name is read once, here. Changing the map later leaves the task name as it is.
		setName("Exporting orders to " + setting(ExportOrderMap.OdbcSettings.TABLE_NAME));
	}

	@Nullable
	private String setting(@NotNull ExportOrderMap.OdbcSettings key) {
		Object value = map.odbcSetting.get(key);
		return value == null ? null : value.toString();
	}

	@Override
	@NotNull
	protected String getHeaders() {
		// An ODBC export has no CSV headers or rows. These throw so that any call into the CSV
		// path shows up instead of writing nothing.
		throw new UnsupportedOperationException("An ODBC export writes no CSV headers.");
	}

	@Override
	protected void writeOrder(Order order, Writer fw) {
		throw new UnsupportedOperationException("An ODBC export writes no CSV rows.");
	}

	/**
	 * Opens the map's table and inserts the orders into it.
	 */
	@Override
	@Nullable
	public Object call() {
		OdbcSource source = null;
		try {
			OdbcSourceAuth auth = new OdbcSourceAuth(setting(ExportOrderMap.OdbcSettings.DATABASE_NAME),
					setting(ExportOrderMap.OdbcSettings.USERNAME), setting(ExportOrderMap.OdbcSettings.PASSWORD));
			source = OdbcSourceFactoryProvider.getInstance().getFactory().createOdbcSource(auth,
					setting(ExportOrderMap.OdbcSettings.TABLE_NAME));
			source.open();
			// written may be fewer than the ids passed. Progress is still set to the full count,
			// so the task shows complete.
			int written = source.writerOrders(collection, map);
			workDone = collection.length;
			log.info("Exported " + written + " of " + collection.length + " orders to " + setting(ExportOrderMap.OdbcSettings.TABLE_NAME) + ".");
			finished = true;
		} catch (Exception e) {
			writeException = e;
			finished = true;
			log.error(e, e);
		} finally {
			// source stays null if auth or creation failed, so close runs only on a source that
			// was made.
			if (source != null) {
				source.close();
			}
		}
		return null;
	}
}
