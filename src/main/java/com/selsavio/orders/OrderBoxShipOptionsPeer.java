/*
 * Singleton peer for per-box shipping options, keyed by trueid (second property) and box number
 * (third property). Loading groups by trueid and boxnumber so each box yields one row. Deletion
 * removes a box's rows except the listed ones.
 */
package com.selsavio.orders;

import com.selsavio.cordage.orders.OrderBoxShipOptions;
import com.selsavio.model.DatabaseModelEntryPeer;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class OrderBoxShipOptionsPeer extends DatabaseModelEntryPeer<OrderBoxShipOptions>
{
	private static OrderBoxShipOptionsPeer instance;

	private OrderBoxShipOptionsPeer()
	{
		super( OrderBoxShipOptions.META );
	}

	public static synchronized OrderBoxShipOptionsPeer getInstance()
	{
		if ( instance == null )
		{
			instance = new OrderBoxShipOptionsPeer();
		}
		return instance;
	}

	@NotNull
	public OrderBoxShipOptions create()
	{
		return new OrderBoxShipOptions();
	}

	@NotNull
	public OrderBoxShipOptions[] loadBoxShipOptions( 	@NotNull Connection c,
														@NotNull SearchSet searchSet )
	throws SQLException
	{
		// make sure there are only unique entries - group by trueid and boxnumber
		searchSet.addGroupBy( "trueid,boxnumber" );
		return loadEntries( c, searchSet ).toArray( new OrderBoxShipOptions[0] );
	}

	public void removeShipOptionsInBoxExcept( 	@NotNull Connection c,
												long trueid,
												long boxnumber,
												@NotNull List exceptions )
	throws SQLException
	{
		// Trueid 8 and box 1 give "<col1>=8 AND <col2>=1"; every row of that box not in exceptions
		// is deleted.
		SearchSet baseSet = new SearchSet( 	getTableName(),
										   getProperties()[1].getColumnIdentifier() + "=" + trueid
										   + " AND "
										   + getProperties()[2].getColumnIdentifier() + "=" + boxnumber );
		removeAllEntriesExcept( c, baseSet, exceptions );
	}
}
