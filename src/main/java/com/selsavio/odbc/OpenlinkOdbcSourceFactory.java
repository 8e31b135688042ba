/*
 * Creates unopened OpenlinkOdbcSource instances for the ODBC framework; when no table is given it
 * stays null, and open() fails until setTableName is called.
 */
package com.selsavio.odbc;

import com.selsavio.cordage.odbc.OdbcSource;
import com.selsavio.cordage.odbc.OdbcSourceAuth;
import com.selsavio.cordage.odbc.OdbcSourceFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OpenlinkOdbcSourceFactory
    implements OdbcSourceFactory
{
    @Override
    @NotNull
    public OdbcSource createOdbcSource(@NotNull OdbcSourceAuth auth)
    {
        return createOdbcSource(auth, null);
    }

    @Override
    @NotNull
    public OdbcSource createOdbcSource(@NotNull OdbcSourceAuth auth, @Nullable String table)
    {
        return new OpenlinkOdbcSource(auth, table);
    }
}
