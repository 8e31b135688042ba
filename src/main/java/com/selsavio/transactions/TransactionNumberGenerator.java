package com.selsavio.transactions;

import com.selsavio.cordage.transactions.CoreTransactionNumberGenerator;
import com.selsavio.cordage.transactions.NoTrackingNumberException;
import com.selsavio.cordage.transactions.TransactionRangeVerifier;
import com.selsavio.cordage.util.SRange;
import com.selsavio.db.Database;
import com.selsavio.util.SUtility;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ArrayHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Generate Unique transaction numbers for identifying transactions
 */
public class TransactionNumberGenerator extends CoreTransactionNumberGenerator {

    @NotNull
    protected TransactionRangeVerifier transactionRangeVerifier;

    public TransactionNumberGenerator(@NotNull TransactionRangeVerifier transactionRangeVerifier) {
        this.transactionRangeVerifier = transactionRangeVerifier;
    }

    @Nullable
    private Long incrementAndGetMySQL(@NotNull Connection c, @NotNull QueryRunner qr, String fullId) throws SQLException {
        /** The UPDATE stores the value of 'next' before the increment in
         *  the session variable @value, which the following SELECT reads
         *  back.
         */
        int count = qr.update(c, "UPDATE transaction_ranges " +
                                 "SET next = 1 + next " +
                                 "WHERE type = ? AND next < high AND @value := next " +
                                 "LIMIT 1;", fullId);
        // Exactly one row was updated, so @value holds the number taken.
        if (count == 1) {
            // Read on the same connection as the update, because @value is a per-session variable.
            long transactionNumber = SUtility.toLong(qr.query(c, "SELECT @value;", new ScalarHandler()));
            c.commit();
            return transactionNumber;
        } else {
            c.rollback();
            return null;
        }
    }

    /**
     * Returns the number taken, or null when no usable row remains; loops when another writer
     * changed the row first.
     */
    @Nullable
    private Long incrementAndGetSqlite(@NotNull Connection c, @NotNull QueryRunner qr, String fullId) throws SQLException {
        /** SQLite does not have a similar @variable concept to MySQL.
         *  Therefore we need to write additional steps to make sure
         *  that the integrity of the tracking number range is preserved
         *  when the program accesses this method from more than one
         *  thread.
         *
         *  The way we do this is we retrieve the current value of the
         *  'next' item in the transaction_ranges table for the relevant
         *  ID number. We then check to make sure that this value has
         *  not changed at the time of using it to decide whether to
         *  roll back or commit to the database.
         */

        // This code only works for one row at a time (LIMIT 1)

        // The compiler will warn you about a number of different casts
        // that are unsafe. This warning is suppressed because it is assumed
        // that the query will always return an array of two elements in
        // the order specified by the query. (it is the responsibility of
        // the developer to make sure that the query string is consistent
        // and in the order that the code expects).

        while (true) {
            // ArrayHandler returns the first row's columns in query order: id, then next.
            @SuppressWarnings("unchecked")
            Object[] r = qr.query(c, "SELECT id, next " +
                                    "FROM transaction_ranges " +
                                    "WHERE type = ? " +
                                        "AND next + 1 < high " +
                                    "LIMIT 1;", new ArrayHandler(), fullId);
            if (r == null || r[0] == null || r[1] == null)
                return null;
            Object rowId = r[0];
            long next = SUtility.toLong(r[1]);
            // The next = ? condition makes the write succeed only if the row still holds the value
            // just read, acting as a compare-and-set.
            int count = qr.update(c, "UPDATE transaction_ranges " +
                                     "SET next = ? " +
                                     "WHERE id = ? AND next = ?;", next + 1L, rowId, next);
            if (count == 1) {
                c.commit();
                return next;
            } else {
                // Zero rows updated means another writer advanced next; roll back and read again.
                c.rollback();
            }
            assert count == 0;
        }
    }

    /**
     * Hands out the next number for prefix + identifier from the local table, checking out a new
     * range from the server when none is left.
     */
    public long getNewUnique(@Nullable String prefix, @Nullable String identifier) throws NoTrackingNumberException {
        if (prefix == null || "".equals(prefix) || identifier == null || identifier.equals(""))
            throw new IllegalArgumentException("empty identifier not allowed");
        String fullId = prefix + identifier;
        Connection c = null;
        Long value = null;

        try {
            c = Database.getInstance().getConnection();
            QueryRunner qr = new QueryRunner();

            if (Database.isMysql()) {
                value = incrementAndGetMySQL(c, qr, fullId);
            } else {
                value = incrementAndGetSqlite(c, qr, fullId);
            }
            if (value != null)
                return value;

            // There was no number in the database for this ID
            // so lets try to get some more numbers from the
            // server.

            SRange newRange = transactionRangeVerifier.checkOutNewRange(prefix, identifier);

            // The first number of the new range is used right away;
            // the remainder of the range is stored for later.

            value = newRange.location;
            // The first number is returned now, so the stored remainder starts one past it; for a
            // range 1000 with length 100, 1000 is returned and 1001 with length 99 is stored.
            newRange.location++;
            newRange.length--;

            // Only possible when the server sent an empty range.
            if (newRange.length < 0)
                throw new NoTrackingNumberException("Unable to download a tracking number update.");

            // A range of length 1 is used up by the returned number, so nothing is stored.
            if (newRange.length > 0) {
                qr.update(c, "INSERT INTO transaction_ranges" +
                        "(type, next, high) " +
                        "VALUES(?, ?, ?)",
                        fullId, newRange.location, newRange.max());
                c.commit();

                // Remove all ranges that have been used up.

                qr.update(c, "DELETE FROM transaction_ranges " +
                                     "WHERE next >= high;");
                c.commit();
            }

            return value;
        } catch (SQLException e) {
            throw new NoTrackingNumberException("Unable to create new tracking number.", e);
        } catch (IOException e) {
            throw new NoTrackingNumberException("Unable to download a tracking number update.", e);
        } finally {
            // The connection is closed on every path, including returns and exceptions.
            Database.safeClose(c);
        }
    }
}
