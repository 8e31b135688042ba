package com.selsavio.model;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.selsavio.base.Application;
import com.selsavio.cordage.model.StatisticsPeerInterface;
import com.selsavio.cordage.registration.KeyInfoSet;
import com.selsavio.cordage.util.dbtypes.DBDate;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.db.Database;
import com.selsavio.orders.SearchSet;
import com.selsavio.registration.KeyHandler;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Period;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A peer class for the {@link Statistics} objects.
 *
 */
public class StatisticsPeer extends DatabaseModelEntryPeer<Statistics> implements StatisticsPeerInterface {
    private static Logger log = Logger.getLogger(StatisticsPeer.class);
    private static Logger trace = Logger.getLogger("trace");

    /**
     * Primary key of the session cached for this process. It is unset when no session is known,
     * and cleared by closeSession.
     */
    private DBLong currentSessionForCurrentNodeId = DBLong.of();

    @Nullable
    private static StatisticsPeer instance = null;

    private StatisticsPeer() {
        super(Statistics.META);
    }

    private void dispose() {
    }

    /**
     * <p>
     * getInstance.
     * </p>
     * 
     * @return a {@link com.selsavio.model.StatisticsPeer} object.
     */
    @NotNull
    public static synchronized StatisticsPeer getInstance() {
        // Unlike destroy, getInstance is synchronized, so creation and teardown do not interleave.
        if (instance == null) {
            instance = new StatisticsPeer();
        }
        return instance;
    }

    /**
     * <p>
     * destroy.
     * </p>
     */
    public static synchronized void destroy() {
        if (instance != null) {
            instance.dispose();
            instance = null;
        }
    }

    /**
     * <p>
     * loadAllStatistics.
     * </p>
     * 
     * @return a {@link com.selsavio.model.Statistics} object.
     */
    @NotNull
    public Statistics[] loadAllStatistics() {
        try {
            return loadStatistics(new SearchSet("statistics", "1"));
        } catch (Exception e) {
            AssertionError ae = new AssertionError("Could not connect to database.");
            ae.initCause(e);
            throw ae;
        }
    }

    /**
     * <p>
     * loadCollectableStatistics.
     * </p>
     * 
     * @param nodeId
     *            a {@link java.lang.String} object.
     * @return a {@link java.util.List} object.
     * @throws java.sql.SQLException
     *             if any.
     */
    public List<Statistics> loadCollectableStatistics(String nodeId) throws SQLException {
        // Only closed sessions not yet submitted are collectable, so the open current session is
        // never sent.
        return query("node_id = ? AND collected = 0 AND session_end IS NOT NULL", Preconditions.checkNotNull(nodeId));
    }

    /**
     * <p>
     * loadStatistics.
     * </p>
     * 
     * @param ss
     *            a {@link com.selsavio.orders.SearchSet} object.
     * @return a {@link com.selsavio.model.Statistics} object.
     * @throws java.sql.SQLException
     *             if any.
     */
    @NotNull
    public Statistics[] loadStatistics(@NotNull SearchSet ss) throws SQLException {
        List<Statistics> entries = loadEntries(ss);
        return entries.toArray(new Statistics[entries.size()]);
    }

    /** {@inheritDoc} */
    @Override
    @NotNull
    public Statistics create() {
        return new Statistics();
    }

    /**
     * Closes the session if it did not start today.
     * 
     * @param r
     *            a {@link com.selsavio.model.Statistics} object.
     * @return true if this session was closed.
     * @throws java.sql.SQLException
     *             if any.
     */
    public boolean maybeCloseSessionByMidnight(@NotNull Statistics r) throws SQLException {
        DateMidnight today = new DateMidnight();

        DateTime sessionStart = r.getSessionStart().asDateTimeForce();

        // Only the day of year is compared, so a session started exactly one year earlier on the
        // same date counts as today and stays open.
        if (sessionStart.getDayOfYear() == today.getDayOfYear()) {
            // nothing to do, if we're on the same day.
            return false;
        }

        // if we're not on the same day, find the next session, if any has been
        // set (usually
        // the new session...), and close this one not at the end of the day, but
        // BEFORE the
        // other one... that creates the least problems.
        Statistics nextSession = getSessionFollowing(r);

        // the end of the session is at midnight, i.e. the end of the day
        DateTime endOfSessionStart = getEndOfDay(sessionStart);

        // Closing at the next session's start keeps the two sessions from overlapping. For
        // example, a next start of 08:00:00 gives an end of 07:59:59.999.
        if ((nextSession != null)
        // if we have another session following the current one...
                && (nextSession.getSessionStart().asDateTimeForce().isBefore(endOfSessionStart))) {
            // ...latch directly on that session, and end in the last
            // millisecond of the second before its start.
            endOfSessionStart = nextSession.getSessionStart().asDateTimeForce().minus(Period.seconds(1))
                    .withMillisOfSecond(999); // guarantee quantization as 3
                                              // digits, no more, no less.
        }

        // close the current session (that is in the past).
        r.setSessionEnd(DBDate.of(endOfSessionStart));
        // The session is saved whenever the day differs, even if it was already closed.
        save(r);

        return true;
    }

