/*
 * Singleton peer for an order's custom fields that returns matching rows as a list and deletes a
 * trueid's fields except the given ones. Its save refreshes the entry's updated-at value before
 * the base class writes it.
 */
package com.selsavio.orders;

import com.selsavio.cordage.orders.OrderCustomField;
import com.selsavio.model.DatabaseModelEntryPeer;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class OrderCustomFieldPeer extends DatabaseModelEntryPeer<OrderCustomField>
{
	private static OrderCustomFieldPeer instance;

	private OrderCustomFieldPeer()
	{
		super( OrderCustomField.META );
	}

	public static synchronized OrderCustomFieldPeer getInstance()
	{
		if ( instance == null )
		{
			instance = new OrderCustomFieldPeer();
		}
		return instance;
	}

	@NotNull
	public OrderCustomField create()
	{
		return new OrderCustomField();
	}

	@NotNull
	public List<OrderCustomField> loadCustomFields( @NotNull Connection c, @NotNull SearchSet searchSet )
	throws SQLException
	{
		return loadEntries( c, searchSet );
	}

	public void removeCustomFieldsInOrderExcept( @NotNull Connection c,
												 long trueid,
												 @NotNull Collection<OrderCustomField> exceptions )
	throws SQLException
	{
		// With trueid 3 the filter is "<second property column>=3"; matching fields not in
		// exceptions are deleted.
		SearchSet baseSet = new SearchSet( getTableName(), getProperties()[1].getColumnIdentifier() + "=" + trueid );
		removeAllEntriesExcept( c, baseSet, exceptions );
	}

	public void save( @NotNull Connection c, @NotNull OrderCustomField entry )
	throws SQLException
	{
		// Must come before super.save so the refreshed updated-at value is stored with the entry.
		entry.updateUpdatedAtIfNeeded();
		super.save( c, entry );
	}
}
