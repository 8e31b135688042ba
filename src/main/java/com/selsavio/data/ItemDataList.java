package com.selsavio.data;

import au.com.bytecode.opencsv.CSVWriter;

import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.selsavio.base.Rs;
import com.selsavio.cordage.base.Task;
import com.selsavio.cordage.data.CoreItemDataList;
import com.selsavio.cordage.data.PartNumberData;
import com.selsavio.cordage.notificationcenter.Notification;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.util.CallbackTarget;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.db.Database;
import com.selsavio.util.gui.SStandardDialog;
import com.selsavio.util.gui.task.TaskProgressDialog;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.dbutils.handlers.ColumnListHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;

/**
 * Singleton
 *
 * Loads in part numbers from prodid_data database table.
 * Only queries database when key is not cached (see {@link #cachedItemDatas})
 *
 * Always use {@link ItemDataList#getInstance()} to access instance of this class.
 */
public class ItemDataList extends CoreItemDataList
{
	private static final Logger log = Logger.getLogger(ItemDataList.class);
    private static final int BATCH_DELETE_SIZE = 1000;

	// holds a reference to the single, global instance associated with this data access object
    @Nullable
    private static ItemDataList instance = null;
    /** Counts the notifications this thread is currently posting, so that {@link #itemPartDataDidCreate(Notification)},
     *  {@link #itemPartDataDidChange(Notification)} and {@link #itemPartDataDidDelete(Notification)}
     *  ignore the notifications posted by this class itself. */
	private static final ThreadLocal<Integer> inFlightNotifications =
            new ThreadLocal<Integer>() {
                @NotNull
                @Override
                protected Integer initialValue() {
                    return 0;
                }
            };

	/** A cache that is populated from the database when needed. */
	@NotNull
    private final LoadingCache<String, Optional<PartNumberData>> cachedItemDatas;

    /**
     * Make constructor private since this class is a singleton
     */
	private ItemDataList()
	{
        // Each instance registers for the part number create, change and delete notifications so
        // that its cache can drop stale entries. dispose() removes these registrations again.
        NotificationCenter.defaultCenter().addPriorityObserver(this, "itemPartDataDidCreate", "PartNumberDataDidCreateNotification", null);
        NotificationCenter.defaultCenter().addPriorityObserver(this, "itemPartDataDidChange", "PartNumberDataDidChangeNotification", null);
        NotificationCenter.defaultCenter().addPriorityObserver(this, "itemPartDataDidDelete", "PartNumberDataDidDeleteNotification", null);

        // keeps at most 1000 entries in memory and expires them 10 mins after they were written
        this.cachedItemDatas = CacheBuilder
                .newBuilder()
                .maximumSize(1000)
                .expireAfterWrite(10, TimeUnit.MINUTES)
                .build(new CacheLoader<String, Optional<PartNumberData>>() {
                    public Optional<PartNumberData> load(String key) throws SQLException {
                        // A missing part number is cached as Optional.absent() rather than null,
                        // because a LoadingCache cannot hold null values. Repeated lookups of an
                        // unknown code therefore also skip the database until the entry expires or
                        // is invalidated.
                        return Optional.fromNullable(PartNumberDataPeer.getInstance().getPartNumberDataByPartNumber(key));
                    }
                });
	}

    private void dispose() {
        NotificationCenter.defaultCenter().removeObserver(this);
        this.cachedItemDatas.invalidateAll();
    }

    /**
     * @return The single, global instance associated with all part number related interactions
     */
    @NotNull
	public static ItemDataList getInstance()
	{
		// This is double-checked lazy creation. The unsynchronized read is the fast path once the
		// instance exists, and the second check inside the lock stops two threads from both
		// constructing an instance.
		ItemDataList r = instance;

		if (r == null)
			synchronized (ItemDataList.class)
			{
				if (instance == null)
					instance = new ItemDataList();

				r = instance;
			}

		return r;
	}

    /**
     * Replacing the instance disposes the old one first. Its notification observers are removed
     * and its cache is emptied, so a replaced instance no longer reacts to notifications.
     */
    public static synchronized void setInstance(@Nullable ItemDataList newInstance) {
        if (instance != null)
            instance.dispose();
        instance = newInstance;
    }

    public static void destroy() {
        setInstance(null);
    }

