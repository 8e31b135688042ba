/*
 * Database access for StatisticsShipper rows through one shared peer built on
 * StatisticsShipper.META. Loads go through SearchSet conditions and return arrays. getOrCreateFor
 * looks up the row for a (statistics, ship via, ship type) triple and saves a new one when none
 * exists. getOrdersCountPerSessionDay joins to the statistics table and sums count over sessions
 * that fall inside one calendar day.
 */
package com.selsavio.model;

import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.db.Database;
import com.selsavio.orders.SearchSet;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;

/**
 * Peer object to handle most of raw sql and specific loading strategies.
 */
public class StatisticsShipperPeer extends DatabaseModelEntryPeer<StatisticsShipper> {
    private static Logger log = Logger.getLogger(StatisticsShipperPeer.class);

    @Nullable
    private static StatisticsShipperPeer instance = null;

    private StatisticsShipperPeer(){
	super(StatisticsShipper.META);
    }

    @NotNull
    public static StatisticsShipperPeer getInstance(){
	// Reads the field once into a local, and only when it is null takes the class lock and checks
	// again, so concurrent first callers end up with the same instance.
	StatisticsShipperPeer r = instance;
	if(r == null){
	    synchronized(StatisticsShipperPeer.class){
		if(instance == null) {
		    instance = new StatisticsShipperPeer();
		}
		r = instance;
	    }
	}
	return r;
    }

    @NotNull
    public StatisticsShipper[] loadAllStatisticsShipper(){
	try {
	    // The condition "1" matches every row; any failure is rethrown as an AssertionError with
	    // the original as its cause.
	    return loadStatisticsShipper(new SearchSet(getTableName(), "1"));
	} catch (Exception e) {
            final AssertionError ae = new AssertionError("Could not connect to database.");
            ae.initCause(e);
            throw ae;
	}
    }

    @NotNull
    public StatisticsShipper[] loadStatisticsShipper(@NotNull SearchSet ss) throws SQLException{
	List<StatisticsShipper> o = loadEntries(ss);
	return o.toArray(new StatisticsShipper[0]);
    }

    @Override
    @NotNull
    public StatisticsShipper create() {
        return new StatisticsShipper();
    }

    @Nullable
    public synchronized StatisticsShipper getOrCreateFor(@NotNull Statistics stats,
							 String shipVia,
							 String shipType) throws SQLException{
	// The statistics id is concatenated as a number, while ship via and ship type are bound as
	// parameters.
	SearchSet ss = new SearchSet(getTableName(), "statistics_id="+stats.getPk().longValue(0));
	ss.addHorizontalAndSet("ship_via=? AND ship_type=?", new String[]{shipVia, shipType});
	StatisticsShipper[] shippers = loadStatisticsShipper(ss);
	StatisticsShipper statShipper = null;
	if(shippers.length == 0){
	    statShipper = new StatisticsShipper(stats, shipVia, shipType);
	    save(statShipper);
	}else{
	    statShipper = shippers[0];
	}
	return statShipper;
    }

    @NotNull
    public StatisticsShipper[] loadAllStatisticsShipperFor(@NotNull Statistics stat) throws SQLException{
	SearchSet ss = new SearchSet(getTableName(), "statistics_id="+stat.getPk().longValue(0));
	return loadStatisticsShipper(ss);
    }


    // Sums the counts for the given ship via and ship types over sessions of the given day.
    @NotNull
    public Long getOrdersCountPerSessionDay(@NotNull DateTime sessionDay,
                                            @NotNull String shipVia,
                                            @NotNull String... shipTypes) throws SQLException {
        final Date sessionStartOfDay = sessionDay.withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).toDate();
        final Date sessionEndOfDay = sessionDay.withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59).toDate();
        // Parameter order follows the placeholders: ship via, one value per ship type, then the
        // day bounds twice. For shipTypes {"A","B"} the array holds 7 entries, [shipVia, "A", "B",
        // start, end, start, end], and the IN list is "?,?".
        final Object[] params = new Object[5 + shipTypes.length];
        params[0] = shipVia;
        final List<String> shipTypesVals = new ArrayList<String>();
        for (int i = 0; i < shipTypes.length; i++) {
            shipTypesVals.add("?");
            params[i + 1] = shipTypes[i];
        }
        params[shipTypes.length + 1] = sessionStartOfDay;
        params[shipTypes.length + 2] = sessionEndOfDay;
        params[shipTypes.length + 3] = sessionStartOfDay;
        params[shipTypes.length + 4] = sessionEndOfDay;

        // A session counts if it started within the day and either ended within the day or has no
        // end yet.
        final Object result = Database.getQueryRunner().query("SELECT sum(count) FROM `" + getTableName() +
                "` join statistics on statistics.id = statistics_id where ship_via=? and ship_type in (" + CoreUtil.join(shipTypesVals, ",") +
                ") and (statistics.session_start BETWEEN ? AND ?) and " +
                "( (statistics.session_end BETWEEN ? AND ?) or (statistics.session_end is NULL) )",
                params, new ScalarHandler());

        // sum() comes back as Integer, Long or BigDecimal depending on the driver and column type;
        // each is turned into a Long.
        if(result != null && result instanceof Integer) {
            return ((Integer) result).longValue();
        }
        if(result != null && result instanceof Long) {
            return (Long) result;
        }
        if(result != null && result instanceof BigDecimal) {
            return ((BigDecimal) result).longValue();
        }
        // A null result, as when no rows match, yields 0.
        return new Long(0);
    }
}
