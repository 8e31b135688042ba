/*
 * Stores the custom fields attached to order boxes through a lazily created singleton peer. Rows
 * are keyed by the second property (trueid) and the third (box number). Loading returns either an
 * array or an iterator over the matches, and save refreshes the entry's updated-at value before
 * the base class writes it. One deletion clears a single box except listed fields; the other
 * clears a whole trueid except fields in listed boxes.
 */
package com.selsavio.orders;

import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.orders.OrderBoxCustomField;
import com.selsavio.model.DatabaseModelEntryPeer;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class OrderBoxCustomFieldPeer extends DatabaseModelEntryPeer<OrderBoxCustomField>
{
	private static OrderBoxCustomFieldPeer instance;

	private OrderBoxCustomFieldPeer()
	{
		super( OrderBoxCustomField.META );
	}

	public static synchronized OrderBoxCustomFieldPeer getInstance()
	{
		if ( instance == null )
		{
			instance = new OrderBoxCustomFieldPeer();
		}
		return instance;
	}

	@NotNull
	public OrderBoxCustomField create()
	{
		return new OrderBoxCustomField();
	}

	@NotNull
	public OrderBoxCustomField[] loadCustomFields( 	@NotNull Connection c,
													@NotNull SearchSet searchSet )
	throws SQLException
	{
		return loadEntries( c, searchSet ).toArray( new OrderBoxCustomField[0] );
	}

	@NotNull
	public Iterator<OrderBoxCustomField> customFieldsIterator( 	@NotNull Connection c,
																@NotNull SearchSet searchSet )
	throws SQLException
	{
		return entriesIterator( c, searchSet );
	}

	public void removeCustomFieldsInBoxExcept( 	@NotNull Connection c,
												long trueid,
												long boxnumber,
												@NotNull Collection<OrderBoxCustomField> exceptions )
	throws SQLException
	{
		// Narrows to one box: trueid 5 and box 2 give "<col1>=5 AND <col2>=2".
		SearchSet baseSet = new SearchSet( 	getTableName(),
										   getProperties()[1].getColumnIdentifier() + "=" + trueid
										   + " AND "
										   + getProperties()[2].getColumnIdentifier() + "=" + boxnumber );
		removeAllEntriesExcept( c, baseSet, exceptions );
	}

	public void removeAllCustomFieldsInBoxesExcept( @NotNull Connection c,
													long trueid,
													@NotNull Collection<OrderBox> exceptions )
	throws SQLException
	{
		SearchSet baseSet = new SearchSet( getTableName(),
										   getProperties()[1].getColumnIdentifier() + "=" + trueid );

		// With no boxes to keep, no NOT IN clause is added, which avoids an empty "()" list, so
		// every custom field of the trueid is deleted.
		if ( !exceptions.isEmpty() )
		{
			StringBuilder excludes = new StringBuilder();
			excludes.append( "(" );
			boolean first = true;
			for ( OrderBox entry : exceptions )
			{
				if ( !first )
				{
					excludes.append( ", " );
				}
				// The first flag keeps the comma off the first item; boxes 1 and 3 give "(1, 3)".
				excludes.append( entry.getBoxNumber() );
				first = false;
			}

			excludes.append( ")" );

			baseSet.addHorizontalAndSet( getProperties()[2].getColumnIdentifier() + " NOT IN " + excludes.toString(),
										 (List)null);
		}

		// Plain removeEntries is enough here because the kept boxes are already excluded by the
		// filter itself.
		removeEntries( c, baseSet );
	}

	public void save( @NotNull Connection c, @NotNull OrderBoxCustomField entry )
	throws SQLException
	{
		// Runs before super.save so the refreshed updated-at value is part of what gets written.
		entry.updateUpdatedAtIfNeeded();
		super.save( c, entry );
	}
}
