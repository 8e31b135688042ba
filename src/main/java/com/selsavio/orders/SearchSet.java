/*
 * Builds a single SQL query from a FROM list, a WHERE text, GROUP BY, ORDER BY and LIMIT, with
 * positional parameters kept in a map keyed by their zero-based order. Callers append conditions
 * with addHorizontalAndSet or addHorizontalOrSet, which extend the WHERE text and record values
 * under the next free index. getQuery assembles the text, prepareStatement binds the parameters
 * starting at index 1, and executeQuery wraps the running statement in an iterator. copy lets
 * shared base sets be extended without changing them.
 */
package com.selsavio.orders;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.selsavio.db.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/*
 * Represents a group of orders to be considered in a given search, built from
 * a FROM clause, a WHERE clause and its parameters. Intended
 * to be used for modular, reusable search expressions.
 */
public class SearchSet implements Cloneable, ISearchSet
{
	private static Logger log = Logger.getLogger(SearchSet.class);

	public static enum SortDirection {ASCENDING, DESCENDING}

	/**
	 * The string to use in a SQL "FROM" clause for this search set.
	 */
	protected String tables;

	/**
	 * This is the part after "WHERE".
	 */
	protected String where;

	protected String orderby;
    protected String groupby;
    protected boolean groupByNeeded;

	/**
	 * Applied when a column is added, so it must be set before the matching addOrderBy call.
	 */
	SortDirection orderByDirection = SortDirection.ASCENDING;
	/**
	 * Active parameters for prepared statement.
	 * Keys are integer indexes relative to the first template to be filled.
  */
	private HashMap<Integer, Object> params;
	/**
	 * Next free parameter index. Clauses must be added in the same order as their ? placeholders
	 * appear in the WHERE text.
	 */
	protected int lowrep = 0;
	/**
	 * A value of zero or less means no LIMIT clause.
	 */
	protected int limit = -1;


    /**
     * Both ends are included: range(2, 4) gives "2", "3", "4". min must not exceed max, or the
     * negative initial capacity makes ArrayList throw IllegalArgumentException.
     */
    public static @NotNull ArrayList<String> range(int min, int max) {
		ArrayList<String> r = new ArrayList<String>(max - min);

		for(int i=min;i <= max;i++) {
			r.add("" + i);
		}

		return r;
	}

	/**
	 * Constructs a new SearchSet.
	 *
	 * @param nTables from clause, but not "FROM" keyword itself.
	 * @param nBase base for where clause
	 */
	public SearchSet(String nTables, String nBase)
	{
		tables = nTables;
		where = nBase;
		
		params = new HashMap<>();
		orderby = "";
		groupby = "";
        groupByNeeded = true;
	}

	public void setFrom(String aFromStatement) {
		tables = aFromStatement;
	}

	public String getFrom() {
		return tables;
	}

	public  void addHorizontalAndSet(String clause, List<Object> list) {
		where += " AND ";
		// With base "1" and clause "hold = 1", where becomes "1 AND (hold = 1)".
		addHorizontalSet(clause, list);
	}

	public void addHorizontalOrSet(String clause, ArrayList<Object> nParams) {
		where += " OR ";
		this.addHorizontalSet(clause, nParams);
	}

	/**
	 * Wraps the clause in parentheses so an OR inside it cannot merge with neighbouring AND
	 * clauses. A null list adds text only.
	 */
	public void addHorizontalSet(String clause, @Nullable List<Object> list) {
		where += "(" + clause + ")";

		if(list == null) {
			return;
		}

		for(Object aList : list) {
			params.put(lowrep++, aList);
		}
	}

	public void addOrderBy(String clause) {
        // Columns are comma-separated: adding "a" then "b" under DESCENDING gives "a DESC, b
        // DESC".
        if(orderby.length() > 0) {
            orderby += ", ";
        }
        orderby += clause;
        orderby += orderByDirection == SortDirection.DESCENDING ? " DESC" : "";
	}

	public void setOrderByDirection(SortDirection direction) {
		this.orderByDirection = direction;
	}

	public void clearOrderBy() {
	    orderby = "";
		this.orderByDirection = SortDirection.ASCENDING;
	}

	public void addGroupBy(String clause) {
		if(groupby.length() > 0) {
			groupby += ", ";
		}
		groupby += clause;
	}
	public void clearGroupBy() {
	    groupby = "";		
	}

    public void setLimit(int nLimit) {
        limit = nLimit;
    }

	public String getWhere() {
		return where;
	}