    @CallbackTarget
	public void itemPartDataDidCreate(@NotNull Notification aNotification)
	{
		// This is a notification that this thread is posting itself through postNotification. Its
		// cache entry has already been updated, so nothing is invalidated.
		if (inFlightNotifications.get() > 0)
			return;

        // Keys are normalized the same way getData normalizes them, so the invalidation hits the
        // same cache entry however the sender cased or padded the part number.
        cachedItemDatas.invalidate(getNormalizedPartNumber((String) aNotification.getObject()));
	}

    @CallbackTarget
	public void itemPartDataDidChange(@NotNull Notification aNotification)
	{
		if (inFlightNotifications.get() > 0)
			return;

        cachedItemDatas.invalidate(getNormalizedPartNumber((String) aNotification.getObject()));
	}

    @CallbackTarget
	public void itemPartDataDidDelete(@NotNull Notification aNotification)
	{
		if (inFlightNotifications.get() > 0)
			return;

        if (aNotification.getObject() instanceof String)
        {
            this.cachedItemDatas.invalidate(getNormalizedPartNumber((String) aNotification.getObject()));
            return;
        }

        //noinspection unchecked
        List<String> keys = (List<String>) aNotification.getObject();
        assert keys != null;
        for (String key : keys)
		    this.cachedItemDatas.invalidate(getNormalizedPartNumber(key));
	}

    /**
     * @return All known part number codes, normalized.
     * @throws SQLException
     */
    @NotNull
    public ArrayList<String> getKnownCodes() throws SQLException
	{
        return ItemDataList.getKnownCodes("ALL", "");
	}

    /**
     * @param filter "MOST_RECENT" to restrict the result with {@code where}; any other value returns all codes
     * @param where a clause appended to the query when filter is "MOST_RECENT", containing a %d placeholder
     *             which is mapped to the start of the day of the last order or product import, whichever is later.
     * @return The normalized part number codes.
     * @throws SQLException
     */
    @NotNull
    public static ArrayList<String> getKnownCodes(String filter, @NotNull String where) throws SQLException
    {
        return getKnownCodesOrdered(filter, where, null, true);
    }

    /**
     * @param filter "MOST_RECENT" to restrict the result with {@code where}; any other value returns all codes
     * @param where a clause appended to the query when filter is "MOST_RECENT", containing a %d placeholder
     *             which is mapped to the start of the day of the last order or product import, whichever is later.
     * @param orderby A String representing column name to be used in the ORDER BY part of the SQL query
     * @return The normalized part number codes.
     * @throws SQLException
     */
    @NotNull
    public static ArrayList<String> getKnownCodesOrdered(String filter, @NotNull String where,  @Nullable String orderby, boolean ascending) throws SQLException
    {
        // The LinkedHashSet drops codes that collapse to the same value after normalization, such
        // as "ab1" and "AB1 ". The first occurrence is kept, so the database order, including any
        // ORDER BY, is preserved.
        Set<String> r = new LinkedHashSet<String>();
        ArrayList<String> result = new ArrayList<String>();
        Connection c = Database.getInstance().getConnection();
        Statement s = null;
        ResultSet rs = null;
        try {
            s = c.createStatement();
            String query = "SELECT code FROM prodid_data";

            if ("MOST_RECENT".equalsIgnoreCase(filter)) {
                long longTime = getLastImportedOrderTime(c);
                // The where clause is used as a format string. Its %d receives the epoch time in
                // milliseconds of the start of the later import day. Any literal percent sign in
                // the clause has to be written as %%.
                query += String.format(where, longTime);
            }

            if (orderby!= null && !orderby.isEmpty()) {
                // orderby is inserted into the SQL text as it stands, so it must be a column name.
                // An empty or null value leaves the database order unchanged.
                query += String.format(" order by %s %s", orderby, ascending ? "ASC" : "DESC");
            }

            rs = s.executeQuery(query);
            while (rs.next()) {
                String code = rs.getString("code");
                if (code != null)
                    r.add(getNormalizedPartNumber(code));
            }

        } finally {
            Database.safeClose(rs, s, c);
        }
        result.addAll(r);
        return result;
    }

