/*
 * Persistent row of the statistics_shipper table that tallies, for one Statistics record, a
 * shipping method (ship via plus ship type) with an order count, an accumulated ship cost and the
 * number of costs added. META pairs each column name with the property name at the same index, and
 * "-Pk" for the id column. Setters pass those property names to the base class's setIfNeeded, so
 * the strings there must match META's second array.
 */
package com.selsavio.model;

import com.selsavio.cordage.model.DatabaseModelEntry;
import com.selsavio.cordage.model.DatabaseModelEntryMeta;
import com.selsavio.cordage.util.dbtypes.DBInt;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.dbtypes.DBString;

import org.jetbrains.annotations.NotNull;

public class StatisticsShipper extends DatabaseModelEntry<StatisticsShipper> {
    private static final long serialVersionUID = 1L;

    public static final DatabaseModelEntryMeta<StatisticsShipper> META = new DatabaseModelEntryMeta<StatisticsShipper>(
    	"statistics_shipper", 
    	new String[]{"id", "statistics_id", "ship_via", "ship_type", "count", "ship_cost", "ship_cost_count"}, 
    	new String[]{"-Pk", "statisticsId", "shipVia", "shipType", "count", "shipCost", "shipCostCount"}, 
    	StatisticsShipper.class);

    /**
     * Holds the parent Statistics primary key; the three-argument constructor copies it from the
     * Statistics object.
     */
    private DBLong statisticsId = DBLong.of();
    @NotNull
    private DBString shipVia = DBString.of();
    @NotNull
    private DBString shipType = DBString.of();
    /**
     * Counters start at zero so a new row can be added to without a null check.
     */
    private final DBInt count = DBInt.of(0);
    /**
     * The cost accumulator starts at 0 in USD.
     */
    private final DBMoney shipCost = DBMoney.of(0d, "USD");
    private final DBInt shipCostCount = DBInt.of(0);

    public StatisticsShipper(){ super(); }
    public StatisticsShipper(@NotNull Statistics stats, String shipVia, String shipType){
	super();
	// A Statistics without a set primary key would leave statisticsId unset and the row unlinked,
	// so construction fails fast instead.
	if(!stats.getPk().isSet()){
	    throw new IllegalArgumentException("No Pk for the Statistics object.");
	}
	this.statisticsId = stats.getPk();
	this.shipVia = DBString.of(shipVia);
	this.shipType = DBString.of(shipType);
    }

    // getters & setters
    public DBLong getStatisticsId() {
        return statisticsId;
    }

    public void setStatisticsId(DBLong statisticsId) {
        super.setIfNeeded("statisticsId", statisticsId);
    }

    @NotNull
    public DBString getShipVia() {
        return shipVia;}

    public void setShipVia(DBString shipVia) {
	super.setIfNeeded("shipVia", shipVia);
    }

    @NotNull
    public DBString getShipType() { return shipType; }

    public void setShipType(DBString shipType) { super.setIfNeeded("shipType", shipType); }

    @NotNull
    public DBInt getCount() {
        return count;
    }
    public void setCount(DBInt count) { super.setIfNeeded("count", count); }

    @NotNull
    public DBMoney getShipCost() { return shipCost; }

    public void setShipCost(DBMoney shipCost) { super.setIfNeeded("shipCost", shipCost); }

    @NotNull
    public DBInt getShipCostCount() { return shipCostCount; }

    public void setShipCostCount(DBInt shipCostCount) { super.setIfNeeded("shipCostCount", shipCostCount); }

    @Override
    @NotNull
    public DatabaseModelEntryMeta<StatisticsShipper> getMeta() { return META; }

    // custom methods

    @Override
    public String toString(){
	// Uses 0L as the argument to longValue for the id of this row, not the parent statistics id.
	return String.format("Statistics %d for %s %s", getPk().longValue(0L), getShipVia(), getShipType());
    }

}