	/**
	 * Each value goes to index si plus its key, so with si 1 key 0 binds placeholder 1. Map order
	 * does not matter, since every value names its own index. Values other than Integer, Long or
	 * String are not bound.
	 */
	public void fillIn(@NotNull PreparedStatement s, int si) throws SQLException {
		Set<Integer> k = params.keySet();
		Iterator<Integer> i = k.iterator();

		while(i.hasNext()) {
			Integer key = i.next();
			Object val = params.get(key);
			if(val instanceof Integer) {
				s.setInt(si+key, ((Integer)val).intValue());
			} else if(val instanceof Long) {
				s.setLong(si+key, ((Long)val).longValue());
			} else if(val instanceof String){
				s.setString(si+key, (String)val);
			}
		}
	}

	/**
	 * Runs the query as soon as it is constructed and hands back the same ResultSet on each step,
	 * advanced by one row.
	 */
	private class SearchIteratorHorizontal implements SearchIterator {
		private @Nullable ResultSet cur = null;
		private @Nullable PreparedStatement ps = null;

		public SearchIteratorHorizontal(PreparedStatement nPs) throws SQLException{
			ps = nPs;
			try {
				// On failure the statement is closed before the exception is rethrown, so the
				// caller gets no open statement.
				cur = ps.executeQuery();
			} catch(SQLException e) {
				close();
				throw e;
			}
		}

		@Override
		public @Nullable ResultSet next() throws SQLException {
			// At the end the result set and statement are closed and cleared, so later calls keep
			// returning null.
			if(cur == null || !cur.next()) {
				close();
				return null;
			} else {
				return cur;
			}
		}

		@Override
		public void close() {
			Database.safeClose(cur, ps);
			cur = null;
			ps = null;
		}
	}

	@NotNull
	public SearchIterator executeQuery(@NotNull Connection c, String select) throws SQLException
	{
		PreparedStatement ps = prepareStatement(c, select);
		return new SearchIteratorHorizontal(ps);
	}

	public PreparedStatement prepareStatement(@NotNull Connection c, String action, int resultSetType, int resultSetConcurrency) throws SQLException {
		PreparedStatement ps = c.prepareStatement(getQuery(action), resultSetType, resultSetConcurrency);
		this.fillIn(ps, 1);

		return ps;
	}

	public PreparedStatement prepareStatement(@NotNull Connection c, String action) throws SQLException {
        return prepareStatement(c, action, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	@NotNull
	public String getQuery(String action) {
		String whereClause = getWhere();
		// A where of exactly "1" means no conditions were added, so no WHERE is emitted: "SELECT
		// *" over "orders" yields "SELECT * FROM orders".
		if(whereClause.equals("1")) {
			whereClause = "";
		} else {
			whereClause = " WHERE " + getWhere();
		}

		return	action + " FROM " +
				getFrom() + whereClause +
				(getGroupBy().length() > 0 && isGroupByNeeded() ? " GROUP BY " + getGroupBy() : "") +
				(orderby.length() > 0 ? " ORDER BY " + orderby : "") +
                (limit > 0 ? " LIMIT " + limit : "");
	}

    @Override
    public boolean equals(Object b) {
        return b instanceof SearchSet && equals((SearchSet)b);
    }

    /**
     * Limit, sort direction and groupByNeeded are not compared.
     */
    public boolean equals(@NotNull SearchSet b) {
        return getFrom().equals(b.getFrom()) &&
                where.equals(b.where) &&
                params.equals(b.params) &&
                getGroupBy().equals(b.getGroupBy()) &&
                orderby.equals(b.orderby);
    }

    @Override
    public @NotNull Object clone() throws CloneNotSupportedException {
        SearchSet nue = (SearchSet)super.clone();
        // The params map is cloned so that parameters added to the copy stay off the original. The
        // other fields are immutable strings or primitives, which the shallow clone shares safely.
        nue.params = (HashMap<Integer, Object>)params.clone();
        return nue;
    }

    @NotNull
	public SearchSet copy() {
		try {
			return (SearchSet) this.clone();
		} catch(CloneNotSupportedException e) {
			// The class implements Cloneable, so this path is reached only if a subclass's clone
			// throws.
			throw new RuntimeException("Unable to create a copy of searchset");
		}
	}

	public void addHorizontalAndSet(String clause, Object[] strings) {
		addHorizontalAndSet(clause, Arrays.asList(strings));
	}

	public void addHorizontalAndSet(String clause) {
		// An empty array adds the clause with no parameters.
		addHorizontalAndSet(clause, new String[] {});
	}

	public String getGroupBy() {
		return groupby;
	}

	public void setGroupBy(String groupby) {
		this.groupby = groupby;
	}

	public boolean isGroupByNeeded() {
		return groupByNeeded;
	}

    /** By default, the GROUP BY clause is used when present. */
	public void setGroupByNeeded(boolean val) {
		this.groupByNeeded = val;
	}

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("tables", tables)
                .add("where", where)
                .add("groupBy", groupby)
                .add("limit", limit)
                .add("orderby", orderby)
                .toString();
    }
}
