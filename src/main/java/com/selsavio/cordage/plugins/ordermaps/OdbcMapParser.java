/*
 * Imports orders from an ODBC table described by an order map. startImport builds a table source
 * from the map's host, login, password and table, opens it and wraps it in a row reader;
 * _nextOrder then pulls one order at a time from that reader, and getTotalWork reports its row
 * count. The reader is the only state these calls share, and it is null until a start succeeds and
 * again after dispose.
 */
package com.selsavio.cordage.plugins.ordermaps;

import com.selsavio.cordage.data.OrderImporter;
import com.selsavio.cordage.data.OrderImporterSource;
import com.selsavio.cordage.odbc.OdbcSource;
import com.selsavio.cordage.odbc.OdbcSourceAuth;
import com.selsavio.cordage.odbc.OdbcSourceFactoryProvider;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.tablestorage.TableSource;
import com.selsavio.ui.messageconsole.MessageConsole;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Imports orders from the table of an ODBC data source through an order map.
 */
public class OdbcMapParser extends OrderImporter implements OrderMapParser {
	private static Logger log = Logger.getLogger(OdbcMapParser.class);

	@NotNull
	private final OrderMap map;
	@Nullable
	private OrderMapRowReader reader;

	public OdbcMapParser(@NotNull OrderMap map) {
		this.map = map;
	}

	@Override
	@NotNull
	public OrderMap getMap() {
		return map;
	}

	/**
	 * Opens the map's table.
	 *
	 * @return false if the table can't be opened; the reason is reported in the message console
	 */
	@Override
	public boolean startImport(@Nullable OrderImporterSource orderImporterSource, boolean automatic) {
		if (!super.startImport(orderImporterSource, automatic)) {
			return false;
		}
		// A repeated start closes the earlier table first, so it is not left open when the new
		// reader replaces it.
		closeReader();
		OdbcSource source = OdbcSourceFactoryProvider.getInstance().getFactory().createOdbcSource(
				new OdbcSourceAuth(map.getSourceHost(), map.getSourceLogin(), map.getSourcePassword()), map.getSourceTable());
		try {
			source.open();
		} catch (TableSource.OpenException e) {
			log.error(e, e);
			// The reader stays null on this path, so _nextOrder returns null and getTotalWork
			// returns 0.
			hasErrors = true;
			MessageConsole.addLineToHeader("Import Error", getName() + " Error", "A connection error occurred: " + e.getMessage());
			return false;
		}
		// The map's name is passed as the source label that each read order carries.
		reader = new OrderMapRowReader(map, map.getName(), source);
		return true;
	}

	@Override
	@Nullable
	protected Order _nextOrder() {
		if (reader == null) {
			return null;
		}
		try {
			return reader.nextOrder();
		} catch (Exception e) {
			log.error(e, e);
			hasErrors = true;
			MessageConsole.addLineToHeader("Import Error", getName() + " Error", e.getMessage());
			return null;
		}
	}

	private void closeReader() {
		if (reader != null) {
			reader.close();
			reader = null;
		}
	}

	@Override
	public void dispose() {
		closeReader();
		// The reader is closed before the superclass is disposed.
		super.dispose();
	}

	@Override
	@NotNull
	public String getName() {
		return map.getName() + " ODBC Importer";
	}

	@Override
	public int getTotalWork() {
		return reader != null ? reader.getNumberOfRows() : 0;
	}
}
