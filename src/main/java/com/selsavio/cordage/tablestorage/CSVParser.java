package com.selsavio.cordage.tablestorage;

import au.com.bytecode.opencsv.CSVReader;

import com.selsavio.cordage.base.BackgroundTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads a CSV file (comma or tab delimited) into memory as a table source. The first line holds the
 * column headers. Parsing runs as a background task, or on the calling thread with parseFully.
 */
public class CSVParser extends BackgroundTask<Object> implements TableSource {
	private static final Logger log = Logger.getLogger(CSVParser.class);

	/** The error that stopped the parse, null if it succeeded. */
	@Nullable
	public volatile Exception exception;

	@NotNull
	private final String fileName;

	private boolean tabDelimited = false;

	@NotNull
	private Charset charset = Charset.defaultCharset();

	@NotNull
	private List<TableColumn> columns = new ArrayList<TableColumn>();

	@NotNull
	private Map<String, Integer> columnIndexes = new HashMap<String, Integer>();

	@NotNull
	private List<String[]> rows = new ArrayList<String[]>();

	public CSVParser(@NotNull String fileName) {
		super("Parsing " + new File(fileName).getName());
		this.fileName = fileName;
	}

	/**
	 * @param tabDelimited true if the values are separated by tabs rather than commas
	 */
	public void setTabDelimited(boolean tabDelimited) {
		this.tabDelimited = tabDelimited;
	}

	/**
	 * @param charset the name of the charset the file is written in
	 */
	public void setCharset(@NotNull String charset) {
		this.charset = Charset.forName(charset);
	}

	/**
	 * Parses the whole file on the calling thread.
	 */
	public void parseFully() {
		callWithoutFail();
	}

	@Override
	@Nullable
	public Object call() throws Exception {
		File file = new File(fileName);
		// At least 1, so an empty file never makes the progress fraction divide by zero. Progress
		// is measured in bytes, not characters.
		totalWork = Math.max(file.length(), 1);
		workDone = 0;
		// Results are built in locals and installed only after the whole file is read. A failure
		// or a cancel leaves the previous columns and rows untouched, and a cancel sets no
		// exception.
		List<TableColumn> readColumns = new ArrayList<TableColumn>();
		Map<String, Integer> readIndexes = new HashMap<String, Integer>();
		List<String[]> readRows = new ArrayList<String[]>();
		CSVReader reader = null;
		try {
			// Counts bytes as the reader pulls them. Buffering reads ahead, so progress can lead
			// the parsed rows by up to a buffer.
			InputStream in = new FilterInputStream(new FileInputStream(file)) {
				@Override
				public int read() throws IOException {
					int b = super.read();
					if (b >= 0) workDone++;
					return b;
				}

				@Override
				public int read(byte[] b, int off, int len) throws IOException {
					int n = super.read(b, off, len);
					if (n > 0) workDone += n;
					return n;
				}
			};
			reader = new CSVReader(new BufferedReader(new InputStreamReader(in, charset)),
					tabDelimited ? '\t' : ',');
			String[] headers = reader.readNext();
			if (headers != null) {
				for (int i = 0; i < headers.length; i++) {
					readColumns.add(new TableColumn(headers[i]));
					// With duplicate headers, the first column of a name wins for lookups; later
					// ones still appear in getColumns. A null header gets no lookup.
					if (headers[i] != null && !readIndexes.containsKey(headers[i])) {
						readIndexes.put(headers[i], i);
					}
				}
				String[] line;
				while ((line = reader.readNext()) != null) {
					if (isCancelling()) {
						acknowledgeCancel();
						return null;
					}
					// A blank line is read as one empty value and is not a row.
					if (line.length == 1 && line[0].trim().isEmpty()) continue;
					readRows.add(line);
				}
			}
			columns = readColumns;
			columnIndexes = readIndexes;
			rows = readRows;
			// Set to the total because the byte count of a fully read file can differ from the
			// length taken at the start.
			workDone = totalWork;
		} catch (Exception e) {
			exception = e;
			log.error("Unable to parse " + fileName, e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					log.error(e, e);
				}
			}
		}
		return null;
	}

	@Override
	@NotNull
	public List<TableColumn> getColumns() {
		return columns;
	}

	@Override
	public int getNumberOfRows() {
		return rows.size();
	}

	/**
	 * @return the value, an empty string when the row has no cell for the column
	 */
	@Override
	@NotNull
	public String getValue(int row, @NotNull String columnName) throws UndefinedColumnException, NoSuchRowException {
		Integer index = columnIndexes.get(columnName);
		if (index == null) {
			throw new UndefinedColumnException("The file has no column '" + columnName + "'.");
		}
		if (row < 0 || row >= rows.size()) {
			throw new NoSuchRowException("The file has no row " + row + ".");
		}
		String[] line = rows.get(row);
		// A row shorter than the header line gives an empty string for its missing cells.
		return index < line.length && line[index] != null ? line[index] : "";
	}

	/**
	 * Drops the parsed rows.
	 */
	@Override
	public void close() {
		// Columns and indexes are kept. Afterwards getNumberOfRows returns 0 and getValue throws
		// NoSuchRowException for every row.
		rows = new ArrayList<String[]>();
	}
}