    /**
     * Returns the session following a specified session, by start date.
     * 
     * @param session
     *            a {@link com.selsavio.model.Statistics} object.
     * @return a {@link com.selsavio.model.Statistics} object.
     * @throws java.sql.SQLException
     *             if any.
     */
    @Nullable
    public Statistics getSessionFollowing(@NotNull Statistics session) throws SQLException {
        // The >= start check, combined with excluding its own id, also finds sessions that start
        // at the same instant. This query does not filter on node.
        return Iterables.getFirst(query("session_start >= ? AND id <> ? ORDER BY session_start LIMIT 1",
                session.getSessionStart().asDateTimeForce().toDate(), session.getPk().longValue(-1L)), null);
    }

    /**
     * <p>
     * loadCurrentSession.
     * </p>
     * 
     * @param nodeId
     *            a {@link java.lang.String} object.
     * @return a {@link com.selsavio.model.Statistics} object.
     * @throws java.sql.SQLException
     *             if any.
     */
    @Nullable
    public Statistics loadCurrentSession(String nodeId) throws SQLException {
        return Iterables.getFirst(
                query("node_id = ? AND session_end IS NULL ORDER BY session_start DESC LIMIT 1", nodeId), null);
    }

    /**
     * <p>
     * getOrCreateCurrent.
     * </p>
     * 
     * @param nodeId
     *            a {@link java.lang.String} object.
     * @return a {@link com.selsavio.model.Statistics} object.
     * @throws java.sql.SQLException
     *             if any.
     */
    @Nullable
    public synchronized Statistics getOrCreateCurrent(String nodeId) throws SQLException {
        if (Application.inShutDownState()
                || !com.selsavio.db.Database.isRunning()) {
            // not if we're already shutting down.
            return null;
        }

        Statistics r = null;

        if (currentSessionForCurrentNodeId.isSet()) {
            r = getEntryByPk(currentSessionForCurrentNodeId);
        }

        // If the cached session belongs to another node, that node's open session is closed and a
        // new lookup starts for the requested node.
        if ((r != null) && !r.getNodeId().equals(nodeId)) {
            // this might happen in the case that... well, you changed your
            // node Id.
            closeSession(r.getNodeId());
            r = null; // find a new session...
        }

        if (r == null) {
            r = loadCurrentSession(nodeId);
        }

        // A session crossing midnight is closed, and the new one starts at today's midnight, so no
        // time between is left uncounted.
        if (r == null) {
            r = create();
            r.setNodeId(nodeId);
            r.setSessionStart(DBDate.of(new DateTime()));
            save(r);
            currentSessionForCurrentNodeId = r.getPk();
            trace.info("Created new session: " + r);
        } else if (maybeCloseSessionByMidnight(r)) {
            trace.info("Closed session due to crossing midnight: " + r);
            r = create();
            r.setNodeId(nodeId);
            r.setSessionStart(DBDate.of(new DateMidnight()));
            save(r);
            currentSessionForCurrentNodeId = r.getPk();
            trace.info("Created new session: " + r);
        }

        return r;
    }

    /**
     * Returns the last millisecond of the day of the given date.
     * 
     * @param aDate
     *            a {@link org.joda.time.DateTime} object.
     * @return a {@link org.joda.time.DateTime} object.
     */
    public static DateTime getEndOfDay(@NotNull DateTime aDate) {
        DateTime midnight = aDate.toDateMidnight().toDateTime();
        // Midnight plus one day minus one second plus 999 ms; for example, a date of 3 March gives
        // 23:59:59.999 on 3 March.
        DateTime res = midnight.plus(Period.days(1)).minus(Duration.standardSeconds(1))
                .plus(Period.millis(999));
        return res;
    }

