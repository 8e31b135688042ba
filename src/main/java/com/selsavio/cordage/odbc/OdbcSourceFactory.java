package com.selsavio.cordage.odbc;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Makes ODBC sources.
 */
public interface OdbcSourceFactory
{
	/**
	 * A source with no table chosen yet.
	 */
	@NotNull
	OdbcSource createOdbcSource(@NotNull OdbcSourceAuth auth);

	/**
	 * Like the one-argument form, but with the table to read already chosen.
	 */
	@NotNull
	OdbcSource createOdbcSource(@NotNull OdbcSourceAuth auth, @Nullable String table);
}
