/*
 * Collects order-search criteria through chained setters that return the same object, then turns
 * them into SQL conditions. Each setter only records a value or raises a flag. buildSearchSet
 * starts from a copy of a shared OrderBuffer base set and appends one AND condition per criterion,
 * binding parameters in the order the clauses are added. buildCountSearchSet honours only the
 * archive, hold, shipped and incomplete flags, and applies them to the orders_cnt table instead.
 */
package com.selsavio.orders;

import com.google.common.base.Predicate;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.data.OrderBuffer;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

/**
 * Flags default to false and nothing resets them, so one instance accumulates criteria until it is
 * built; it is not thread-confined by any shown code.
 */
public class SearchDescription {
    private Predicate predicate;
    private String source;
    private String storeId;
    private String lockNodeId;
    private boolean shipped = false;
    private boolean archived = false;
    private String withCustomField;
    private String withoutCustomField;
    private boolean unarchived = false;
    private boolean unshipped = false;
    private DateTime importDate;
    private List<Long> lastImportTrueIds;
    private boolean incomplete;
    private boolean notIncomplete;
    private boolean onHold = false;
    private boolean notOnHold = false;
    /**
     * When set, buildSearchSet ignores every other criterion.
     */
    private boolean none = false;
    private boolean lastImport = false;
    private boolean withReadyCloudId = false;

    public @NotNull SearchDescription withPredicateFilter(@NotNull Predicate predicate) {
        this.predicate = predicate;
        return this;
    }

    public @NotNull SearchDescription withReadyCloudId() {
        this.withReadyCloudId = true;
        return this;
    }

    public @NotNull SearchDescription withSource(String source) {
        this.source = source;
        return this;
    }

    public @NotNull SearchDescription none() {
        this.none = true;
        return this;
    }

    public @NotNull SearchDescription storeId(String storeId) {
        this.storeId = storeId;
        return this;
    }

    public @NotNull SearchDescription withLockNodeId(String nodeId) {
        this.lockNodeId = nodeId;
        return this;
    }
    
    public @NotNull SearchDescription shipped() {
        this.shipped = true;
        return this;
    }

    /**
     * Also raises unarchived, so the order-list base becomes one of the unarchived sets in
     * buildSearchSet.
     */
    public @NotNull SearchDescription unshipped() {
        this.unshipped = true;
        this.unarchived = true;
        return this;
    }
    
    public @NotNull SearchDescription withCustomField(String withCustomField) {
        this.withCustomField = withCustomField;
        return this;
    }

    public @NotNull SearchDescription withoutCustomField(String withoutCustomField) {
        this.withoutCustomField = withoutCustomField;
        return this;
    }
    
    public @NotNull SearchDescription archived() {
        this.archived = true;
        return this;
    }
    
    public @NotNull SearchDescription unarchived() {
        this.unarchived = true;
        return this;
    }

    public @NotNull SearchDescription incomplete() {
        this.incomplete = true;
        return this;
    }

    public @NotNull SearchDescription notIncomplete() {
        this.notIncomplete = true;
        return this;
    }
    
    public @NotNull SearchDescription onHold() {
        this.onHold = true;
        return this;
    }

    public @NotNull SearchDescription notOnHold() {
        this.notOnHold = true;
        return this;
    }

    public @NotNull SearchDescription withImportDate(DateTime anImportDate) {
        this.importDate = anImportDate;
        return this;
    }

    /**
     * A null or empty list still raises lastImport, which buildSearchSet treats differently from
     * the non-empty case.
     */
    public @NotNull SearchDescription withLastImport(List<Long> lastImportTrueIds) {
        this.lastImportTrueIds = lastImportTrueIds;
        this.lastImport = true;
        return this;
    }

