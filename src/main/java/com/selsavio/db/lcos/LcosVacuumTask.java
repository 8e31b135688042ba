/*
 * Runs as an LcosTask. call registers a shutdown observer, counts the fields to vacuum for both
 * custom field types, then walks each type in batches. Each link is vacuumed through
 * LargeCustomObjectStorage, and then the field's updated_at is written to DBConfig under
 * OCF_VACUUMED_TO or BCF_VACUUMED_TO, with its internalid kept in vacuumedToId. Cancellation is
 * checked between fields and between result rows. getWorkTask shows stopping, counting, or
 * processed out of total, and perFieldPause is slept after each vacuumed field.
 */
package com.selsavio.db.lcos;

import com.selsavio.base.Application;
import com.selsavio.cordage.lcos.LcosLinkDescriptor;
import com.selsavio.cordage.lcos.LcosProvider;
import com.selsavio.cordage.lcos.ObjectStorage;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.orders.OrderBoxCustomField;
import com.selsavio.cordage.orders.OrderCustomField;
import com.selsavio.cordage.util.CallbackTarget;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.db.DBConfig;
import com.selsavio.db.Database;
import com.selsavio.orders.SearchIterator;
import com.selsavio.orders.SearchSet;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;

/**
 * Vacuums LCOS links of order and order box custom fields older than 48 hours. Progress is kept
 * per field type in DB config as the last vacuumed updated_at, so the next run resumes from it.
 */
public class LcosVacuumTask extends LcosTask {
    private final static Logger log = Logger.getLogger(LcosVacuumTask.class);
    private final static Logger trace = Logger.getLogger("trace");

    /**
     * DBConfig keys for each table's checkpoint: order custom fields and box custom fields.
     */
    public final static String OCF_VACUUMED_TO = "ocfVacuumedTo";
    public final static String BCF_VACUUMED_TO = "bcfVacuumedTo";

    /**
     * One result row: the parsed link to vacuum, updated_at for the checkpoint, and internalid to
     * order fields that share an updated_at.
     */
    public static class LcosLinkAndUpdatedAt {
        public LcosLinkDescriptor lcosLink;
        public DBLong updatedAt;
        public long internalId;
    }

    /**
     * Serves as the query LIMIT and as the test for the last batch.
     */
    private static final int LINKS_PER_BATCH = 100;

    /**
     * processed counts across both field types, and totalFieldsToProcess is the sum of both
     * counts.
     */
    private int processed = 0;
    private long totalFieldsToProcess = 0;
    /**
     * Set only while the count queries run, so getWorkTask can show that phase.
     */
    private boolean calculating;
    /**
     * internalid of the last vacuumed field of this run; fields sharing its updated_at are taken
     * after it.
     */
    private long vacuumedToId;