    private static long getLastImportedOrderTime(@NotNull Connection connection) throws SQLException
    {
        // This defaults to the current time. If no order import time can be read, the cutoff falls
        // back to the start of today.
        DBLong lastImportedTime = DBLong.of(new Date());

        final PreparedStatement ps = connection.prepareStatement("SELECT importtime FROM orders WHERE trueid=?");

        ResultSet rs = null;
        try
        {
            ps.setLong(1, Rs.getInstance().getLastImportOrderTrueId());

            rs = ps.executeQuery();
            long importTime = -1;

            try
            {
                // If no order row matches, getLong fails, and the catch block falls back to the
                // current time. An importtime of 0 or below also keeps that fallback.
                rs.first();
                importTime = rs.getLong("importtime");
            } finally
            {
                rs.close();
            }

            if (importTime > 0)
                lastImportedTime = DBLong.of(importTime);
        } catch (Exception e)
        {
            log.warn("Unable to get last imported order time, will return today's date.", e);
            lastImportedTime = DBLong.of(new Date());
        } finally
        {
            Database.safeClose(rs, ps);
        }

        // convert both products and orders importtime to the beginning of the day
        long lastOrderImportTime =
                DBLong.of(new DateTime(lastImportedTime.asDateForce()).withTime(0, 0, 0, 0).toDate())
                        .longValue(0L);

        long lastProductImportTime =
                DBLong.of(new DateTime(new Date(Rs.getInstance().getLastProductImportTimeMillis()))
                        .withTime(0, 0, 0, 0).toDate()).longValue(0L);

        // The later of the two day starts is used. For example, if orders were last imported on
        // the 3rd and products on the 5th, the cutoff is midnight of the 5th.
        return (lastProductImportTime > lastOrderImportTime) ? lastProductImportTime : lastOrderImportTime;
    }

    /**
     * @return a list of part numbers that have a value for at least one of these database
     * columns: unitweight, unitprice, picklocation, description, url, origin_country_code, joint_production,
     * commodity_code, netcost_code, netcost_begin_date, netcost_end_date, producer_info_code,
     * preference_criteria_code, scheduleb_commodity_code, export_type_code,
     * condition_ and created_at.
     * @throws SQLException
     */
    @NotNull
    public List<PartNumberData> getNontrivialItems() throws SQLException {
        return getNontrivialItems("ALL", "");
    }

