/*
 * Database peer for PartNumberData rows. It is a lazily built singleton that creates entries,
 * looks them up by normalized part number and saves them. Lookup and replacement both compare
 * UPPER(code) with ItemDataList.getNormalizedPartNumber. Only after a committed save is the
 * ItemDataList cache updated and notified.
 */
package com.selsavio.data;

import com.selsavio.cordage.data.PartNumberData;
import com.selsavio.cordage.model.DatabaseModelEntry;
import com.selsavio.db.Database;
import com.selsavio.model.DatabaseModelEntryPeer;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PartNumberDataPeer extends DatabaseModelEntryPeer<PartNumberData> {
    private static Logger log = Logger.getLogger(PartNumberDataPeer.class);

    @Nullable
    private static PartNumberDataPeer instance = null;

    private PartNumberDataPeer() {
        super(PartNumberData.META);
    }

    private void dispose() {
    }

    @NotNull
    public static synchronized PartNumberDataPeer getInstance() {
        // Lazy creation is guarded by the synchronized method, so concurrent first calls share one
        // peer.
        if (instance == null) instance = new PartNumberDataPeer();
        return instance;
    }

    /**
     * Clears the singleton, so the next getInstance builds a fresh peer.
     */
    public void destroy() {
        if (instance != null) instance.dispose();
        instance = null;
    }

    @Override
    @NotNull
    public PartNumberData create() {
        return new PartNumberData();
    }

    /**
     * Case-insensitive match on the code column; LIMIT 1 keeps only the first row when several
     * codes normalize alike.
     */
    public PartNumberData getPartNumberDataByPartNumber(String partNumber) throws SQLException {
        return Database.getQueryRunner().query(
                "SELECT " + this.getSelectResultColumns() + " FROM `" + this.getTableName() + "` " +
                        " WHERE UPPER(code) = ? LIMIT 1",
                new DatabaseModelHandler(),
                new Object[]{ItemDataList.getNormalizedPartNumber(partNumber)});
    }

    @Override
    public void save(@NotNull PartNumberData entry) throws SQLException {
        // Unchanged entries skip both the database and the cache notification.
        if (!entry.isDirty()) return;
        // Read before saving, since it drives both the delete and the later cache call.
        boolean wasNew = entry.isNew();
        Connection c = null;
        try {
            c = Database.getInstance().getConnection();
            if (wasNew) {
                // Replace any existing row with the same normalized part number.
                QueryRunner run = new QueryRunner();
                run.update(c, "DELETE FROM " + this.getTableName() + " WHERE UPPER(code)=?",
                        ItemDataList.getNormalizedPartNumber(entry.getPartNumber()));
            }
            // Delete and save run on the same connection and are made durable together by the
            // commit below.
            super.save(c, entry);
            c.commit();
        } finally {
            // The connection is closed even on failure; an exception then skips the cache update,
            // so the cache never reflects an uncommitted save.
            Database.safeClose(c);
        }
        ItemDataList.getInstance().cacheAndNotify(wasNew, entry);
    }
}
