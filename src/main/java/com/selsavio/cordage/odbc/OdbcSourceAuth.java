package com.selsavio.cordage.odbc;

import org.jetbrains.annotations.Nullable;

/**
 * The data source name and the credentials to connect to an ODBC source with.
 */
public class OdbcSourceAuth
{
	@Nullable
	public final String dsn;
	@Nullable
	public final String username;
	@Nullable
	public final String password;

	public OdbcSourceAuth(@Nullable String dsn, @Nullable String username, @Nullable String password)
	{
		this.dsn = dsn;
		this.username = username;
		this.password = password;
	}

	@Override
	public String toString()
	{
		// The password is left out, so printing or logging the credentials doesn't show it.
		return "OdbcSourceAuth(" + dsn + ", " + username + ")";
	}
}