    /**
     * Same as {@link #getNontrivialItems()}, optionally restricted by a where clause.
     * @param filter "MOST_RECENT" to restrict the result with {@code where}; any other value returns all items
     * @param where a clause appended to the query when filter is "MOST_RECENT", containing a %d placeholder
     *             which is mapped to the start of the day of the last order or product import, whichever is later.
     * @return a list of part number objects loaded from the items table.
     * @throws SQLException
     */
    @NotNull
    public static List<PartNumberData> getNontrivialItems(String filter, @NotNull String where) throws SQLException {
        List<PartNumberData> result = new ArrayList<PartNumberData>();

        Connection c = Database.getInstance().getConnection();
        ResultSet rs = null;
        Statement s = null;
        try {
            s = c.createStatement();

            String query = "SELECT code, unitweight, unitprice, unitprice_currency, picklocation, description, url, origin_country_code, joint_production, " +
                    "commodity_code, netcost_code, netcost_begin_date, netcost_end_date, producer_info_code, preference_criteria_code, " +
                    "scheduleb_commodity_code, export_type_code, condition_, created_at FROM items";

            if ("MOST_RECENT".equalsIgnoreCase(filter)) {
                query += String.format(where, getLastImportedOrderTime(c));
            }

            rs = s.executeQuery(query);
            while (rs.next()) {
                String partNumber = rs.getString("code");
                // Rows whose code is null or only whitespace are skipped. Rows whose code has text
                // are kept, but the code is stored with its original case and padding.
                if (partNumber != null && !partNumber.trim().equals("")) {
                    DBWeight weight = DBWeight.of(rs, "unitweight");
                    DBMoney price = DBMoney.of(rs, "unitprice");
                    DBString pickLocation = DBString.of(rs, "picklocation");
                    DBString description = DBString.of(rs, "description");
                    DBString url = DBString.of(rs, "url");

                    DBString originCountryCode = DBString.of(rs, "origin_country_code");

                    // the value may not have been set, hence DBBoolean
                    DBBoolean jointProduction = DBBoolean.of(rs,"joint_production");

                    DBString commodityCode = DBString.of(rs,"commodity_code");
                    DBString netcostCode = DBString.of(rs, "netcost_code");

                    DBLong netcostBeginDate = DBLong.of(rs, "netcost_begin_date");
                    DBLong netcostEndDate = DBLong.of(rs,"netcost_end_date");

                    DBString producerInfoCode = DBString.of(rs,"producer_info_code");
                    DBString preferenceCriteriaCode = DBString.of(rs, "preference_criteria_code");
                    DBString scheduleBCommodityCode = DBString.of(rs,"scheduleb_commodity_code");
                    DBString exportTypeCode = DBString.of(rs, "export_type_code");
                    DBString condition = DBString.of(rs,  "condition_");
                    DBLong createdAt = DBLong.of(rs, "created_at");

                    // A row is returned only if at least one of the listed columns carries a
                    // value. Rows that hold nothing but a code are left out.
                    if (weight.isSet() || price.isSet() || !pickLocation.isEmpty() || !description.isEmpty() || !url.isEmpty()
                            || originCountryCode.isNotEmpty() ||  jointProduction.isSet()  || commodityCode.isNotEmpty() ||
                            netcostCode.isNotEmpty() || netcostBeginDate.isSet() || netcostEndDate.isSet()  || producerInfoCode.isNotEmpty() ||
                            preferenceCriteriaCode.isNotEmpty() || scheduleBCommodityCode.isNotEmpty() || exportTypeCode.isNotEmpty() ||
                            condition.isNotEmpty() || createdAt.isSet())
                    {
                        PartNumberData item = new PartNumberData();
                        item.setPartNumber(partNumber);
                        item.setWeight(weight);
                        item.setPrice(price);
                        item.setPickLocation(pickLocation);
                        item.setDescription(description);
                        item.setUrl(url);
                        item.setOriginCountryCode(originCountryCode);
                        item.setJointProduction(jointProduction);
                        item.setCommodityCode(commodityCode);
                        item.setNetcostCode(netcostCode);
                        item.setNetcostBeginDate(netcostBeginDate);
                        item.setNetcostEndDate(netcostEndDate);
                        item.setProducerInfoCode(producerInfoCode);
                        item.setPreferenceCriteriaCode(preferenceCriteriaCode);
                        item.setScheduleBCommodityCode(scheduleBCommodityCode);
                        item.setExportTypeCode(exportTypeCode);
                        item.setCondition(condition);
                        item.setCreatedAt(createdAt);

                        result.add(item);
                    }
                }
            }


        } finally {
            Database.safeClose(s, rs, c);
        }

        return result;
    }

    /**
     * Posts notification
     * @param aNotificationName Name of the notification to post
     * @param object Can be null or can be full data object or string
     */
    private void postNotification(String aNotificationName, Object object)
	{
        // The counter is per thread and is raised around the post. Observer callbacks that run on
        // this thread while the post is in progress see a value above 0 and do not invalidate the
        // cache entry that was just written. Nesting stays correct because the counter is
        // incremented and decremented rather than set to a flag.
        inFlightNotifications.set(inFlightNotifications.get() + 1);
		NotificationCenter.defaultCenter().postNetworkNotification(aNotificationName, object, null);
        // The counter is decremented after the post returns. If postNetworkNotification throws,
        // the decrement is skipped, and this thread keeps ignoring its own notifications from then
        // on.
        inFlightNotifications.set(inFlightNotifications.get() - 1);
	}

    /**
     * Sets given part number's weight value and saves it.
     */
    public void setWeight(@NotNull String partNumber, @NotNull DBWeight data) throws SQLException
    {
        // The setter's return value is saved directly, so this relies on setWeight returning the
        // same data object.
        save(getOrCreate(partNumber).setWeight(data));
    }


    /**
     * Gets a data object for the given partNumber, or creates a new, unsaved one if none exists.
     * @return The appropriate data object.
     */
    @Nullable
    public PartNumberData getOrCreate(@NotNull String partNumber)
    {
        // A part number that is not found yields a fresh, unsaved object. Nothing is written to
        // the database until save is called.
        PartNumberData dw = getData(partNumber);

        if (dw == null)
            dw = new PartNumberData(partNumber);

        return dw;
    }

