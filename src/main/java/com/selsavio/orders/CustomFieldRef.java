/*
 * Points to a custom field by order trueid and field name, plus a box number for box-level fields.
 * A null box number marks an order-level field. The factory methods read these values from a
 * ResultSet by column position.
 */
package com.selsavio.orders;

import com.selsavio.cordage.orders.CustomField;
import com.selsavio.cordage.orders.OrderCustomField;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CustomFieldRef {
    private Long trueid;
    private Integer boxNumber;
    private String name;

    public CustomFieldRef(Long trueid, Integer boxNumber, String name) {
        this.trueid = trueid;
        this.boxNumber = boxNumber;
        this.name = name;
    }

    public CustomFieldRef(Long trueid, String name) {
        this(trueid, null, name);
    }

    @NotNull
    public static CustomFieldRef createFromResultSetWithTrueIdName(@NotNull ResultSet rs) throws SQLException {
        // Reads the columns by position: column 1 is trueid and column 2 is name.
        long trueid = rs.getLong(1);
        String name = rs.getString(2);
        return new CustomFieldRef(trueid, name);
    }


    @NotNull
    public static CustomFieldRef createFromResultSetWithTrueIdBoxNumberName(@NotNull ResultSet rs) throws SQLException {
        // Reads column 1 as trueid, column 2 as box number and column 3 as name. JDBC getInt
        // returns 0 for a SQL NULL, so the result is always box-level.
        long trueid = rs.getLong(1);
        int boxNumber = rs.getInt(2);
        String name = rs.getString(3);
        return new CustomFieldRef(trueid, boxNumber, name);
    }

    @Nullable
    public static CustomFieldRef createFromResultSetWithTrueIdBoxNumber(@NotNull ResultSet rs) throws SQLException {
        long trueid = rs.getLong(1);
        int boxNumber = rs.getInt(2);
        // The name is left null, so only the trueid and box number are set.
        return new CustomFieldRef(trueid, boxNumber, null);
    }

    @NotNull
    public static CustomFieldRef readFrom(@NotNull ResultSet rs, @NotNull Class<? extends CustomField> customFieldClass) throws SQLException {
        // The column layout depends on the field class: OrderCustomField rows are read as trueid
        // and name, and every other class as trueid, box number and name.
        return customFieldClass.equals(OrderCustomField.class) ?
                createFromResultSetWithTrueIdName(rs) : createFromResultSetWithTrueIdBoxNumberName(rs);
    }

    public Long getTrueid() {
        return trueid;
    }

    public Integer getBoxNumber() {
        return boxNumber;
    }

    public String getName() {
        return name;
    }

    public boolean isOrderCustomFieldRef() {
        return getBoxNumber() == null;
    }
}
