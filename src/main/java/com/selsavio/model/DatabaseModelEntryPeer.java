/*
 * Maps a model type, described by its DatabaseModelEntryMeta property list, onto a database table.
 * SELECT column lists and insert statements are built from the properties in their order. Rows
 * become entries through create followed by fillInFromResultset, and entries are written back
 * through fillInInsertStatement. The first property serves as the primary key column for lookups
 * by id, for removal and for exclusion lists. Methods without a Connection argument take one from
 * Database, delegate to an overload, commit where they write and close the connection in a finally
 * block. Overloads that take a Connection leave commit and closing to the caller.
 */
package com.selsavio.model;

import com.google.common.base.Preconditions;
import com.selsavio.cordage.model.DatabaseModelEntry;
import com.selsavio.cordage.model.DatabaseModelEntryMeta;
import com.selsavio.cordage.model.DatabaseModelEntryProperty;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.dbtypes.DBDate;
import com.selsavio.cordage.util.dbtypes.DBDecimal;
import com.selsavio.cordage.util.dbtypes.DBInt;
import com.selsavio.cordage.util.dbtypes.DBLength;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBType;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.db.Database;
import com.selsavio.db.SInsertStatement;
import com.selsavio.orders.SearchIterator;
import com.selsavio.orders.SearchSet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.AbstractListHandler;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Superclass for peer objects.
 *
 * <p>This class contains basics methods for creating SQL statements for the model. Also contains its implementation which performs reading/writing/deleting from/to the database
 *
 * @param <T> DatabaseModelEntry subclass to capture the type in the derived methods.
 */
public abstract class DatabaseModelEntryPeer<T extends DatabaseModelEntry<T>> {
  private static final Logger trace = Logger.getLogger("trace");
  //------------------------------------------------------------------------------------------------------------------
  // Fields
  //------------------------------------------------------------------------------------------------------------------
  /**
   * Static data that defines the model.
   */
  @NotNull
  public final DatabaseModelEntryMeta<T> modelEntryMeta;
  //------------------------------------------------------------------------------------------------------------------
  // Constructors
  //------------------------------------------------------------------------------------------------------------------
  public DatabaseModelEntryPeer(@NotNull DatabaseModelEntryMeta<T> modelEntryMeta) {
    this.modelEntryMeta = modelEntryMeta;
  }

  @NotNull
  protected DatabaseModelEntryProperty<T>[] getProperties() {
    // The array order decides the column order of SELECT lists and insert statements, and element
    // 0 is used as the primary key column throughout this class.
    return modelEntryMeta._properties;
  }

  //------------------------------------------------------------------------------------------------------------------
  // Column/Insert
  //------------------------------------------------------------------------------------------------------------------
  @Nullable
  public String getColumnIdentifier(String propertyName) {
    // An unknown property name gives null here instead of an exception, unlike getReturnType.
    DatabaseModelEntryProperty property = modelEntryMeta._propertyByName.get(propertyName);
    return property == null ?
      null
    :
      property.getColumnIdentifier();
  }

  @NotNull
  public SInsertStatement getInsertStatement() {
    // Each property adds its column, followed directly by its companion column when it has one, so
    // columns appear in property order.
    SInsertStatement sst = new SInsertStatement(getTableName());
    for (DatabaseModelEntryProperty<T> property: getProperties()) {
      sst.addColumn(property.databaseColumn);
      if (property.hasCompanion()) {
        sst.addColumn(property.databaseColumnCompanion);
      }
    }
    return sst;
  }

  //------------------------------------------------------------------------------------------------------------------
  // Load Entries
  //------------------------------------------------------------------------------------------------------------------
  @Nullable
  public T get(@NotNull SearchSet ss)
          throws SQLException {
    Connection c = null;
    try {
      // The connection is closed in the finally block even when the query throws; nothing is
      // committed because this only reads.
      c = Database.getInstance().getConnection();
      return get(c, ss);
    } finally {
      Database.safeClose(c);
    }
  }

  @Nullable
  public T get(@NotNull Connection c, @NotNull SearchSet ss)
          throws SQLException {
      // Zero rows give null and more than one row is an error, so the search set must select at
      // most one row.
      List<T> entries = loadEntries(c, ss);
      if (entries.size() == 0) {
        return null;
      }
      if (entries.size() > 1) {
        throw new SQLException("Get returned multiple results.");
      }
      return entries.get(0);
  }

