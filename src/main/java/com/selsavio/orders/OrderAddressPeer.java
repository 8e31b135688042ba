/*
 * Loads, filters and deletes order address rows through a lazily created singleton peer that
 * leaves the SQL work to the shared entry-peer base class. Every read ends in loadAddresses, which
 * turns the base class's entry list into an array. The distinct variant first adds one GROUP BY
 * column per visible address property, so rows equal in all visible columns come back once. The
 * overload without a connection borrows one from the Database singleton and closes it afterwards.
 */
package com.selsavio.orders;

import com.selsavio.cordage.model.DatabaseModelEntryProperty;
import com.selsavio.db.Database;
import com.selsavio.model.DatabaseModelEntryPeer;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class OrderAddressPeer extends DatabaseModelEntryPeer<OrderAddress>
{
	/**
	 * Created on the first getInstance call; the method is synchronized, so concurrent first calls
	 * still build only one peer.
	 */
	private static OrderAddressPeer instance;

	private OrderAddressPeer()
	{
		super( OrderAddress.META );
	}

	public static synchronized OrderAddressPeer getInstance()
	{
		if ( instance == null )
		{
			instance = new OrderAddressPeer();
		}
		return instance;
	}

	@NotNull
	public OrderAddress create()
	{
		return new OrderAddress();
	}

	@NotNull
	public OrderAddress[] loadAddresses( @NotNull Connection c, @NotNull SearchSet searchSet )
	throws SQLException
	{
		return loadEntries( c, searchSet ).toArray( new OrderAddress[0] );
	}

	@NotNull
	public OrderAddress[] loadDistinctAddresses( @NotNull SearchSet searchSet )
	throws SQLException
	{
		Connection c = Database.getInstance().getConnection();
		try
		{
			return loadDistinctAddresses( c, searchSet );
		}
		finally
		{
			// Runs in finally so the borrowed connection is closed even when the query throws.
			Database.safeClose( c );
		}
	}

	@NotNull
	public OrderAddress[] loadDistinctAddresses( @NotNull Connection c, @NotNull SearchSet searchSet )
	throws SQLException
	{
		// add the distinct modifiers
		for ( DatabaseModelEntryProperty p : modelEntryMeta._visibleProperties )
		{
			searchSet.addGroupBy( p.getDatabaseColumn() );
		}

		return loadAddresses( c, searchSet );
	}

	public void removeAddressesInOrderExcept( 	@NotNull Connection c,
												long trueid,
												@NotNull List exceptions )
	throws SQLException
	{
		// The second property's column is matched to trueid: with trueid 42 the filter reads
		// "<column>=42", and removeAllEntriesExcept deletes every matching row not in exceptions.
		SearchSet baseSet = new SearchSet( getTableName(), getProperties()[1].getColumnIdentifier() + "=" + trueid );
		removeAllEntriesExcept( c, baseSet, exceptions );
	}

	@NotNull
	public OrderAddress[] filterIncompleteAddresses( @NotNull OrderAddress[] inAddresses )
	{
		// Keeps the input order and drops each address whose isIncomplete is true; an empty input
		// gives an empty array.
		ArrayList<OrderAddress> r = new ArrayList<>();

		for ( OrderAddress address : inAddresses )
		{
			if ( !address.isIncomplete() )
			{
				r.add( address );
			}
		}

		return r.toArray( new OrderAddress[0] );
	}
}
