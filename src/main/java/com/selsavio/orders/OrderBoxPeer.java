/*
 * Singleton peer for order boxes that loads matches into an array, deletes a trueid's boxes except
 * listed ones, and counts a trueid's boxes. Its save refuses any box without a box number. The
 * static count bypasses the peer and runs its own parameterized query through the shared query
 * runner.
 */
package com.selsavio.orders;

import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.db.Database;
import com.selsavio.model.DatabaseModelEntryPeer;
import com.selsavio.util.SUtility;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.jetbrains.annotations.NotNull;

public class OrderBoxPeer extends DatabaseModelEntryPeer<OrderBox>
{
	private static OrderBoxPeer instance;

	private OrderBoxPeer()
	{
		super( OrderBox.META );

	}

	public static synchronized OrderBoxPeer getInstance()
	{
		if ( instance == null )
		{
			instance = new OrderBoxPeer();
		}
		return instance;
	}

	@NotNull
	public OrderBox create()
	{
		return new OrderBox();
	}

	@Override
	public void save( @NotNull Connection c, @NotNull OrderBox entry )
	throws SQLException
	{
		// An unset box number fails here, before anything reaches the database.
		if ( !entry.getBoxNumber().isSet() )
		{
			throw new IllegalStateException( "Box does not have a box number." );
		}

		super.save( c, entry );
	}

	@NotNull
	public OrderBox[] loadOrderBoxes( @NotNull Connection c, @NotNull SearchSet searchSet )
	throws SQLException
	{
		List<OrderBox> orderBoxes = loadEntries( c, searchSet );
		return orderBoxes.toArray( new OrderBox[orderBoxes.size()] );
	}

	public void removeBoxesInOrderExcept( 	@NotNull Connection c,
											long trueid,
											@NotNull List exceptions )
	throws SQLException
	{
		// With trueid 42 the filter is "<second property column>=42"; matching boxes not in
		// exceptions are deleted.
		SearchSet baseSet = new SearchSet( getTableName(), getProperties()[1].getColumnIdentifier() + "=" + trueid );
		removeAllEntriesExcept( c, baseSet, exceptions );
	}
	
	public static long count(long trueid)
	throws SQLException
	{
		// ScalarHandler returns the single COUNT(*) value; trueid is bound to the "?" rather than
		// pasted into the SQL.
		Long r =
			SUtility.toLong( Database.getQueryRunner().query( 	"SELECT COUNT(*) FROM boxes WHERE boxes.trueid=?",
															new ScalarHandler(),
															trueid ) );
		// A null result from the conversion is reported as 0.
		return r != null ? r : 0;
	}
}