    /**
     * <p>
     * closeSession.
     * </p>
     * 
     * @param nodeId
     *            a {@link java.lang.String} object.
     * @throws java.sql.SQLException
     *             if any.
     */
    public synchronized void closeSession(String nodeId) throws SQLException {
        Statistics r = loadCurrentSession(nodeId);
        if (r == null) {
            log.error("No current session to close!", new Exception());
            return;
        }

        r.setSessionEnd(DBDate.of(new DateTime()));
        save(r);
        trace.info("Closed session: " + r);

        // Clearing the cached key makes the next getOrCreateCurrent look the session up again.
        currentSessionForCurrentNodeId = DBLong.of();
    }

    /**
     * Adds a created label to the shipper statistics of the current session.
     * Errors are logged, not thrown.
     * 
     * @param nodeId
     *            a {@link java.lang.String} object.
     * @param shipVia
     *            a {@link java.lang.String} object.
     * @param shipType
     *            a {@link java.lang.String} object.
     * @param shipCost
     *            a {@link com.selsavio.cordage.util.dbtypes.DBMoney} object.
     */
    public static synchronized void logLabelCreation(String nodeId, String shipVia, String shipType,
            @NotNull DBMoney shipCost) {
        try {
            // here we have either a current session in memory, or it's created
            // now.
            Statistics stats = getInstance().getOrCreateCurrent(nodeId);

            // add something to shipper statistics.
            StatisticsShipper statShipper = StatisticsShipperPeer.getInstance().getOrCreateFor(stats, shipVia,
                    shipType);
            statShipper.setCount(statShipper.getCount().add(1));

            if (shipCost.isSet()) {
                // Costs are summed in USD, and shipCostCount counts only labels with a cost, so an
                // average is shipCost divided by shipCostCount.
                statShipper.setShipCost(statShipper.getShipCost().add(shipCost.convertedTo("USD")));
                statShipper.setShipCostCount(statShipper.getShipCostCount().add(1));
            }

            StatisticsShipperPeer.getInstance().save(statShipper);
        } catch (Exception e) {
            log.error("Unable to accumulate statistics", e);
        }
    }

    /**
     * <p>
     * serializeSessions.
     * </p>
     * 
     * @param stats
     *            a {@link java.lang.Iterable} object.
     * @return a {@link org.json.JSONObject} object.
     * @throws java.sql.SQLException
     *             if any.
     * @throws org.json.JSONException
     *             if any.
     */
    @NotNull
    protected synchronized JSONObject serializeSessions(@NotNull Iterable<Statistics> stats)
            throws SQLException, JSONException {
        JSONArray json = new JSONArray();

        for (Statistics stat : stats) {
            JSONObject s = new JSONObject();
            s.put("session_id", stat.getPk().longValue(-1L));
            s.put("session_start", stat.getSessionStart().asDateTimeForce().toString());
            // asDateTimeForce is used on sessionEnd, which collectable sessions are guaranteed to
            // have set.
            s.put("session_end", stat.getSessionEnd().asDateTimeForce().toString());
            s.put("os", stat.getOs().toString(""));
            s.put("program_version", stat.getProgramVersion().toString(""));
            JSONArray shipperStatsOut = new JSONArray();

            StatisticsShipper[] shipperStats = StatisticsShipperPeer.getInstance()
                    .loadAllStatisticsShipperFor(stat);

            for (StatisticsShipper shipperStat : shipperStats) {
                JSONObject t = new JSONObject();
                t.put("ship_via", shipperStat.getShipVia().toString());
                t.put("ship_type", shipperStat.getShipType().toString());
                t.put("count", shipperStat.getCount().intValue());
                t.put("ship_cost", shipperStat.getShipCost().toStringWithDecimals(2));
                t.put("ship_cost_count", shipperStat.getShipCostCount().intValue());
                shipperStatsOut.put(t);
            }
            s.put("shipper_stats", shipperStatsOut);

            json.put(s);
        }

        JSONObject r = new JSONObject();
        r.put("sessions", json);

        return r;
    }

