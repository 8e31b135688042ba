/*
 * Holds one row of the aliases table, linking an alias string to an order's trueid. META pairs
 * each column name with its property name, and each setter reports its change through willSet
 * before storing the new value.
 */
package com.selsavio.cordage.orders;

import com.selsavio.cordage.model.DatabaseModelEntry;
import com.selsavio.cordage.model.DatabaseModelEntryMeta;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBString;

import org.jetbrains.annotations.NotNull;

/**
 * Another id an order is known by, one row of the aliases table.
 */
public class OrderAlias extends DatabaseModelEntry<OrderAlias> {
	/**
	 * trueid must stay at index 1, the peer relies on it.
	 */
	public static final DatabaseModelEntryMeta<OrderAlias> META = new DatabaseModelEntryMeta<OrderAlias>("aliases",
			new String[] { "internalid", "trueid", "alias" },
			new String[] { "-Pk", "-trueid", "alias" },
			OrderAlias.class);

	@NotNull
	private DBLong trueid = DBLong.of();
	@NotNull
	private DBString alias = DBString.of();

	@NotNull
	public DBLong getTrueid() {
		return trueid;
	}

	public void setTrueid(@NotNull DBLong trueid) {
		// willSet receives the current field as the old value, so this call must come before the
		// assignment below overwrites it.
		willSet("trueid", this.trueid, trueid);
		this.trueid = trueid;
	}

	@NotNull
	public DBString getAlias() {
		return alias;
	}

	public void setAlias(@NotNull DBString alias) {
		willSet("alias", this.alias, alias);
		this.alias = alias;
	}

	@NotNull
	@Override
	public DatabaseModelEntryMeta<OrderAlias> getMeta() {
		return META;
	}

	@Override
	public String toString() {
		// Prints only the alias text, not the trueid.
		return alias.toString("");
	}
}
