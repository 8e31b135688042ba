package com.selsavio.cordage.tablestorage;

import au.com.bytecode.opencsv.CSVWriter;

import com.selsavio.cordage.data.CoreOrderBuffer;
import com.selsavio.cordage.data.OrderBufferProvider;
import com.selsavio.cordage.orders.Collection2FileExporter;
import com.selsavio.cordage.orders.Order;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes a collection of orders to a CSV file as a background task: the headers, then the rows
 * each order gives, then what {@link #write()} adds once all orders are written.
 */
public abstract class CSVExporter extends Collection2FileExporter {
	private static final Logger log = Logger.getLogger(CSVExporter.class);

	/** The true ids of the orders to export. */
	@NotNull
	protected final long[] collection;

	/** The writer of the file while {@link #call()} runs, for {@link #write()}. */
	@Nullable
	protected Writer writer;

	/**
	 * @param target the file to write
	 * @param collection the true ids of the orders to export
	 */
	public CSVExporter(@Nullable File target, @NotNull long[] collection) {
		super(target);
		this.collection = collection;
		// Progress counts one unit per id, including ids whose order no longer exists.
		this.totalWork = collection.length;
	}

	/**
	 * @return the header row, with its line ending
	 */
	protected abstract String getHeaders();

	/**
	 * Writes the rows of one order.
	 * @param order the order
	 * @param fw the writer of the file
	 * @throws IOException if the file can't be written
	 */
	protected abstract void writeOrder(Order order, Writer fw) throws IOException;

	/**
	 * Called once every order is written, before the file is closed, for rows that sum up the
	 * orders. Exporters that write only the orders' own rows leave it as it is.
	 */
	public void write() {
	}

	@Override
	@Nullable
	public Object call() {
		Writer fw = null;
		try {
			// FileWriter writes in the platform's default charset. The field is set so that
			// write() can add rows through the same writer.
			fw = new FileWriter(target);
			writer = fw;
			fw.write(getHeaders());
			CoreOrderBuffer buffer = OrderBufferProvider.getInstance().getOrderBuffer();
			for (long id : collection) {
				// A cancel stops the loop, but write() still runs and the task is marked finished,
				// so the file keeps the rows written so far.
				if (isCancelling()) {
					acknowledgeCancel();
					break;
				}
				Order o = buffer.getOrderByPK(id);
				if (o != null) {
					writeOrder(o, fw);
				}
				// Counted even when the buffer has no order for the id; such ids are skipped
				// without a row.
				workDone++;
			}
			write();
			finished = true;
		} catch (Exception e) {
			// Any failure is kept in writeException rather than thrown. The task still ends
			// finished, and the partly written file is left in place.
			writeException = e;
			finished = true;
			log.error(e, e);
		} finally {
			if (fw != null) {
				try {
					fw.close();
				} catch (IOException e) {
					log.error(e, e);
				}
			}
		}
		return null;
	}

	/**
	 * @param values the values of a row
	 * @return the values as one comma separated row, each quoted, without a line ending
	 */
	@NotNull
	protected String implode(@NotNull String[] values) {
		return implode(values, ',');
	}

	/**
	 * @param values the values of a row; null values are written empty
	 * @param delimiter the character between the values
	 * @return the values as one row, each quoted, without a line ending
	 */
	@NotNull
	protected static String implode(@NotNull String[] values, char delimiter) {
		String[] cleaned = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			cleaned[i] = values[i] == null ? "" : values[i];
		}
		StringWriter sw = new StringWriter();
		// An empty line end lets callers append their own. Every value is quoted and quotes are
		// doubled, e.g. {"a", null, "b\"c"} with ',' gives "a","","b""c".
		CSVWriter writer = new CSVWriter(sw, delimiter, CSVWriter.DEFAULT_QUOTE_CHARACTER, "");
		writer.writeNext(cleaned);
		try {
			writer.close();
		} catch (IOException e) {
			// Closing flushes into the StringWriter, which raises no I/O error, so this only
			// satisfies the checked exception.
			throw new IllegalStateException(e);
		}
		return sw.toString();
	}
}
