/*
 * Holds orders in insertion order in a Bag, with a HashMap from order id to order for lookup. Add,
 * replace, pop and clear update both together, and indexOfId throws AssertionError if the map
 * names an order the list lacks. Adding the same instance twice does nothing, a different instance
 * with a taken id is an error, and replaceOrAddOrder swaps it in at the old position. Equality
 * ignores position: two collections are equal when their orders pair one-to-one by equals.
 */
package com.selsavio.orders;

import com.selsavio.cordage.orders.InvalidOrderData;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.util.Bag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OrderCollection implements Iterable<Order>
{
	/**
	 * Used only to log at debug level why equals returned false.
	 */
	private static Logger trace =          	Logger.getLogger( "trace" );

	@NotNull
	private final Bag<Order> orders =              	new Bag<>();
	@NotNull
	private final HashMap<String, Order> idToOrderMap =            	new HashMap<>();

	public OrderCollection()
	{
	}

	public void addOrder( 	@Nullable Order o )
	 throws InvalidOrderData
	{
		if ( o == null )
		{
			throw new InvalidOrderData( "Attempt to add null order." );
		}
		else if ( idToOrderMap.containsKey( o.getId() ) )
		{
			// Compares by identity, not equals: re-adding the very same object is silently
			// ignored.
			if ( idToOrderMap.get( o.getId() ) != o )
			{
				throw new InvalidOrderData( "Attempt to add an existing order." );
			}
			return;
		}

		idToOrderMap.put( o.getId(), o );
		orders.add( o );
	}

	public void replaceOrAddOrder( @Nullable Order o )
	{
		if ( o == null )
		{
			throw new IllegalArgumentException( "Attempt to add null order." );
		}

		// Replacing keeps the position; set overwrites both the map entry for the id and that list
		// slot.
		int index = indexOfId( o.getId() );
		if ( index > -1 )
		{
			set( index, o );
		}
		else
		{
			idToOrderMap.put( o.getId(), o );
			orders.add( o );
		}
	}

	public int indexOfId( String id )
	{
		Order o = idToOrderMap.get( id );
		if ( o == null )
		{
			return -1;
		}

		// The map gives the instance and this identity scan finds its position, so the cost grows
		// with the list size.
		for ( int i = 0; i < orders.size(); i++ )
		{
			if ( o == orders.get( i ) )
			{
				return i;
			}
		}
		throw new AssertionError( "Mismatch between order map and actual order list." );
	}

	@NotNull
	public Iterator<Order> iterator()
	{
		return orders.iterator();
	}

	public int size()
	{
		return orders.size();
	}

	public void ensureCapacity( int n )
	{
		orders.ensureCapacity( n );
	}

	public Order get( int i )
	{
		return orders.get( i );
	}

	@Nullable
	public synchronized Order pop()
	{
		// An empty collection yields null rather than throwing.
		if ( orders.size() == 0 )
		{
			return null;
		}

		Order o = orders.get( 0 );
		// Drops the map entry too, so the id can be added again later.
		idToOrderMap.remove( o.getId() );
		orders.remove( 0 );
		return o;
	}

	public void clear()
	{
		orders.clear();
		idToOrderMap.clear();
	}

	protected void set( int i, @NotNull Order n )
	{
		idToOrderMap.put( n.getId(), n );
		orders.set( i, n );
	}

	public boolean equals( Object oother )
	{
		if ( !( oother instanceof OrderCollection ) )
		{
			return false;
		}

		OrderCollection other = (OrderCollection)oother;

		if ( orders.size() != other.orders.size() )
		{
			trace.debug( "Size difference: " + orders.size() + " vs " + other.orders.size() );
			return false;
		}

		if ( orders.size() == 0 )
		{
			return true;
		}

		// Each order in this collection consumes one equal element of a2: [A,A,B] against [A,B,B]
		// fails because the second A finds no A left.
		ArrayList<Order> a1 =  new ArrayList<>();
		a1.addAll( orders );
		LinkedList<Order> a2 = new LinkedList<>( other.orders );

		for ( int i = 0; i < a1.size(); i++ )
		{
			int j = a2.indexOf( a1.get( i ) );
			if ( j ==-1 )
			{
				trace.debug( "Unable to find " + a1.get( i ) + "." );
				return false;
			}

			// make sure you can't match to the same thing twice
			a2.remove( j );
		}

		return true;
	}

	@NotNull
	public String toString()
	{
		String res = "[OrderCollection ";
		for ( Order o : this )
		{
			res += o.toString() + " ";
		}
		return res + "]";
	}



	public void sortBy( Comparator<Order> comp, boolean reverse )
	{
		// With reverse true the comparator is inverted, so the largest order comes first; only
		// list positions change, so the map needs no update.
		Comparator<Order> virtComp = reverse ? Collections.reverseOrder( comp ) : comp;
		Collections.sort( orders, virtComp );
	}

	@NotNull
	public List<Order> asList()
	{
		// Fills a new list, so adding to or removing from the result leaves this collection
		// unchanged, though the Order objects are shared.
		ArrayList<Order> orders = new ArrayList<>();

		for ( Order o : this )
		{
			orders.add( o );
		}

		return orders;
	}
}