    public OrderSearchSet buildSearchSet() {
        if (none) {
            return new OrderSearchSet("0");
        }

        OrderSearchSet ss;
        // Shipped and unarchived together take precedence; with neither flag the all-orders set is
        // used. Each branch works on a copy, so clauses added below go onto the copy and not the
        // shared OrderBuffer set.
        if(shipped && unarchived) {
            ss = OrderBuffer.SEARCH_SET_SHIPPED_UNARCHIVED.copy();
        }
        else if(shipped) {
            ss = OrderBuffer.SEARCH_SET_SHIPPED.copy();
        }
        else if(unarchived) {
            ss = OrderBuffer.SEARCH_SET_ALL_ORDERS_UNARCHIVED.copy();
        }
        else {
            ss = OrderBuffer.SEARCH_SET_ALL_ORDERS.copy();
        }

        if(source != null) {
            // A source containing % is matched as a LIKE pattern, so "ebay%" matches any source
            // starting with "ebay"; otherwise the match is exact.
            ss.addHorizontalAndSet(source.contains("%")? "source LIKE ?" : "source = ?", Arrays.<Object>asList(source));
        }

        if (storeId != null) {
            // Orders with no store also pass this filter, not just those of the given store.
            ss.addHorizontalAndSet("(store_id = ? or store_id is null)", Arrays.<Object>asList(storeId));
        }

        if(lockNodeId != null) {
            ss.addHorizontalAndSet("lock_node_id = ?", Arrays.<Object>asList(lockNodeId));
        }

        if(withCustomField != null) {
            // Replaces the FROM list with a join on custom_fields, and the following condition
            // ties the two tables by trueid and field name.
            ss.setFrom("orders,custom_fields");
            ss.addHorizontalAndSet("orders.trueid = custom_fields.trueid AND custom_fields.name = ?", Arrays.<Object>asList(withCustomField));
        }

        if(withoutCustomField != null) {
            // The subquery collects trueids that have the named custom field, and the outer
            // condition excludes them.
            ss.addHorizontalAndSet("orders.trueid not in (select trueid from (select trueid from custom_fields where custom_fields.name = ?) innersearch)", new String[]{withoutCustomField});
        }

        // Bit 1 of truestatus marks a shipped order
        if(unshipped) {
            ss.addHorizontalAndSet(String.format("(truestatus & %d = 0) ", 1));
        }

        if (archived) {
            ss.addHorizontalAndSet("archived = 1");
        }

        // An issue mask of 4 or more marks the order as incomplete
        if (incomplete) {
            ss.addHorizontalAndSet(String.format("issuemask >= %d", 4));
        }

        if (notIncomplete) {
            // Nothing stops incomplete and notIncomplete from both being set; both conditions are
            // then appended.
            ss.addHorizontalAndSet(String.format("issuemask < %d", 4));
        }

        // onHold wins when both hold flags are set.
        if(onHold) {
            ss.addHorizontalAndSet("hold = 1");
        }
        else if(notOnHold) {
            ss.addHorizontalAndSet("hold = 0");
        }

        if (importDate != null) {
            // The bounds are midnight and 23:59:59 of the import date's day; with the strict
            // comparisons in the clause below, times exactly on those bounds are excluded.
            DBLong dayStartTime = DBLong.of(importDate.withTime(0, 0, 0, 0).toDate());
            DBLong dayEndTime = DBLong.of(importDate.withTime(23, 59, 59, 0).toDate());
            ss.addHorizontalAndSet("importtime > ? AND importtime < ?", new Object[]{dayStartTime.longValue(0L), dayEndTime.longValue(0L)});
        }

        // Ids are joined straight into the SQL text, for example [5, 9] gives "orders.trueid IN
        // (5,9)". An empty or null list with lastImport set adds "orders.trueid < -1" instead of
        // an empty IN list.
        if (lastImportTrueIds != null && lastImportTrueIds.size() > 0) {
            StringBuilder clause = new StringBuilder("orders.trueid IN (");
            clause.append(CoreUtil.join(lastImportTrueIds, ","));
            clause.append(")");
            ss.addHorizontalAndSet(clause.toString());
        } else if (lastImport) {
            ss.addHorizontalAndSet("orders.trueid < -1");
        }

        if (predicate != null) {
            // The predicate is passed to the search set as is; it adds no SQL condition.
            ss.setPredicate(predicate);
        }

        if (withReadyCloudId) {
            ss.addHorizontalAndSet("readycloud_id IS NOT NULL");
        }

        return ss;
    }

    /**
     * Builds a set over orders_cnt with base condition namespace='' and GROUP BY switched off.
     * Source, store, lock node, custom fields, dates, import ids, predicate and the shipped flag
     * are not applied here.
     */
    public @NotNull SearchSet buildCountSearchSet() {
        SearchSet ss = new SearchSet("orders_cnt", "namespace=''");
        ss.setGroupByNeeded(false);

        // unarchived is checked first, so it wins when both archive flags are set.
        if (unarchived) {
            ss.addHorizontalAndSet("archived = 0");
        } else if (archived) {
            ss.addHorizontalAndSet("archived = 1");
        }

        if (onHold) {
            ss.addHorizontalAndSet("hold = 1");
        } else if (notOnHold) {
            ss.addHorizontalAndSet("hold = 0");
        }

        if (unshipped) {
            ss.addHorizontalAndSet(String.format("(truestatus & %d = 0) ", 1));
        }

        // Incomplete here is read from has_warnings rather than from the issuemask threshold used
        // in buildSearchSet.
        if (incomplete) {
            ss.addHorizontalAndSet("has_warnings = 1");
        } else if (notIncomplete) {
            ss.addHorizontalAndSet("has_warnings = 0");
        }

        return ss;
    }
}
