/*
 * Finds and deletes repeated rows in the addresses table among rows whose trueid is null. run
 * sorts those rows by six name and address columns so equal rows sit next to each other. It then
 * compares each row with the one before it and collects the internal id of every repeat. The first
 * row of each equal group is kept, and the later ones are deleted in one statement and committed.
 * getDuplicatesCount is valid only after run, which creates the id list.
 */
package com.selsavio.ui.addressbook;

import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.db.Database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AddressesDuplicatesDeletionCommand {
    private ArrayList<Long> duplicateIds;
    @NotNull
    private String[] fieldNames = new String[]{"nameFirst", "nameLast", "company", "city", "address1", "address2"};

    public void run() {
        Connection c = null;
        Statement st = null;
        ResultSet rs = null;
        try {
            c = Database.getInstance().getConnection();
            duplicateIds = new ArrayList<Long>();
            st = c.createStatement();
            String query = "select * from addresses where trueid is null order by " + separatedStrings(fieldNames, ", ");
            Logger.getLogger("trace").info(query);
            rs = st.executeQuery(query);

            // Seeding previous with unset values gives the first row something to compare against.
            DBString[] previous = new DBString[fieldNames.length];
            for (int i = 0; i < previous.length; i++)
                previous[i] = DBString.of();
            DBString[] current = new DBString[fieldNames.length];

            while (rs.next()) {
                for (int i = 0; i < fieldNames.length; i++)
                    current[i] = DBString.of(rs.getString(fieldNames[i]));
                if (equals(current, previous))
                    duplicateIds.add(rs.getLong("internalid"));
                // Copying the references is enough, because the next row puts fresh values into
                // current's slots and leaves previous untouched.
                for (int i = 0; i < fieldNames.length; i++)
                    previous[i] = current[i];
            }
            rs.close();
            st.close();

            if (duplicateIds.size() > 0) {
                Logger.getLogger("trace").info("delete * from addresses where internalid in (" + separatedStrings(duplicateIds.toArray(new Long[0]), ", ") + ")");
                st = c.createStatement();
                st.executeUpdate("delete from addresses where internalid in (" + separatedStrings(duplicateIds.toArray(new Long[0]), ", ") + ")");
                st.close();
                c.commit();
            }

        } catch (SQLException e1) {
            throw new RuntimeException(e1);
        } finally {
            Database.safeClose(rs, st, c);
        }
    }

    public int getDuplicatesCount() {
        return duplicateIds.size();
    }

    private boolean equals(DBString[] current, DBString[] previous) {
        for (int i = 0; i < fieldNames.length; i++) {
            if (!current[i].equals(previous[i]))
                return false;
        }
        return true;
    }

    /**
     * Joins the string forms of the elements with the separator. For example, ids 4 and 9 give "4,
     * 9", and an empty array gives an empty string.
     */
    private String separatedStrings(Object[] strings, String separator) {
        StringBuffer buf = new StringBuffer("");
        if (strings.length > 0) {
            buf.append(strings[0]);
            for (int i = 1; i < strings.length; i++) {
                buf.append(separator);
                buf.append(strings[i]);
            }
        }
        return buf.toString();
    }
}
