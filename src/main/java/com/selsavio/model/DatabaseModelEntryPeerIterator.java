/*
 * Wraps a SearchIterator as a lazy Iterator that turns each row into an entry through the peer's
 * create and fillInFromResultset. hasNext fetches one row and keeps it until next consumes it, so
 * repeated hasNext calls do not skip rows, and the search is closed once no row is left.
 */
package com.selsavio.model;

import com.selsavio.cordage.model.DatabaseModelEntry;
import com.selsavio.db.Database;
import com.selsavio.orders.SearchIterator;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Iterates over the rows of a search, creating one entry per row through the peer.
 */
public class DatabaseModelEntryPeerIterator<E extends DatabaseModelEntry> implements Iterator<E> {
  @Nullable
  private SearchIterator si;
  private DatabaseModelEntryPeer peer;
  @Nullable
  private ResultSet rs = null;
  /**
   * True while a row has been fetched into rs and not yet consumed by next.
   */
  private boolean fetched = false;

  public DatabaseModelEntryPeerIterator(SearchIterator si, DatabaseModelEntryPeer peer) throws SQLException {
    this.si = si;
    this.peer = peer;
  }

  @Override
  public boolean hasNext() {
    if (fetched) {
      return rs != null;
    }
    fetched = true;
    try {
      rs = si.next();
    } catch (SQLException e) {
      // A fetch failure closes the search and is rethrown unchecked, since Iterator methods cannot
      // throw SQLException.
      Database.safeClose(rs, si);
      throw new RuntimeException(e);
    }
    // Closes the search once exhausted; calling hasNext again after that returns false.
    if (rs == null) {
      Database.safeClose(si);
      si = null;
    }
    return rs != null;
  }

  @Override
  @NotNull
  public E next() {
    // next reads the row fetched by the preceding hasNext, so hasNext must be called before each
    // next; clearing fetched makes the following hasNext read a new row.
    fetched = false;
    DatabaseModelEntry entry = peer.create();
    try {
      peer.fillInFromResultset(rs, entry);
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
    return (E)entry;
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException("Remove is not supported");
  }
}
