/*
 * Describes a row of the orders_rev table as a model entry. Its META pairs the columns trueid,
 * revision and sync with the property names "-Pk", "version" and "sync", and the entry exposes its
 * primary key as the true id. Each setter returns early when the new value equals the current one
 * and otherwise reports the change through willSet before storing it.
 */
package com.selsavio.model;

import com.selsavio.cordage.model.DatabaseModelEntry;
import com.selsavio.cordage.model.DatabaseModelEntryMeta;
import com.selsavio.cordage.util.dbtypes.DBLong;

import org.jetbrains.annotations.NotNull;

public class OrderRevision extends DatabaseModelEntry<OrderRevision> {
  public static final DatabaseModelEntryMeta<OrderRevision> META = new DatabaseModelEntryMeta<OrderRevision>("orders_rev", new String[] { "trueid", "revision", "sync" }, new String[] {"-Pk", "version", "sync" }, OrderRevision.class);
  //------------------------------------------------------------------------------------------------------------------
  // Fields
  //------------------------------------------------------------------------------------------------------------------
  private DBLong revision = DBLong.of();
  /**
   * Starts as an unset DBLong, as revision does.
   */
  private DBLong sync = DBLong.of();

  //------------------------------------------------------------------------------------------------------------------
  // Getters and setters
  //------------------------------------------------------------------------------------------------------------------
  public DBLong getTrueId() {
    // The true id is the primary key itself, read through getPk.
    return getPk();
  }

  public DBLong getVersion() {
    return revision;
  }

  public void setVersion(DBLong revision) {
    // An equal value is ignored, so setting the same version does not call willSet.
    if (this.revision.equals(revision)) {
      return;
    }
    // willSet gets the property name "version", not the field name, and is called before the field
    // changes, so it sees both the old and the new value.
    willSet("version", this.revision, revision);
    this.revision = revision;
  }

  public DBLong getSync() {
    return sync;
  }

  public void setSync(DBLong sync) {
    if (this.sync.equals(sync)) {
      return;
    }
    // Reported under "sync" with the old and new values before the field is replaced.
    willSet("sync", this.sync, sync);
    this.sync = sync;
  }


  //------------------------------------------------------------------------------------------------------------------
  // Properties
  //------------------------------------------------------------------------------------------------------------------
  @NotNull
  @Override
  public DatabaseModelEntryMeta<OrderRevision> getMeta() {
    // Returns the single static META, so every instance shares one description.
    return META;
  }
}