    @NotNull
    public static SearchSet customFieldsSearchSet(@NotNull Class customFieldType, @NotNull DBLong vacuumedTo,
            long vacuumedToId, @NotNull DateTime timeNow) {
        String baseTable = null;
        // Only OrderCustomField and OrderBoxCustomField select a base table here.
        if (customFieldType.equals(OrderCustomField.class)) {
            baseTable = "custom_fields";
        } else if (customFieldType.equals(OrderBoxCustomField.class)) {
            baseTable = "box_custom_fields";
        }
        // Fields updated within 48 hours before timeNow are left alone by the "updated_at < ?"
        // bound.
        DateTime _48hoursAgo = timeNow.minusHours(48);
        SearchSet ss = new SearchSet(baseTable, "lcos_link is not null");
        // Fields follow the last vacuumed one in (updated_at, internalid) order, so fields sharing
        // an updated_at are not skipped at a batch boundary; an empty vacuumedTo reads as 0, so
        // the first run starts from the beginning.
        ss.addHorizontalAndSet("(updated_at > ? or (updated_at = ? and internalid > ?)) and updated_at < ?",
            Arrays.<Object>asList(vacuumedTo.longValue(0), vacuumedTo.longValue(0), vacuumedToId,
                DBLong.of(_48hoursAgo.toDate()).longValue(0)));
        // Ordering by updated_at and internalid lets each batch's last field become the new lower
        // bound.
        ss.addOrderBy("updated_at");
        ss.addOrderBy("internalid");
        // Caps each query at one batch.
        ss.setLimit(LINKS_PER_BATCH);
        return ss;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Constructor
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public LcosVacuumTask() {
        super("LCOS storage vacuum");
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Task methods
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    @NotNull
    public String getWorkTask() {
        // Checked first, so a task that is being cancelled shows "Stopping..." even while it is
        // counting.
        if (isCancelling()) {
            return "Stopping...";
        }

        if (calculating) {
            return "Calculating links to vacuum...";
        }

        return String.format("Vacuuming (%d of %d links processed)...", processed, totalFieldsToProcess);
    }

    @Override
    @Nullable
    public Object call() throws Exception {
        // The notification center calls handlePreShutdown by name when the program is about to
        // terminate; the observer is removed once the work is done.
        NotificationCenter.defaultCenter().addObserver(this, // target
            "handlePreShutdown", // selector
            "ProgramWillTerminateNotification", // name
            null); // object

        trace.info("LCOS vacuum task started.");

        // first search how many fields we process to have correct progress indicator
        findHowManyFieldsToVacuum();

        doVacuum();

        NotificationCenter.defaultCenter().removeObserver(this);
        trace.info("LCOS vacuum task finished.");
        return null;
    }

    private void findHowManyFieldsToVacuum() throws SQLException {
        calculating = true;
        long orderFieldsToVacuum = findHowManyFieldsToProcess(
            OCF_VACUUMED_TO,
            "order",
            OrderCustomField.class);
        long orderBoxFieldsToVacuum = findHowManyFieldsToProcess(
            BCF_VACUUMED_TO,
            "order box",
            OrderBoxCustomField.class);

        // Worked example: 250 order fields and 30 box fields give "(0 of 280 links processed)" at
        // the start.
        totalFieldsToProcess = orderFieldsToVacuum + orderBoxFieldsToVacuum;
        calculating = false;
    }

    private long findHowManyFieldsToProcess(String vacuumedToType, String groupName, @NotNull Class customFieldType)
            throws SQLException {
        // If cancellation was already asked for, it is acknowledged here and zero fields are
        // counted.
        if (isCancelling()) {
            acknowledgeCancel();
            return 0;
        }

        trace.info(String.format("Finding how many %s fields to vacuum", groupName));

        // vacuumedToId 0 counts every field from the stored updated_at on, the same set a new run
        // starts with.
        SearchSet ss = customFieldsSearchSet(customFieldType, getVacuumedTo(vacuumedToType), 0, new DateTime());

        long totalFields;
        Connection c = Database.getInstance().getConnection();

        SearchIterator si = null;
        ResultSet rs = null;
        try {
            // The select list is replaced by count(*), so the first row holds the total in column
            // 1.
            si = ss.executeQuery(c, "SELECT count(*)");
            rs = si.next();
            totalFields = rs.getLong(1);
            trace.info(String.format("Found %d %s fields to vacuum", totalFields, groupName));
            si.next();
        } finally {
            // Closes the result set, the iterator and the connection on both success and failure.
            Database.safeClose(rs, si, c);
        }
        return totalFields;
    }

    @CallbackTarget
    public void handlePreShutdown() {
        trace.info("Cancelling and waiting for task to finish due to shutdown...");
        cancel();
        // Adds this task to the list the application waits on while shutting down, so the
        // cancelled task can finish.
        Application.getWaitForShutdown().add(this);
    }

    public boolean isCancelAllowed() {
        return true;
    }

    private void sleep(long delay) {
        try {
            // An interrupt only ends the pause early and is logged; the loop goes on.
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            log.error(e, e);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Subclass methods
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private void doVacuum() throws SQLException {
        // Order fields are done before box fields, and each call checks for cancellation itself.
        findAndVacuumLcosLinks(OCF_VACUUMED_TO, "order", OrderCustomField.class);
        findAndVacuumLcosLinks(BCF_VACUUMED_TO, "order box", OrderBoxCustomField.class);
    }

    private void findAndVacuumLcosLinks(String vacuumedToType, String groupName, @NotNull Class customFieldType)
            throws SQLException {
        if (isCancelling()) {
            acknowledgeCancel();
            return;
        }

        // Each batch re-reads vacuumedTo, which vacuumFields has just advanced with vacuumedToId, so
        // the query moves forward without an offset. A batch smaller than LINKS_PER_BATCH means
        // nothing is left. A new run starts with all fields of the stored updated_at.
        vacuumedToId = 0;
        while (true) {
            ArrayList<LcosLinkAndUpdatedAt> lcosLinks;
            vacuumFields(
                vacuumedToType,
                lcosLinks = findNextLcosLinks(
                    groupName,
                    customFieldsSearchSet(customFieldType, getVacuumedTo(vacuumedToType), vacuumedToId, new DateTime()),
                    LINKS_PER_BATCH));

            // Worked example: 250 fields give batches of 100, 100 and 50, and the loop stops after
            // the third batch. With exactly 200 fields, a third batch of 0 ends the loop.
            if (isCancelling() || lcosLinks.size() < LINKS_PER_BATCH) {
                break;
            }
        }

        // Acknowledges a cancel that arrived during the last batch.
        if (isCancelling()) {
            acknowledgeCancel();
            return;
        }
    }

    @NotNull
    private ArrayList<LcosLinkAndUpdatedAt> findNextLcosLinks(String groupName, @NotNull SearchSet ss, int limit)
            throws SQLException {
        trace.info(String.format("Finding next %d %s LCOS links", limit, groupName));
        ArrayList<LcosLinkAndUpdatedAt> lcosLinks = new ArrayList<LcosLinkAndUpdatedAt>();

        Connection c = Database.getInstance().getConnection();

        SearchIterator i = null;
        ResultSet rs = null;
        try {
            // These columns are the ones read below.
            i = ss.executeQuery(c, "SELECT name, lcos_link, updated_at, internalid");
            rs = null;
            // Cancellation is checked before each row is read.
            while (!isCancelling() && (rs = i.next()) != null) {
                LcosLinkAndUpdatedAt lcosLink = new LcosLinkAndUpdatedAt();
                DBString fieldName = DBString.of(rs, "name");
                DBString lcosLinkSerialized = DBString.of(rs, "lcos_link");
                lcosLink.lcosLink = LcosLinkDescriptor.createFrom(fieldName.toString(""), lcosLinkSerialized);
                lcosLink.updatedAt = DBLong.of(rs, "updated_at");
                lcosLink.internalId = rs.getLong("internalid");
                lcosLinks.add(lcosLink);
            }

            if (isCancelling()) {
                acknowledgeCancel();
                // On cancel, the partial batch is dropped, so none of it is vacuumed and the size
                // of 0 ends the batch loop.
                lcosLinks = new ArrayList<LcosLinkAndUpdatedAt>();
                trace.info("Search was cancelled.");
            } else {
                trace.info(String.format("Found %d %s LCOS links", lcosLinks.size(), groupName));
            }
        } finally {
            Database.safeClose(rs, i, c);
        }

        return lcosLinks;
    }

    private void vacuumFields(String vacuumedToConfigKey, @NotNull Collection<LcosLinkAndUpdatedAt> links) {
        for (LcosLinkAndUpdatedAt lcosLink : links) {
            if (isCancelling()) {
                trace.info("Cancelling vacuum...");
                acknowledgeCancel();
                return;
            }

            // The storage is checked before each field; if it is missing, the rest of the batch is
            // not vacuumed or checkpointed.
            ObjectStorage storage = LcosProvider.getInstance().getObjectStorage();
            if (storage == null) {
                log.error("Large Custom Object Storage is not configured.");
                return;
            }

            LargeCustomObjectStorage.getInstance().vacuum(lcosLink.lcosLink);
            // Counts toward the progress shown by getWorkTask.
            processed++;

            // A cancel arriving after the vacuum skips this field's checkpoint, so that field is
            // processed again on the next run.
            if (isCancelling()) {
                trace.info("Cancelling vacuum...");
                acknowledgeCancel();
                return;
            }

            // The checkpoint is saved after every field, so a crash repeats at most the fields of
            // the last vacuumed updated_at.
            setVacuumedTo(vacuumedToConfigKey, lcosLink.updatedAt);
            vacuumedToId = lcosLink.internalId;

            // perFieldPause is read for each field, so a speed change takes effect from the next
            // field on: 1500 ms at normal speed, none at fast speed.
            sleep(perFieldPause);
        }
    }

    public void setVacuumedTo(String dbConfigKey, @NotNull DBLong vacuumedTo) {
        // Stored as a string in DBConfig.
        DBConfig.setConfig(dbConfigKey, DBString.of(vacuumedTo.toString(null)));
    }

    @NotNull
    public DBLong getVacuumedTo(String dbConfigKey) {
        // allowEmpty accepts an unset or empty config value for the key.
        return DBLong.of(DBConfig.getConfig(dbConfigKey).toString(null), true /* allowEmpty */);
    }

    @NotNull
    public DBLong getBoxCustomFieldsVacuumedTo() {
        return getVacuumedTo(BCF_VACUUMED_TO);
    }
}
