package com.selsavio.orders;

import com.selsavio.db.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs the same query once per value in the vertical list, binding that value to parameter 1 each
 * time and chaining the result sets.
 */
public class SearchSetVertical extends SearchSet {

	private static final boolean DEBUG = false;
	private final List vertical;

	/**
	 * Construct a new SearchSetVertical which will vertically join the
	 * set with each entry in nVert when actually filling out the
	 * search.
	 *
	 * @param nTables from clause, but not "FROM" keyword itself.
	 * @param nBase base for where clause
  */
	public SearchSetVertical(String nTables, String nBase, List nVert) {
		super(nTables, nBase);

		vertical = nVert;
		// There is exactly one parameter to be set for each iteration,
		// leave room for it.
		lowrep++;
	}

	private class SearchIteratorVertical implements SearchIterator {
		private @Nullable ResultSet cur;
		private @Nullable PreparedStatement ps;
		private int pos;

		public SearchIteratorVertical(PreparedStatement nps) {
			ps = nps;
			cur = null;
			pos = 0;
		}

		@Override
		public @Nullable ResultSet next() throws SQLException {
			// Loops past empty result sets so one value with no rows does not end the iteration
			// early.
			while(cur == null || !cur.next()) {
				Database.safeClose(cur);
				if(pos >= vertical.size()) {
					Database.safeClose(ps);
					return null;
				}
				Object val = vertical.get(pos);
				Class type = val.getClass();
				// Only Integer and String values are bound; any other type reruns with the
				// previous binding.
				if(type ==  Integer.class) {
					ps.setInt(1, (Integer)val);
				} else if(type == String.class) {
					ps.setString(1, (String)val);
				}

				cur = ps.executeQuery();

				pos++;
			}
			return cur;
		}

		@Override
		public void close() {
			Database.safeClose(cur,ps);
			ps = null;
			cur = null;
		}
	}

    @Override
	@NotNull
	public SearchIterator executeQuery(@NotNull Connection c, String select) throws SQLException
	{
		PreparedStatement ps;
		// Unlike the base query, WHERE is always emitted and GROUP BY is never added.
		String query = select + " FROM " + getFrom() +
				" WHERE " + getWhere() +
				(orderby.length() > 0 ? " ORDER BY " + orderby : "") +
                (limit > 0 ? " LIMIT " + limit : "");
		ps = c.prepareStatement(query);
		fillIn(ps, 1);

		return new SearchIteratorVertical(ps);
	}

}
