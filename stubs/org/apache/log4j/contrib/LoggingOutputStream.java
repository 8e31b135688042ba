package org.apache.log4j.contrib;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.apache.log4j.Category;
import org.apache.log4j.Priority;

/**
 * Stand-in for log4j's contributed stream: an OutputStream that writes each line written to it
 * to a logger at the given level.
 */
public class LoggingOutputStream extends OutputStream {

	private final Category category;
	private final Priority priority;
	private final ByteArrayOutputStream line = new ByteArrayOutputStream();

	public LoggingOutputStream(Category category, Priority priority) {
		this.category = category;
		this.priority = priority;
	}

	@Override
	public synchronized void write(int b) {
		if (b == '\n')
			flush();
		else if (b != '\r')
			line.write(b);
	}

	@Override
	public synchronized void flush() {
		if (line.size() > 0) {
			category.log(priority, line.toString());
			line.reset();
		}
	}

	@Override
	public void close() {
		flush();
	}
}