    /**
     * WARNING: do not modify the fields of the returned object unless you use an intermediary method
     * like {@link ItemDataList#setWeight(String, DBWeight)}.
     *
     * If you wish to get the string code from the returned object, call {@link com.selsavio.cordage.data.PartNumberData#getPartNumber()}
     * No need to be concerned about case sensitivity, this method will automatically perform a case insensitive lookup.
     *
     * @param code The part number to look up.
     * @return The data for the part number if it exists, otherwise null.
     */
    @Nullable
    public PartNumberData getData(String code)
    {
        // part numbers saved in the database are not guaranteed to be upper case
        return this.cachedItemDatas.getUnchecked(getNormalizedPartNumber(code)).orNull();
    }

    public void removeAll() throws SQLException
    {
        // Rows are deleted one at a time. Each deletion that hits a row posts its own delete
        // notification.
        List<String> codes = getAllPartNumbers();
        for (String code: codes)
        {
            this.remove(code);
        }
    }

    /**
     * @return A list of all part numbers.
     * @throws SQLException
     */
    public static List<String> getAllPartNumbers() throws SQLException
    {
        return Database.getQueryRunner().query("SELECT code FROM prodid_data",
                new ColumnListHandler<String>(1));
    }

    /**
     * Removes the associated weight data from the in memory cache, as well as from long term storage.
     */
    @SuppressWarnings("SqlResolve")
    public void remove(String partNumber) throws SQLException
    {
        partNumber = getNormalizedPartNumber(partNumber);
        int hits;

        synchronized(this)
        {
            // The match uses UPPER(code) against the normalized key because stored codes may be in
            // any case. The delete and the cache invalidation are done under one lock, so a
            // concurrent remove on this instance cannot interleave between them.
            hits = Database.getQueryRunner().update("DELETE FROM prodid_data WHERE UPPER(code)=?", partNumber);
            this.cachedItemDatas.invalidate(partNumber);
        }

        // A notification is posted only when a row was actually deleted. Removing an unknown part
        // number is silent.
        if (hits > 0)
            postNotification("PartNumberDataDidDeleteNotification", partNumber);
    }

    /**
     * Same as {@link #remove}, but does batch update of the part numbers instead of
     * deleting it one by one.
     * @param partNumbers
     * @throws SQLException
     */
    public void remove(@NotNull List<String> partNumbers) throws SQLException
    {
        Connection c = Database.getInstance().getConnection();
        PreparedStatement productDeleter =
                c.prepareStatement("DELETE FROM prodid_data WHERE UPPER(code)=?");

        try
        {
            // delete part numbers from db in batches
            int batched = 0;
            for (String pn : partNumbers)
            {
                // The pending batch is flushed once more than BATCH_DELETE_SIZE deletes have been
                // queued. Whatever is left is executed after the loop.
                if (batched > BATCH_DELETE_SIZE) {
                    batched = 0;
                    productDeleter.executeBatch();
                }

                String partNumber = getNormalizedPartNumber(pn);
                productDeleter.setString(1, partNumber);
                productDeleter.addBatch();
                batched++;
            }
            productDeleter.executeBatch();
            // The commit happens before the cache is invalidated and before the notification is
            // posted, so observers that reload from the database see the rows already gone. If a
            // batch fails, nothing after the failing call runs.
            c.commit();

            // Invalidation uses the same normalized key that the delete used, so the cache matches
            // the database even for input with mixed case or padding.
            for (String pn : partNumbers)
                this.cachedItemDatas.invalidate(getNormalizedPartNumber(pn));

            // notify everyone with one notification for all part numbers instead of repeating the same notif for each part number
            postNotification("PartNumberDataDidDeleteNotification", partNumbers);
        } finally
        {
            Database.safeClose(productDeleter, c);
        }
    }

    /**
     * @return sane version of the given partNumber that is ALL CAPS and without surrounding whitespace.
     */
    @Nullable
    public static String getNormalizedPartNumber(@Nullable String partNumber)
    {
        // A null input stays null. Every cache key and every UPPER(code) comparison in this class
        // goes through this method.
        return (partNumber != null ? partNumber.trim().toUpperCase() : null);
    }

