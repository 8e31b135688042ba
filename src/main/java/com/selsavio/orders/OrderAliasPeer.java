/*
 * Singleton peer that loads order alias rows matching a SearchSet into an array and deletes one
 * trueid's aliases except a given list, with the querying done by the shared entry-peer base
 * class.
 */
package com.selsavio.orders;

import com.selsavio.cordage.orders.OrderAlias;
import com.selsavio.model.DatabaseModelEntryPeer;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class OrderAliasPeer extends DatabaseModelEntryPeer<OrderAlias>
{
	private static OrderAliasPeer instance;

	private OrderAliasPeer()
	{
		super( OrderAlias.META );
	}

	public static synchronized OrderAliasPeer getInstance()
	{
		if ( instance == null )
		{
			instance = new OrderAliasPeer();
		}
		return instance;
	}

	@NotNull
	public OrderAlias create()
	{
		return new OrderAlias();
	}

	@NotNull
	public OrderAlias[] loadAliases( @NotNull Connection c, @NotNull SearchSet searchSet )
	throws SQLException
	{
		return loadEntries( c, searchSet ).toArray( new OrderAlias[0] );
	}

	public void removeAliasesInOrderExcept( @NotNull Connection c,
											long trueid,
											@NotNull List exceptions )
	throws SQLException
	{
		// With trueid 7 the filter is "<second property column>=7"; matching rows not in
		// exceptions are deleted.
		SearchSet baseSet = new SearchSet( getTableName(), getProperties()[1].getColumnIdentifier() + "=" + trueid );
		removeAllEntriesExcept( c, baseSet, exceptions );
	}
}
