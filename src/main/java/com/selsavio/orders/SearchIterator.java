package com.selsavio.orders;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jetbrains.annotations.Nullable;

/**
 * Cursor over search results; callers keep calling next until null, or call close to abort early.
 */
public interface SearchIterator {

	/*
	 * Returns the next record
	 * @return null if none
	 */
	@Nullable ResultSet next() throws SQLException;

	/*
	 * Cleans up after finished or aborted iteration.
	 */
	void close();

}
