/*
 * Migrates the database from minor version 54 to 55 by adding an orders_cnt table of per-bucket
 * order counts. update builds SQL text with the static helpers and hands it to execute in this
 * order: create the table, create AFTER triggers that keep counts current, seed one row per flag
 * combination, recount from existing orders, create BEFORE triggers on truestatus, then bump the
 * stored version. An order's bucket is set by archived, the low bit of truestatus, hold,
 * namespace, and whether issuemask is at least 4 (has_warnings).
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;
import java.util.BitSet;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_54_to_55 extends SMDBUpdater1_4_X {
	/**
	 * The updater applies only at minor version 54 and leaves the database at 55, the same value
	 * the last statement of update writes into config.
	 */
	@Override public int getRequiredMinorVersionUpdate() {
		return 54;
	}
	@Override public int getMinorVersionPostUpdate() {
		return 55;
	}
	@Override public boolean update() throws UnknownDatabase, SQLException {
		// 16 is 2^4, one subset for each combination of the four 0/1 flags archived, hold,
		// has_warnings and the low truestatus bit.
		int numOfSubsets = 16;



		StringBuilder initialCountQueries = new StringBuilder();

		for (int i = 0; i < numOfSubsets; i++) {
			// Example: i=6 (0110) sets indexes 1 and 2, so the query counts held, non-archived
			// orders with issuemask>=4 and the low truestatus bit clear.
			initialCountQueries.append(generateInitialCountQuery(getSetByBitMask(i, 4)));
		}



		// The recount assigns count from a fresh COUNT(*) rather than adding to it, and it runs
		// only after the seed rows exist, so the UPDATEs have rows to hit.
		execute(new String[]{
						// Creating orders_cnt table
						"CREATE TABLE `orders_cnt` (\n" +
						"`namespace` VARCHAR(255) NOT NULL DEFAULT '',"+
						"`archived` TINYINT(4) NOT NULL DEFAULT '0',"+
						"`truestatus` TINYINT(4) NOT NULL DEFAULT '0',"+
						"`hold` TINYINT(4) NOT NULL DEFAULT '0',"+
						"`has_warnings` TINYINT(4) NOT NULL DEFAULT '0',"+
						"`count` INT(10) UNSIGNED NOT NULL DEFAULT '0')\n" +
						"COMMENT='Various counters for orders'\n" +
						"COLLATE='latin1_swedish_ci'\n" +
						"ENGINE=InnoDB;\n",
			
						
						// Creating triggers that will support data in orders_cnt table
						"CREATE TRIGGER order_created AFTER INSERT ON orders FOR EACH ROW BEGIN " +
						"    IF (NEW.issuemask >= 4) " +
						"    THEN " + generateTriggerUpdateQuery("+", "NEW", true) +
						"    ELSE " + generateTriggerUpdateQuery("+", "NEW", false) +
						"    END IF; END;\n"+
						"CREATE TRIGGER order_deleted AFTER DELETE ON orders FOR EACH ROW BEGIN " +
						"    IF (OLD.issuemask >= 4) " +
						"    THEN " + generateTriggerUpdateQuery("-", "OLD", true) +
						"    ELSE " + generateTriggerUpdateQuery("-", "OLD", false) +
						"    END IF; END;\n"+
						"CREATE TRIGGER order_updated AFTER UPDATE ON orders FOR EACH ROW BEGIN " +
						"  IF (OLD.archived <> NEW.archived OR (OLD.truestatus & 1) <> (NEW.truestatus & 1) OR OLD.hold <> NEW.hold OR OLD.issuemask <> NEW.issuemask) " +
						"  THEN " +
						"    IF (OLD.issuemask >= 4) " +
						"    THEN " + generateTriggerUpdateQuery("-", "OLD", true) +
						"    ELSE " + generateTriggerUpdateQuery("-", "OLD", false) +
						"    END IF;\n" +
						"    IF (NEW.issuemask >= 4) " +
						"   THEN " + generateTriggerUpdateQuery("+", "NEW", true) +
						"    ELSE " + generateTriggerUpdateQuery("+", "NEW", false) +
						"    END IF; " +
						"  END IF; END;\n ",
						
			



			// Populating orders_cnt table with initial data
			"INSERT INTO `selsavio`.`orders_cnt` (`namespace`, `archived`, `truestatus`, `hold`, `has_warnings`) " +
			"VALUES('',0,0,0,0),('',0,0,0,1),('',0,0,1,0),('',0,0,1,1),('',0,1,0,0),('',0,1,0,1),('',0,1,1,0),('',0,1,1,1),('',1,0,0,0),('',1,0,0,1),('',1,0,1,0),('',1,0,1,1),('',1,1,0,0),('',1,1,0,1),('',1,1,1,0),('',1,1,1,1);\n",



			// Performing initial count
			initialCountQueries.toString(),



			// These triggers set bit 4 of truestatus unless @TRIGGER_ENABLED is set
			"CREATE TRIGGER UPDATE_ORDER_STATUS_ORDERS_INS BEFORE INSERT ON orders " +
			"  FOR EACH ROW " +
			"  BEGIN " +
			"    IF(@TRIGGER_ENABLED IS NULL) THEN " +
			"      set NEW.truestatus = 4 | NEW.truestatus; " +
			"    END IF; " +
			"  END;\n" +
			"CREATE TRIGGER UPDATE_ORDER_STATUS_ORDERS_UPD BEFORE UPDATE ON orders " +
			"  FOR EACH ROW " +
			"  BEGIN " +
			"    IF(@TRIGGER_ENABLED IS NULL) THEN " +
			"      set NEW.truestatus = 4 | NEW.truestatus; " +
			"    END IF; " +
			"  END;\n",



			// Update DB version
			"update config set value=\"55\" where name=\"dbminor\";"
		});
		// Returns true whenever execute returns without throwing.
		return true;
	}
	
	/**
	 * Example: ("+", "NEW", true) yields an UPDATE adding 1 to the row matching NEW's archived,
	 * low truestatus bit, hold and namespace with has_warnings=1; the update trigger pairs a "-"
	 * on OLD with a "+" on NEW to move an order between buckets.
	 */
	protected static String generateTriggerUpdateQuery(String sign, String orderPointer, boolean hasWarnings) {
		return "UPDATE orders_cnt SET count=count " + sign + " 1 WHERE archived=" + orderPointer+ ".archived AND (truestatus & 1)=(" + orderPointer + ".truestatus & 1) AND hold=" + orderPointer + ".hold AND namespace=" + orderPointer + ".namespace AND  has_warnings=" + (hasWarnings ? 1 : 0) + ";";
	}
	
	protected static String generateInitialCountQuery(@NotNull BitSet mask) {
		// Index 2 filters orders by issuemask but orders_cnt by has_warnings, the same
		// issuemask>=4 rule the triggers use.
		return "UPDATE `selsavio`.`orders_cnt` SET `count` = " +
				"(SELECT COUNT(*) FROM `selsavio`.`orders` WHERE `orders`.`namespace`=''" +
				" AND `orders`.`archived`=" + (mask.get(0) ? 1 : 0) +
				" AND `orders`.`hold`=" + (mask.get(1) ? 1 : 0) +
				" AND `orders`.`issuemask`" + (mask.get(2) ? ">=4" : "<4") +
				" AND (`orders`.`truestatus` & 1)" + (mask.get(3) ? "<>0" : "=0") + ")" +
				" WHERE" +
				" `orders_cnt`.`archived`=" + (mask.get(0) ? 1 : 0) +
				" AND `orders_cnt`.`hold`=" + (mask.get(1) ? 1 : 0) +
				" AND `orders_cnt`.`has_warnings`=" + (mask.get(2) ? 1 : 0) +
				" AND (`orders_cnt`.`truestatus` & 1)" + (mask.get(3) ? "<>0" : "=0") +
				" AND `orders_cnt`.`namespace`='';\n";
	}

	@NotNull
	protected static BitSet getSetByBitMask(int bitmask, int size) {
		// The least significant bit lands at index size-1, reversing bit order: bitmask 8 with
		// size 4 sets only index 0, archived. bitmask must stay below 2^size or pos goes negative
		// and BitSet.set throws IndexOutOfBoundsException; zero or negative input returns an empty
		// set.
		BitSet bSet = new BitSet(size);
		int pos = size - 1;
		while (bitmask > 0) {
			if ((bitmask & 1) == 1) {
				bSet.set(pos, true);
			}
			bitmask >>= 1;
			pos--;
		}
		return bSet;
	}
	
	@Override @NotNull public String getWorkTask() {
		return "Updating database...";
	}
}
