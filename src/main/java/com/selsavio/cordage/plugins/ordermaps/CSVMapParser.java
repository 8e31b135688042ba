package com.selsavio.cordage.plugins.ordermaps;

import com.selsavio.cordage.data.OrderFileImporter;
import com.selsavio.cordage.data.OrderImporterSource;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.tablestorage.CSVParser;
import com.selsavio.ui.messageconsole.MessageConsole;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Imports orders from CSV files through an order map. The files are read one after the other;
 * a file that can't be read is reported and skipped.
 */
public class CSVMapParser extends OrderFileImporter implements OrderMapParser {
	private static Logger log = Logger.getLogger(CSVMapParser.class);

	@NotNull
	private final OrderMap map;
	private int fileIndex;
	@Nullable
	private OrderMapRowReader reader;
	private int totalWork;

	public CSVMapParser(@NotNull OrderMap map) {
		this.map = map;
	}

	@Override
	@NotNull
	public OrderMap getMap() {
		return map;
	}

	@Override
	public boolean startImport(@Nullable OrderImporterSource orderImporterSource, boolean automatic) {
		// A reused importer starts over from the first file, with nothing counted yet.
		closeReader();
		fileIndex = 0;
		totalWork = 0;
		return super.startImport(orderImporterSource, automatic);
	}

	@Override
	public boolean resetImport() {
		closeReader();
		// Goes back to the first file; the next call to _nextOrder opens it again.
		fileIndex = 0;
		return super.resetImport();
	}

	@Override
	@Nullable
	protected Order _nextOrder() {
		// Reads the files in turn. A file that can't be opened is skipped, and an error while
		// reading drops the rest of that file. Null is returned only after the last file.
		while (true) {
			if (reader == null) {
				List<String> files = getFileNames();
				if (fileIndex >= files.size()) {
					return null;
				}
				// The index moves on before the file is opened, so a file that fails isn't tried
				// again.
				reader = openFile(files.get(fileIndex++));
				if (reader == null) {
					continue;
				}
			}
			try {
				Order order = reader.nextOrder();
				if (order != null) {
					return order;
				}
			} catch (Exception e) {
				log.error(e, e);
				hasErrors = true;
				MessageConsole.addLineToHeader("Import Error", getName() + " Error", e.getMessage());
			}
			// Reached when the file has no more orders or failed; the next pass opens the next
			// file.
			closeReader();
		}
	}

	@Nullable
	private OrderMapRowReader openFile(@NotNull String fileName) {
		CSVParser csv = new CSVParser(fileName);
		csv.setTabDelimited(map.isTabDelimited());
		csv.setCharset(map.getCharset());
		// The whole file is parsed first, so parse errors show up before any order and the row
		// count is known.
		csv.parseFully();
		if (csv.exception != null) {
			log.error(csv.exception, csv.exception);
			hasErrors = true;
			MessageConsole.addLineToHeader("Import Error", getName() + " Error, filename: " + fileName,
					csv.exception.getMessage());
			csv.close();
			return null;
		}
		// totalWork counts only the rows of files opened so far, so it grows as the import moves
		// through the files.
		totalWork += csv.getNumberOfRows();
		// The file's name without its directory names the source of the orders.
		return new OrderMapRowReader(map, new File(fileName).getName(), csv);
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
		super.dispose();
	}

	@Override
	public String[][] getManualFileFilter() {
		return new String[][] { { "CSV Files (*.csv)", "All Files (*.*)" }, { "*.csv", "*.*" } };
	}

	@Override
	@NotNull
	public String getName() {
		return map.getName() + " CSV Importer";
	}

	@Override
	public int getTotalWork() {
		return totalWork;
	}
}