    /**
     * Evil control: calling this will assign a random weight to every single entry.
     */
    public void devAddRandomWeights()
    {
        try
        {
            for (String c : getKnownCodes())
            {
                PartNumberData d = getOrCreate(c);

                // Each weight is a random value from 0 up to, but not including, 1000 grams. Every
                // known code is saved, including codes that had no data before.
                d.setWeight(DBWeight.of(Math.random()*1000, DBWeight.Unit.G));

                save(d);
            }
        } catch (SQLException e)
        {
            //noinspection CallToPrintStackTrace
            e.printStackTrace();
        }
    }

    /**
     * @return whether the given part number has already been added to the list
     */
    public boolean existsItemCode(String partNumber) throws SQLException
    {
        partNumber = getNormalizedPartNumber(partNumber);
        final String sql = "SELECT 1 FROM prodid_data WHERE UPPER(code)=? LIMIT 1";
        // ScalarHandler returns null if no row matches
        Object result = Database.getQueryRunner().query(sql, new ScalarHandler(), partNumber);

        // Any matching row counts. The comparison is case-insensitive on the stored code and uses
        // the normalized input.
        return result != null;
    }

    /**
     * Find all of the part numbers which start with the given
     * string; for example, could return 12345_A and 12345_B
     * @throws SQLException
     */
    @NotNull
    public ArrayList<String> getCodesStartingWith(@NotNull String prefix) throws SQLException
    {
        // UNION DISTINCT merges the codes from both tables, so a code present in prodid_data and
        // in items appears only once.
        final String sql = "(SELECT code FROM prodid_data WHERE code LIKE ?) UNION DISTINCT (SELECT code FROM items WHERE code LIKE ?)";
        Connection c = Database.getInstance().getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = c.prepareStatement(sql);
            // The prefix is upper-cased but not trimmed. Whether lower-case stored codes match
            // depends on the database collation used for LIKE. Any % or _ in the prefix acts as a
            // wildcard.
            ps.setString(1, prefix.toUpperCase() + '%');
            ps.setString(2, prefix.toUpperCase() + '%');
            try
            {
                rs = ps.executeQuery();
                ArrayList<String> r = new ArrayList<String>();
                while (rs.next())
                {
                    r.add(rs.getString(1));
                }
                return r;
            } finally
            {
                ps.close();
            }
        } finally
        {
            Database.safeClose(rs, ps, c);
        }
    }

    public boolean isEmpty()
    {
        try
        {
            Object result = Database.getQueryRunner().query("SELECT 1 FROM prodid_data LIMIT 1", new ScalarHandler());
            // A null scalar means that the table has no rows at all.
            return result == null;
        } catch (SQLException e)
        {
            // SQLException is rethrown unchecked so that callers of this boolean query need not
            // handle it.
            throw new RuntimeException("Unable to query part number database.", e);
        }
    }

    public class DeleteProductsTask extends Task
    {
        private List<String> partNumbers;

        public DeleteProductsTask(@NotNull List<String> partNumbers)
        {
            // totalWork is the number of part numbers. An empty list gives a total of 0, and
            // call() then does no work.
            super(String.format("Deleting %d products", partNumbers.size()));
            this.partNumbers = partNumbers;
            this.totalWork = partNumbers.size();
        }

        @Override
        public Object call() throws Exception
        {
            // The range is cut into twentieths of the total, rounded up, so the progress bar moves
            // about twenty times. For example, 45 part numbers give a batch size of 3, and 20 give
            // a batch size of 1.
            final int batchSize = (int) Math.ceil(this.totalWork/20d);
            // Deletion runs from the end of the list towards the front. The first slice is the
            // last batchSize entries, and each later slice ends where the previous one started.
            int start = this.partNumbers.size() - batchSize;
            int end = this.partNumbers.size();
            this.workDone = 0;
            while (this.workDone < totalWork)
            {
                // Cancellation is checked only between slices. A slice that has already been
                // passed to remove(List) is always finished and committed first.
                if (this.isCancelling())
                {
                    this.acknowledgeCancel();
                    break;
                }
                // The slice is copied before it is handed to remove(List), so the list posted in
                // the delete notification is not a view backed by partNumbers.
                remove(new ArrayList<String>(partNumbers.subList(start, end)));
                end = start;
                // start is clamped at 0, so the last slice may be shorter than batchSize. With 45
                // entries and a batch size of 3, the slices are [42,45), [39,42) and so on down to
                // [0,3).
                start = Math.max(end - batchSize, 0);
                // workDone grows by a full batchSize even when the last slice is shorter. It can
                // go past totalWork, which is why it is clamped after the loop.
                this.workDone += batchSize;
            }
            // workDone is capped at totalWork, so a short final slice never reports more than 100%
            // progress.
            this.workDone = this.workDone > this.totalWork ? this.totalWork : this.workDone;
            return null;
        }

        public boolean isCancelAllowed()
        {
            return true;
        }

        @Override
        @NotNull
        public String getWorkTask()
        {
            return "Deleting products...";
        }

        public void runWithConfirmation()
        {
            // 64 is the dialog result for a confirmed deletion
            if (SStandardDialog.displayConfirmDialog(this.getDeleteConfirmationMessage()) == 64)
            {
                // The deletion runs in the background with a progress dialog. Because
                // isCancelAllowed returns true, it can be stopped between slices.
                TaskProgressDialog.execute(this.asBackgroundTask(), true);
            }
        }

        private String getDeleteConfirmationMessage()
        {
            // The singular wording is used only for exactly one product. Zero products also use
            // the plural form.
            if (this.partNumbers.size() == 1)
            {
                return "Delete selected product?";
            } else
            {
                return String.format("Delete %d selected products?", this.partNumbers.size());
            }
        }
    }

    @NotNull
    public DeleteProductsTask getDeleteProductsTask(@NotNull List<String> partNumbers)
    {
        return new DeleteProductsTask(partNumbers);
    }


    public String toCSVString(@NotNull ProductTableColumn[] columns)
    {
        final StringWriter sbItemData = new StringWriter();
        CSVWriter writer = new CSVWriter(sbItemData, ',');

        final ArrayList<String> headers = new ArrayList<String>();
        for (ProductTableColumn column : columns)
        {
            headers.add(column.getColumnName());
        }
        writer.writeNext(headers.toArray(new String[headers.size()]));

        List<String> codes;
        try
        {
            codes = ItemDataList.getAllPartNumbers();
        } catch (SQLException e)
        {
            throw new RuntimeException("Unable to get part numbers.", e);
        }

        // Codes are sorted as stored, before normalization, so the CSV rows follow the raw
        // case-sensitive string order.
        Collections.sort(codes);
        for (String key : codes)
        {
            // Each code is looked up through the cache, so every row of the export reflects the
            // cached view and triggers a database load only on a cache miss.
            final PartNumberData data = getData(key);
            writer.writeNext(partNumberDataToStringArray(data, columns));
        }

        return sbItemData.toString();
    }

    @NotNull
    private String[] partNumberDataToStringArray(@NotNull PartNumberData partNumberData, @NotNull ProductTableColumn[] columns)
    {
        String[] r = new String[columns.length];

        for (int i = 0; i < columns.length; i++)
        {
            try
            {
                r[i] = columns[i].getCsvValueFrom(partNumberData);
            } catch (SQLException e)
            {
                // The column value conversion is not expected to fail here, so an SQLException is
                // treated as a programming error.
                throw new AssertionError(e);
            }
        }

        return r;
    }

	/**
	 * Saves the given part number data through {@link PartNumberDataPeer}.
	 */
	public void save(@NotNull PartNumberData partNumberData) throws SQLException
	{
        PartNumberDataPeer.getInstance().save(partNumberData);
	}

	/**
	 * Caches the given data and posts a create or change notification for its part number.
	 */
    protected void cacheAndNotify(boolean wasNew, @NotNull PartNumberData partNumberData)
	{
		// The key is normalized so that later getData calls with any case or padding find this
		// entry.
		String partNumber = getNormalizedPartNumber(partNumberData.getPartNumber());
        // The cache is filled before the notification is posted. Observers on this thread skip
        // invalidation while the post is in progress, so the entry stays cached.
        this.cachedItemDatas.put(partNumber, Optional.of(partNumberData));
        if (wasNew)
            postNotification("PartNumberDataDidCreateNotification", partNumber);
        else
            postNotification("PartNumberDataDidChangeNotification", partNumber);
	}

    /** Utility method that checks if the part number string is null or blank then safely returns the appropriate weight entry **/
    @NotNull
    public DBWeight getWeight(@Nullable String partNumber)
    {
        // A null or blank part number returns an empty weight without touching the cache or the
        // database. An unknown part number returns the weight of a fresh, unsaved object.
        return (partNumber != null && !partNumber.trim().equals("") ? this.getOrCreate(partNumber).getWeight() : DBWeight.of());
    }

    /** Utility method that checks if the part number string is null or blank then safely returns the appropriate origin_country_code entry **/
    @NotNull
    public DBString getOriginCountryCode(@Nullable String partNumber)
    {
        return (partNumber != null && !partNumber.trim().equals("") ? this.getOrCreate(partNumber).getOriginCountryCode() : DBString.of());
    }

    @NotNull
    public DBBoolean getJointProduction(@Nullable String partNumber)
    {
        return (partNumber != null && !partNumber.trim().equals("") ? this.getOrCreate(partNumber).getJointProduction() : DBBoolean.of());
    }

    @NotNull
    public DBLong getCreatedAt(@Nullable String partNumber)
    {
        return (partNumber != null && !partNumber.trim().equals("") ? this.getOrCreate(partNumber).getCreatedAt() : DBLong.of());
    }

    @NotNull
    public DBString getCondition(@Nullable String partNumber)
    {
        return (partNumber != null && !partNumber.trim().equals("") ? this.getOrCreate(partNumber).getCondition() : DBString.of());
    }

    @NotNull
    public DBString getExportTypeCode(@Nullable String partNumber)
    {
        return (partNumber != null && !partNumber.trim().equals("") ? this.getOrCreate(partNumber).getExportTypeCode() : DBString.of());
    }

    @NotNull
    public DBString getScheduleBCommodityCode(@Nullable String partNumber)
    {
        return (partNumber != null && !partNumber.trim().equals("") ? this.getOrCreate(partNumber).getScheduleBCommodityCode() : DBString.of());
    }

    @NotNull
    public DBString getPreferenceCriteriaCode(@Nullable String partNumber)
    {
        return (partNumber != null && !partNumber.trim().equals("") ? this.getOrCreate(partNumber).getPreferenceCriteriaCode() : DBString.of());
    }

    @NotNull
    public DBString getProducerInfoCode(@Nullable String partNumber)
    {
        return (partNumber != null && !partNumber.trim().equals("") ? this.getOrCreate(partNumber).getProducerInfoCode() : DBString.of());
    }

    @NotNull
    public DBLong getNetcostEndDate(@Nullable String partNumber)
    {
        return (partNumber != null && !partNumber.trim().equals("") ? this.getOrCreate(partNumber).getNetcostEndDate() : DBLong.of());
    }

    @NotNull
    public DBLong getNetcostBeginDate(@Nullable String partNumber)
    {
        return (partNumber != null && !partNumber.trim().equals("") ? this.getOrCreate(partNumber).getNetcostBeginDate() : DBLong.of());
    }

    @NotNull
    public DBString getNetcostCode(@Nullable String partNumber)
    {
        return (partNumber != null && !partNumber.trim().equals("") ? this.getOrCreate(partNumber).getNetcostCode() : DBString.of());
    }

    @NotNull
    public DBString getCommodityCode(@Nullable String partNumber)
    {
        return (partNumber != null && !partNumber.trim().equals("") ? this.getOrCreate(partNumber).getCommodityCode() : DBString.of());
    }

    @NotNull
    public DBString getPickLocation(@Nullable String partNumber)
    {
        return (partNumber != null && !partNumber.trim().equals("") ? this.getOrCreate(partNumber).getPickLocation() : DBString.of());
    }

    @NotNull
    public DBMoney getPrice(@Nullable String partNumber)
    {
        return (partNumber != null && !partNumber.trim().equals("") ? this.getOrCreate(partNumber).getPrice() : DBMoney.of());
    }

    @NotNull
    public DBString getUrl(@Nullable String partNumber)
    {
        return (partNumber != null && !partNumber.trim().equals("") ? this.getOrCreate(partNumber).getUrl() : DBString.of());
    }

    @NotNull
    public DBString getDescription(@Nullable String partNumber)
    {
        return (partNumber != null && !partNumber.trim().equals("") ? this.getOrCreate(partNumber).getDescription() : DBString.of());
    }


}