  @Nullable
  public T getEntryByPk(@NotNull DBLong id)
          throws SQLException {
    // An unset id is rejected before any connection is opened.
    if (!id.isSet()) {
      throw new IllegalArgumentException("Unable to load entry without an id.");
    }
    Connection c = null;
    try {
      c = Database.getInstance().getConnection();
      return getEntryByPk(c, id.longValue(-1));
    } finally {
      Database.safeClose(c);
    }
  }

  @Nullable
  public T getEntryByPk(@NotNull Connection c, long id)
          throws SQLException {
    // Builds an equality condition on the first property's column; for example, id 42 gives the
    // column identifier followed by "=42", and get then accepts at most one match.
    SearchSet ss = new SearchSet(getTableName(), getProperties()[0].getColumnIdentifier() + "=" + id);
    return get(c, ss);
  }

  @NotNull
  public List<T> loadEntries(@NotNull long[] ids)
          throws SQLException {
    // The ids are joined with "," into an IN list; for example, {3, 7} gives the column identifier
    // followed by " IN (3,7)".
    SearchSet ss = new SearchSet(getTableName(), getProperties()[0].getColumnIdentifier() + " IN (" + CoreUtil.join(ids, ",") + ")");
    return loadEntries(ss);
  }

  @NotNull
  public List<T> loadEntries(@NotNull Connection c, @NotNull long[] ids)
          throws SQLException {
    // Same condition as the overload above, but it runs on the caller's connection, which stays
    // open afterwards.
    SearchSet ss = new SearchSet(getTableName(), getProperties()[0].getColumnIdentifier() + " IN (" + CoreUtil.join(ids, ",") + ")");
    return loadEntries(c, ss);
  }

  @NotNull
  public List<T> loadEntries(@NotNull SearchSet ss)
          throws SQLException {
    // The connection is fetched before the try here, so if obtaining it fails the exception
    // propagates without a close attempt.
    Connection c = Database.getInstance().getConnection();
    try {
      return loadEntries(c, ss);
    } finally {
      Database.safeClose(c);
    }
  }

  @NotNull
  public List<T> loadEntries(@NotNull Connection c, @NotNull SearchSet ss)
          throws SQLException {
    ResultSet rs = null;
    SearchIterator si = null;
    try {
      // The search runs before the isRunning check, so when the database is not running the result
      // is an empty list; the finally block closes the result set and the iterator in either case.
      si = createSearchIterator(c, ss);

      ArrayList<T> entries = new ArrayList<>();
      if (!Database.isRunning()) {
        return entries;
      }
      // si.next returns null once the rows are exhausted, which ends the loop.
      while ((rs = si.next()) != null) {
        T entry = createDatabaseModelEntry(rs);
        entries.add(entry);
      }
      return entries;
    } finally {
      Database.safeClose(rs, si);
    }
  }

  @NotNull
  protected T createDatabaseModelEntry(@NotNull ResultSet rs)
    throws SQLException {
    // After filling, the dirty flag is cleared, so an entry just loaded starts out unchanged and
    // save skips it until something changes.
    T entry = create();
    fillInFromResultset(rs, entry);
    entry.setDirty(false);
    return entry;
  }

  @NotNull
  public Iterator<T> entriesIterator(@NotNull Connection c, @NotNull SearchSet ss)
    throws SQLException {
    // Gives a lazy iterator that reads one row per hasNext/next pair, so the caller's connection
    // must stay open until iteration ends.
    return new DatabaseModelEntryPeerIterator<T>(createSearchIterator(c, ss), this);
  }

  private SearchIterator createSearchIterator(@NotNull Connection c, @NotNull SearchSet ss)
          throws SQLException {
    String selectResultColumns = getSelectResultColumns();
    // Only the SELECT clause with its column list is built here; the SearchSet executes it on the
    // given connection.
    return ss.executeQuery(c,"SELECT " + selectResultColumns);
  }

