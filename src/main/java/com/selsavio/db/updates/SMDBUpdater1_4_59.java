/*
 * Adds an order revision table and makes changes to an order, or to rows of six related tables,
 * bump that order's revision. update() recreates orders_rev, links its trueid to orders, drops two
 * older status triggers and rebuilds the order insert, delete and update triggers. It also adds
 * insert and update triggers on the six related tables, all in one execute call that ends with the
 * dbminor write. getOrderUpdateTriggerQuery supplies the shared upsert body, which
 * SMDBUpdater1_4_60 reuses.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_59 extends SMDBUpdater1_4_X {
	@Override
	public int getRequiredMinorVersionUpdate() {
		return 59;
	}

	@Override
	public boolean update() throws UnknownDatabase, SQLException {
		// orders_rev and its foreign key are created before any trigger that writes to it. The
		// insert and update triggers on orders run the revision upsert after the counter logic. In
		// the update trigger the upsert sits outside the IF, so every update bumps the revision
		// even when no counted field changed. The delete trigger does not touch orders_rev.
		String[] queries = {
			"DROP TABLE IF EXISTS orders_rev;\n",
			"CREATE TABLE orders_rev (\n" +
			"  trueid bigint(20) NOT NULL PRIMARY KEY,\n" +
			"  revision bigint(20) NOT NULL DEFAULT 0,\n" +
			"  sync bigint(20) NOT NULL DEFAULT 0\n" +
			") COMMENT = 'Revision table for orders'\n" +
			"COLLATE='latin1_swedish_ci'\n" +
			"ENGINE=InnoDB;\n",

			"ALTER TABLE orders_rev ADD CONSTRAINT fk_orders_rev " +
			"FOREIGN KEY (trueid) REFERENCES orders(trueid);",

			"DROP TRIGGER IF EXISTS UPDATE_ORDER_STATUS_ORDERS_INS;",
			"DROP TRIGGER IF EXISTS UPDATE_ORDER_STATUS_ORDERS_UPD;",

			"DROP TRIGGER IF EXISTS order_created;",
			"CREATE TRIGGER order_created AFTER INSERT ON orders FOR EACH ROW"
			+ " BEGIN "
				+ "    IF (NEW.issuemask >= 4) "
				+ "    THEN " + SMDBUpdater1_4_54_to_55.generateTriggerUpdateQuery("+", "NEW", true)
				+ "    ELSE " + SMDBUpdater1_4_54_to_55.generateTriggerUpdateQuery("+", "NEW", false)
				+ "    END IF; "
				+ getOrderUpdateTriggerQuery()
			+ "END;\n"
			+ "DROP TRIGGER IF EXISTS order_deleted;",
			"CREATE TRIGGER order_deleted AFTER DELETE ON orders FOR EACH ROW"
			+ " BEGIN "
				+ "    IF (OLD.issuemask >= 4) "
				+ "    THEN " + SMDBUpdater1_4_54_to_55.generateTriggerUpdateQuery("-", "OLD", true)
				+ "    ELSE " + SMDBUpdater1_4_54_to_55.generateTriggerUpdateQuery("-", "OLD", false)
				+ "    END IF;"
			+ " END;\n"
			+ "DROP TRIGGER IF EXISTS order_updated;",
			"CREATE TRIGGER order_updated AFTER UPDATE ON orders FOR EACH ROW"
			+ " BEGIN "
				+ "  IF ("
					+ "OLD.archived <> NEW.archived OR (OLD.truestatus & 1) <> (NEW.truestatus & 1) OR"
					+ " OLD.hold <> NEW.hold OR OLD.issuemask <> NEW.issuemask"
				+ ")"
				+ "   THEN "
					+ "    IF (OLD.issuemask >= 4) "
					+ "    THEN " + SMDBUpdater1_4_54_to_55.generateTriggerUpdateQuery("-", "OLD", true)
					+ "    ELSE " + SMDBUpdater1_4_54_to_55.generateTriggerUpdateQuery("-", "OLD", false)
					+ "    END IF;\n"
					+ "    IF (NEW.issuemask >= 4)"
						+ "    THEN " + SMDBUpdater1_4_54_to_55.generateTriggerUpdateQuery("+", "NEW", true)
						+ "    ELSE " + SMDBUpdater1_4_54_to_55.generateTriggerUpdateQuery("+", "NEW", false)
					+ "    END IF;"
				+ "   END IF; "
					+ getOrderUpdateTriggerQuery()
				+ "END;\n ",

			generateTriggerFor("addresses", "insert"),
			generateTriggerFor("addresses", "update"),
			generateTriggerFor("boxes", "insert"),
			generateTriggerFor("boxes", "update"),
			generateTriggerFor("items", "insert"),
			generateTriggerFor("items", "update"),
			generateTriggerFor("box_custom_fields", "insert"),
			generateTriggerFor("box_custom_fields", "update"),
			generateTriggerFor("box_options", "insert"),
			generateTriggerFor("box_options", "update"),
			generateTriggerFor("custom_fields", "insert"),
			generateTriggerFor("custom_fields", "update"),
			//update version
			"UPDATE config SET value=\"" + getMinorVersionPostUpdate() + "\" WHERE name=\"dbminor\";"
		};

		execute(queries);
		return true;
	}

	/**
	 * Upserts the order's revision. The first write for a trueid inserts revision 1 and leaves
	 * sync at 0. Because trueid is the primary key, each later write hits the duplicate key and
	 * adds one, giving 1, then 2, then 3.
	 */
	protected static @NotNull String getOrderUpdateTriggerQuery() {
		return "INSERT INTO orders_rev(trueid, revision) VALUES(new.trueid, 1) " +
		       "ON DUPLICATE KEY UPDATE revision = revision + 1;\n";
	}

	/**
	 * Builds a drop-and-create pair for one table and event. format fills the placeholders with
	 * table, type, table, type, type, table, so ("boxes", "insert") yields trigger
	 * order_boxes_insert firing AFTER insert ON boxes. The body reads new.trueid, so each listed
	 * table needs a trueid column.
	 */
	private String generateTriggerFor(String table, String type) {
		String query = "DROP TRIGGER IF EXISTS order_%s_%s;" +
		"CREATE TRIGGER order_%s_%s AFTER %s ON %s\n" +
		"  FOR EACH ROW\n" +
		"    BEGIN\n" +
		getOrderUpdateTriggerQuery() +
		"    END;";
		return String.format(query, table, type, table, type, type, table);
	}

	@Override
	public @NotNull  String getWorkTask() {
		return "Creating ReadyCloud integration scripts...";
	}
}
