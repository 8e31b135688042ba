/*
 * Recreates the order_updated trigger on orders. The counters from
 * SMDBUpdater1_4_54_to_55.generateTriggerUpdateQuery are still moved from the old row to the new
 * one only when archived, the lowest truestatus bit, hold, issuemask or namespace differ. The
 * orders_rev revision upsert now runs on every update, with no readycloud_id check.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

/**
 *           <b>Updates for version 1.4.75 <>updated</>:</b>
 *            <br>- Extended readycloud integration support
 *            	          
 *   
 */
public class SMDBUpdater1_4_75 extends SMDBUpdater1_4_X
{
	@Override
	public int getRequiredMinorVersionUpdate()
	{
		return 75;
	}

	/**
	 * Worked case: an update that changes only hold, with issuemask 2 on both rows, first
	 * subtracts the OLD row through the false variant. That decrement is clamped at zero by
	 * GREATEST. It then adds the NEW row through the false variant and finally bumps the revision.
	 * An update that touches none of the listed columns only bumps the revision.
	 */
	@Override
	public boolean update() throws UnknownDatabase, SQLException
	{
		// @formatter:off
        String[] preloaded = new String[] 
        {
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
	    		"   END IF; " + 
	    		getOrderUpdateTriggerQuery() +
	    		"END;\n ", 
	    		"UPDATE config SET value=\"" + String.valueOf(getMinorVersionPostUpdate()) + "\" WHERE name=\"dbminor\";"
        };
		// @formatter:on

		execute(preloaded);
		return true;
	}

	/**
	 * Same upsert shape as SMDBUpdater1_4_66 uses. The first call for a trueid inserts revision 1,
	 * and each later call adds 1.
	 */
	@NotNull
	protected static String getOrderUpdateTriggerQuery()
	{
		return "INSERT INTO orders_rev(trueid, revision) VALUES(new.trueid, 1) ON DUPLICATE KEY UPDATE revision = revision + 1;\n";
	}

	@Override
	public @NotNull String getWorkTask()
	{
		return "Extending ReadyCloud sync abilities...";
	}
}