  @NotNull
  protected String getSelectResultColumns() {
    ArrayList<String> fields = new ArrayList<>();
    for (DatabaseModelEntryProperty<T> property: getProperties()) {
      // Each column is aliased to its own identifier string, so fillInFromResultset can read the
      // value back under the same getColumnIdentifier label; a companion column follows its
      // property.
      fields.add(property.getColumnIdentifier() + " AS \"" + property.getColumnIdentifier() + "\"");
      if (property.hasCompanion()) {
        fields.add(property.getCompanionColumnIdentifier() + " AS \"" + property.getCompanionColumnIdentifier() + "\"");
      }
    }
    return CoreUtil.join(fields, ",");
  }

  //------------------------------------------------------------------------------------------------------------------
  // Create
  //------------------------------------------------------------------------------------------------------------------
  @NotNull
  public abstract T create();

  //------------------------------------------------------------------------------------------------------------------
  // Save
  //------------------------------------------------------------------------------------------------------------------
  public String getTableName() {
    return modelEntryMeta.tableName;
  }

  public void save(@NotNull T entry) throws SQLException {
    // Entries that are already stored and unchanged are skipped before any connection is opened.
    if (!entry.isNew() && !entry.isDirtySpecific()) {
      return;
    }
    Connection c = null;
    try {
      c = Database.getInstance().getConnection();
      save(c, entry);
      // Commit happens only after the delegated save succeeded; on an exception the connection is
      // closed without commit.
      c.commit();
    } finally {
      Database.safeClose(c);
    }
  }

  public void save(@NotNull Connection c, @NotNull T entry) throws SQLException {
    // The check is repeated so that callers who pass their own connection also skip unchanged
    // entries.
    if (!entry.isNew() && !entry.isDirtySpecific()) {
      return;
    }
    // The new/existing state is captured before the insert runs and drives the key checks
    // afterwards.
    boolean wasNew = entry.isNew();
    SInsertStatement sst = getInsertStatement();
    if (!entry.isNew()) {
      // Existing entries go through the same insert statement with duplicate update turned on, so
      // the row with the same key is updated.
      sst.setDuplicateUpdate(true);
    }
    try {
      // Columns must be finalized and connected before values are filled in and insert is called.
      sst.finalizeColumnsAndConnect(c);
      fillInInsertStatement(sst, entry);
      sst.insert();
      long key = sst.getGeneratedKey();
      // For an update, a reported key must equal the entry's own key; -1 means no key was reported
      // and is accepted.
      if (!wasNew && key != -1 && key != entry.getPk().longValue(-1)) {
        throw new AssertionError("An update operation generated a new primary key: " + key + " vs " + entry.getPk().longValue(-1) + ".");

      }
      // A new entry must receive a generated key, which is then stored as its primary key.
      if (wasNew && key == -1) {
        throw new AssertionError("An update operation did not generate a new primary key.");
      }
      if (wasNew) {
        entry.setPk(DBLong.of(key));
      }
    } finally {
      if (sst != null) {
        // The statement is closed whether or not the insert or the key checks failed.
        sst.close();
      }
    }
    // Dirty is cleared only after a successful write; any exception above leaves the entry dirty.
    entry.setDirty(false);
  }
  //------------------------------------------------------------------------------------------------------------------
  // Remove
  //------------------------------------------------------------------------------------------------------------------
  public void remove(@NotNull T entry) throws SQLException {
    // A new entry has no row, so nothing is deleted.
    if (entry.isNew()) {
      return;
    }
    // Deletes by the first property's database column, then clears the primary key on the
    // in-memory entry.
    SearchSet ss = new SearchSet(getTableName(),  getProperties()[0].databaseColumn + "=" + entry.getPk().longValue(-1));
    removeEntries(ss);
    entry.setPk(DBLong.of());
  }

  public void removeEntries(@NotNull SearchSet ss) throws SQLException {
    Connection c = null;
    try {
      c = Database.getInstance().getConnection();
      removeEntries(c, ss);
      c.commit();
    } finally {
      Database.safeClose(c);
    }
  }

  public void removeEntries(@NotNull Connection c, @NotNull SearchSet ss) throws SQLException {
    // The SearchSet prepares the statement with DELETE as its leading clause; the statement is
    // closed even if the update throws.
    PreparedStatement ps = ss.prepareStatement(c, "DELETE");
    try {
      ps.executeUpdate();
    } finally {
      Database.safeClose(ps);
    }
  }

