/*
 * Creates the orders_rev table, one row per order trueid with revision and sync columns tied to
 * orders by a foreign key. It then rebuilds the order triggers so that inserting, deleting or
 * updating an order adjusts the counters built by
 * SMDBUpdater1_4_54_to_55.generateTriggerUpdateQuery and also raises the order's revision.
 * getOrderUpdateTriggerQuery supplies the shared revision upsert, and generateTriggerFor stamps it
 * into insert and update triggers on six child tables. Every statement goes into one array that
 * the inherited execute receives in array order.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

/**
 *           <b>Changes for version 1.4.66 and up:</b>
 *            <br>- Updating order revision data when order is updated
 *            	          
 *   
 */
public class SMDBUpdater1_4_66 extends SMDBUpdater1_4_X
{
	@Override
	public int getRequiredMinorVersionUpdate()
	{
		return 66;
	}
	
	/**
	 * Overridden to 67, so the closing dbminor statement in update stores 67.
	 */
	@Override
	public int getMinorVersionPostUpdate()
	{
		return 67;
	}

	/**
	 * Order matters here. orders_rev is dropped and recreated first, which discards any existing
	 * rows, and its foreign key exists before any trigger writes to it. The order triggers fire
	 * AFTER the row change, so the referenced order row already exists when the revision insert
	 * runs. An issuemask of 4 or more selects the true variant of each count query. On the
	 * subtracting side, every "count - 1" in the generated text becomes GREATEST(0, count-1), so a
	 * counter stops at zero. Revisions are bumped only while readycloud_id is null.
	 */
	@Override
	public boolean update() throws UnknownDatabase, SQLException
	{
		// @formatter:off
        String[] preloaded = new String[] 
        {
        		"DROP TABLE IF EXISTS orders_rev;\n",
        		"CREATE TABLE orders_rev (\n" +
        		"  trueid bigint(20) NOT NULL PRIMARY KEY,\n" + 
        		"  revision bigint(20) NOT NULL DEFAULT 0,\n" + 
        		"  sync bigint(20) NOT NULL DEFAULT 0\n" + 
        		") COMMENT = 'Revision table for orders'\n" +
        		"COLLATE='latin1_swedish_ci'\n" +
        		"ENGINE=InnoDB;\n",
        		"ALTER TABLE orders_rev ADD CONSTRAINT fk_orders_rev FOREIGN KEY (trueid) REFERENCES orders(trueid);",
        		"DROP TRIGGER IF EXISTS UPDATE_ORDER_STATUS_ORDERS_INS;",
        		"DROP TRIGGER IF EXISTS UPDATE_ORDER_STATUS_ORDERS_UPD;",
        		"DROP TRIGGER IF EXISTS order_created;",
        		"CREATE TRIGGER order_created AFTER INSERT ON orders" + 
	    		" FOR EACH ROW BEGIN" +
	    		"     IF (NEW.issuemask >= 4) " + 
	    		"    THEN " + SMDBUpdater1_4_54_to_55.generateTriggerUpdateQuery("+", "NEW", true) +
	    		"    ELSE " + SMDBUpdater1_4_54_to_55.generateTriggerUpdateQuery("+", "NEW", false) +
	    		"    END IF;"+ 
	    		"  " +
	    		" IF (NEW.readycloud_id is null)  " +
	    		" THEN " + getOrderUpdateTriggerQuery() +
	    		"  END IF;" +
	    		" END;\n" + 
	    		"DROP TRIGGER IF EXISTS order_deleted;",
	    		"CREATE TRIGGER order_deleted AFTER DELETE ON orders" + 
	    		" FOR EACH ROW BEGIN" +
	    		"     IF (OLD.issuemask >= 4) " + 
	    		"    THEN " + SMDBUpdater1_4_54_to_55.generateTriggerUpdateQuery("-", "OLD", true).replaceAll("count - 1", "GREATEST(0, count-1)") +
	    		"    ELSE " + SMDBUpdater1_4_54_to_55.generateTriggerUpdateQuery("-", "OLD", false).replaceAll("count - 1", "GREATEST(0, count-1)") +
	    		"    END IF;" + 
	    		" END;\n" + 
	    		"DROP TRIGGER IF EXISTS order_updated;",
	    		"CREATE TRIGGER order_updated AFTER UPDATE ON orders" + 
	    		" FOR EACH ROW BEGIN" +
	    		"   IF (OLD.archived <> NEW.archived OR (OLD.truestatus & 1) <> (NEW.truestatus & 1) " + 
	    		"OR OLD.hold <> NEW.hold OR OLD.issuemask <> NEW.issuemask OR OLD.namespace <> NEW.namespace)" + 
	    		"   THEN" + 
	    		"     IF (OLD.issuemask >= 4) " + 
	    		"    THEN " + SMDBUpdater1_4_54_to_55.generateTriggerUpdateQuery("-", "OLD", true).replaceAll("count - 1", "GREATEST(0, count-1)") +
	    		"    ELSE " + SMDBUpdater1_4_54_to_55.generateTriggerUpdateQuery("-", "OLD", false).replaceAll("count - 1", "GREATEST(0, count-1)") +
	    		"    END IF;\n" +
	    		"    IF (NEW.issuemask >= 4)" + 
	    		"    THEN " + SMDBUpdater1_4_54_to_55.generateTriggerUpdateQuery("+", "NEW", true) +
	    		"    ELSE " + SMDBUpdater1_4_54_to_55.generateTriggerUpdateQuery("+", "NEW", false) +
	    		"    END IF;" +
	    		"   END IF;" + 
	    		"   IF (NEW.readycloud_id is null)" + 
	    		"   THEN " + getOrderUpdateTriggerQuery() +
	    		"  END IF;" +
	    		" END;\n ", 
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
        		"UPDATE config SET value=\"" + String.valueOf(getMinorVersionPostUpdate()) + "\" WHERE name=\"dbminor\";"
        };
		// @formatter:on

		execute(preloaded);
		return true;
	}

	/**
	 * Upsert keyed on orders_rev.trueid. The first call for an order inserts revision 1 and each
	 * later call adds 1, so three triggered changes to order 5 leave revision 3. It reads
	 * new.trueid, so it only works inside a row trigger on a table that has a trueid column.
	 */
	@NotNull
	protected static String getOrderUpdateTriggerQuery()
	{
		return "INSERT INTO orders_rev(trueid, revision) VALUES(new.trueid, 1) ON DUPLICATE KEY UPDATE revision = revision + 1;\n";
	}

	/**
	 * Puts table and type into both the DROP and the CREATE parts. For example, ("boxes",
	 * "insert") yields trigger order_boxes_insert, AFTER insert ON boxes, so a rerun replaces the
	 * trigger instead of colliding with its name.
	 */
	private String generateTriggerFor(String table, String type)
	{
		// @formatter:off
		String query = "DROP TRIGGER IF EXISTS order_%s_%s;" + 
						"CREATE TRIGGER order_%s_%s AFTER %s ON %s\n" +
						"  FOR EACH ROW\n" + "    BEGIN\n" + getOrderUpdateTriggerQuery() + "    END;";
		// @formatter:on
		return String.format(query, table, type, table, type, type, table);
	}

	@Override
	public @NotNull String getWorkTask()
	{
		return "Integrating ReadyCloud tracking...";
	}
}