    private void markAsDone(@NotNull Iterable<Statistics> stats) {
        Connection c = null;
        try {
            c = com.selsavio.db.Database.getInstance().getConnection();
            // Each row is committed on its own, so one failing id does not undo the others.
            PreparedStatement ps = c.prepareStatement("UPDATE " + getTableName() + " SET collected=TRUE WHERE id=?");

            for (Statistics stat : stats) {
                if (!stat.getPk().isSet()) {
                    continue;
                }

                try {
                    ps.setLong(1, stat.getPk().longValue(0L));
                    ps.executeUpdate();
                    c.commit();
                } catch (SQLException e) {
                    log.error(e, e);
                }
            }
            ps.close();
        } catch (SQLException e1) {
            log.error(e1, e1);
        }

        com.selsavio.db.Database.safeClose(c);
    }

    /**
     * <p>
     * closeStaleSessions.
     * </p>
     * 
     * @param nodeId
     *            a {@link java.lang.String} object.
     * @throws java.sql.SQLException
     *             if any.
     */
    public void closeStaleSessions(String nodeId) throws SQLException {
        for (Statistics stat : getStaleSessions(nodeId)) {
            if (maybeCloseSessionByMidnight(stat)) {
                trace.info("Closed stale session: " + stat);
            }
        }
    }

    /**
     * <p>
     * getStaleSessions.
     * </p>
     * 
     * @param nodeId
     *            a {@link java.lang.String} object.
     * @return a {@link java.util.List} object.
     * @throws java.sql.SQLException
     *             if any.
     */
    public List<Statistics> getStaleSessions(String nodeId) throws SQLException {
        // Sessions started more than 24 hours ago that are still open, excluding the cached
        // current one; -1 is passed when no current session is cached.
        DateTime cutoff = new DateTime().minus(Period.days(1));

        return query("node_id = ? AND session_end IS NULL AND session_start < ? AND id <> ?", nodeId,
                cutoff.toDate(), currentSessionForCurrentNodeId.longValue(-1L));
    }

    /**
     * Submits statistics to TrueKey.
     * 
     * @param nodeId
     *            a {@link java.lang.String} object.
     * @throws java.io.IOException
     *             On any load, serialization or network error.
     */
    public static void submitToTrueKey(String nodeId) throws IOException {
        try {
            getInstance().closeStaleSessions(nodeId);
        } catch (SQLException e) {
            throw new RuntimeException("Statistics cleanup error.", e);
        }

        List<Statistics> stats;

        try {
            stats = getInstance().loadCollectableStatistics(nodeId);
        } catch (SQLException e1) {
            IOException ie = new IOException("Statistics load error.");
            ie.initCause(e1);
            throw ie;
        }

        JSONObject output;

        try {
            // instance is set by the getInstance calls above, unless destroy runs at the same
            // time.
            output = instance.serializeSessions(stats);
        } catch (SQLException e2) {
            // On serialization failure the sessions are still marked as collected, so they will
            // not be retried.
            instance.markAsDone(stats);
            IOException ie = new IOException("Communication error.");
            ie.initCause(e2);
            throw ie;
        } catch (JSONException e2) {
            instance.markAsDone(stats);
            IOException ie = new IOException("JSON generation error.");
            ie.initCause(e2);
            throw ie;
        }

        KeyInfoSet resp = KeyHandler.sendKeyInfoSet("statistics", output);

        // Any server code other than "0" leaves the sessions uncollected, so they are sent again
        // on the next submission.
        if (!"0".equals(resp.get("code"))) {
            throw new IOException("Code: " + resp.get("code") + " Message: " + resp.get("message"));
        }

        // if all good, mark as done
        instance.markAsDone(stats);
    }

    /**
     * <p>
     * doLogLabelCreation.
     * </p>
     * 
     * @param nodeId
     *            a {@link java.lang.String} object.
     * @param shipVia
     *            a {@link java.lang.String} object.
     * @param shipType
     *            a {@link java.lang.String} object.
     * @param shipCost
     *            a {@link com.selsavio.cordage.util.dbtypes.DBMoney} object.
     */
    public void doLogLabelCreation(String nodeId, String shipVia, String shipType, DBMoney shipCost) {
        logLabelCreation(nodeId, shipVia, shipType, shipCost);
    }
}