  public void removeAllEntriesExcept(@NotNull Connection c, @NotNull SearchSet baseSet, @NotNull Iterable<T> entriesToKeep)
    throws SQLException {
    // When no entry to keep has a set key, no exclusion is added and every row matched by baseSet
    // is deleted; otherwise baseSet itself is modified by the NOT IN condition.
    String excludes = getPksList(entriesToKeep);
    if (excludes != null) {
      baseSet.addHorizontalAndSet(getProperties()[0].databaseColumn + " NOT IN " + excludes, (List) null);
    }
    removeEntries(c, baseSet);
  }

  /**
   * Builds a parenthesized, comma separated list of the set primary keys, or null if none is set.
   */
  private String getPksList(Iterable<T> entries) {
    String list = "(";
    // first stays true until a key has been appended, so it also records whether the list is still
    // empty; entries without a set key are skipped.
    boolean first = true;
    for (T entry : entries) {
      if (!entry.getPk().isSet()) {
        continue;
      }
      if (!first) {
        list += ", ";
      }
      list += entry.getPk();
      first = false;
    }
    // When no key was appended, the result is null rather than "()".
    if (!first) {
      list += ")";
    } else {
      list = null;
    }
    return list;
  }

  public void removeAllEntriesExcept(@NotNull Connection c, Iterable<T> exceptions, @NotNull String where, Object... params)
    throws SQLException {
    // The exclusion is ANDed onto the caller's clause; for example, where "a = ?" with kept keys
    // becomes "a = ? AND (pk NOT IN (...))", where pk is the first property's column, and params
    // bind only the caller's placeholders.
    String excludes = getRemoveAllEntriesExcludeStatement(exceptions);
    String excludeStatement = "";
    if (excludes != null) {
      excludeStatement = " AND (" + excludes + ")";
    }
    // Runs through the shared query runner on the caller's connection and does not commit.
    Database.getQueryRunner().update(c, "DELETE FROM `" + getTableName() + "`  WHERE " + where + excludeStatement, params);
  }

  private String getRemoveAllEntriesExcludeStatement(Iterable<T> exceptions) {
    String excludes = getPksList(exceptions);
    return excludes != null ?
      getProperties()[0].databaseColumn + " NOT IN " + excludes
    :
      null;
  }

  //------------------------------------------------------------------------------------------------------------------
  // toString
  //------------------------------------------------------------------------------------------------------------------
  @Override
  public String toString() {
    return getClass().getName();
  }

  public void fillInFromResultset(@NotNull ResultSet rs, T target) throws SQLException {
    // Each value is read under its column identifier, the same alias used in
    // getSelectResultColumns, and converted according to the property's declared type.
    for (DatabaseModelEntryProperty<T> property : getProperties()) {
      String readFrom = property.getColumnIdentifier();

      Object value;
      // The type is matched by exact class identity, so a subclass of any listed type falls
      // through to the unsupported branch.
      Class type = property.type;
      if (type == DBLong.class) {
        value = DBLong.of(rs, readFrom);
      } else if (type == DBInt.class) {
        value = DBInt.of(rs, readFrom);
      } else if (type == DBString.class) {
        value = DBString.of(rs, readFrom);
      } else if (type == DBDecimal.class) {
        value = DBDecimal.of(rs, readFrom);
      } else if (type == DBWeight.class) {
        value = DBWeight.of(rs, readFrom);
      } else if (type == DBBoolean.class) {
        value = DBBoolean.of(rs, readFrom);
      } else if (type == DBLength.class) {
        value = DBLength.of(rs, readFrom);
      } else if (type == DBMoney.class) {
        value = DBMoney.of(rs, readFrom);
      } else if (type == DBDate.class) {
        value = DBDate.of(rs, readFrom);
      } else if (type == String.class) {
        // For a plain String property, a SQL NULL makes checkNotNull throw NullPointerException.
        value = Preconditions.checkNotNull(rs.getString(readFrom));
      } else if (type == boolean.class) {
        // A SQL NULL in a boolean column reads as false through ResultSet.getBoolean.
        value = rs.getBoolean(readFrom);
      } else {
        // An unsupported type stops the fill, and properties processed before it stay set on
        // target.
        throw new IllegalStateException("Unsupported type " + type + " for property " + property.name);
      }
      ((DatabaseModelEntryProperty) property).set(target, value);
    }
  }

  public void fillInInsertStatement(@NotNull SInsertStatement sst, T target) throws SQLException {
    for (DatabaseModelEntryProperty<T> property : getProperties()) {
      // Each property's value is read from the target and written under its database column
      // according to the declared type.
      Object value = property.get(target);

      Class type = property.type;
      if (type ==   DBLong.class
        ||
          type == DBString.class
        ||
          type == DBDecimal.class
        ||
          type == DBWeight.class
        ||
          type == DBBoolean.class
        ||
          type == DBInt.class
        ||
          type == DBLength.class
        ||
          type == DBMoney.class
        ||
          type == DBDate.class
          ) {
        // All the DB wrapper types go through setDBType with the value cast to DBType.
        sst.setDBType(property.databaseColumn, (DBType) value);
      } else if (type == String.class) {
        // A null String fails with the property name in the message before anything is set for
        // that column.
        Preconditions.checkNotNull(value, "%s is null", property.name);
        sst.setString(property.databaseColumn, (String) value);
      } else if (type == boolean.class) {
        // Booleans are stored as 1 or 0; a null Boolean value throws NullPointerException when
        // unboxed.
        sst.setInt(property.databaseColumn, (Boolean)value ? 1 : 0);
      } else {
        throw new IllegalStateException("Unsupported type " + type + " for property " + property.name);
      }
    }
  }

  //------------------------------------------------------------------------------------------------------------------
  // Queries
  //------------------------------------------------------------------------------------------------------------------
  public Class<?> getReturnType(String propertyName) {
    DatabaseModelEntryProperty<T> property = (DatabaseModelEntryProperty) modelEntryMeta._propertyByName.get(propertyName);
    // Unlike getColumnIdentifier, an unknown name throws NullPointerException from checkNotNull
    // instead of returning null.
    Preconditions.checkNotNull(property, "No such property '%s'.", propertyName);
    return property.getType();
  }

  /**
   * Reads only the first row of a result set, gives null when it is empty and ignores any further
   * rows.
   */
  public class DatabaseModelHandler implements ResultSetHandler<T> {
    @Override
    @Nullable
    public T handle(@NotNull ResultSet rs) throws SQLException {
      if (!rs.next()) {
        return null;
      }
      return createDatabaseModelEntry(rs);
    }
  }
  @NotNull
  public DatabaseModelHandler createDatabaseModelHandler() {
    return new DatabaseModelHandler();
  }

  /**
   * AbstractListHandler advances the result set itself and calls handleRow once per row, so each
   * row becomes one entry.
   */
  public class DatabaseModelListHandler extends AbstractListHandler<T> {
    @Override
    @NotNull
    protected T handleRow(@NotNull ResultSet rs) throws SQLException {
      return createDatabaseModelEntry(rs);
    }
  }

  @NotNull
  public DatabaseModelListHandler createDatabaseModelListHandler() {
    return new DatabaseModelListHandler();
  }

  public List<T> query(String where, Object ... params) throws SQLException {
    // The where clause is appended as given and params fill its placeholders; a new list handler
    // is created on each call.
    return Database.getQueryRunner().query("SELECT " + getSelectResultColumns() + " FROM `" + this.getTableName() + "`  " + "WHERE " + where,
                                         new DatabaseModelListHandler(),
                                         params);
  }

  //------------------------------------------------------------------------------------------------------------------
  // Match
  //------------------------------------------------------------------------------------------------------------------
  @NotNull
  public T match(@NotNull T candidate) throws SQLException {
    // Base behaviour for peers without a matching rule: every call throws.
    throw new UnsupportedOperationException("match is not implemented for " + getClass().getName());
  }
  //------------------------------------------------------------------------------------------------------------------
  // Reload
  //------------------------------------------------------------------------------------------------------------------
  @Nullable
  public T reload(@NotNull DatabaseModelEntry<T> entry) throws SQLException {
    // An entry without a set key has no row to reload, so null is returned; otherwise a fresh
    // entry is loaded on its own connection and the given entry is left untouched.
    if (!entry.getPk().isSet()) {
      return null;
    }
    return getEntryByPk(entry.getPk());
  }
}
