/*
 * Rebuilds the order counter table and the three order triggers that keep it current, then seeds
 * and initializes the counters and raises dbminor from 56 to 58. update() first builds sixteen
 * initial-count queries in Java. It then passes every statement to one execute call in a fixed
 * order: drop and recreate orders_cnt, switch it to utf8, replace the insert, delete and update
 * triggers, insert one zero row per flag combination, run the count queries, and write the new
 * version last.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

/**
 * Contains commands which migrate database from version 1.4.56 to 1.4.58.
 */
public class SMDBUpdater1_4_56_to_58 extends SMDBUpdater1_4_X {

	@Override
	public int getRequiredMinorVersionUpdate() {
		return 56;
	}

	@Override
	public int getMinorVersionPostUpdate() {
		return 58;
	}

	@Override
	public boolean update() throws UnknownDatabase, SQLException {
		//get init queries for orders_cnt
		final int
			troubleIssueMaskCount = 4,
			iterations = 1 << troubleIssueMaskCount
		;
		StringBuilder initialCountQueries = new StringBuilder();
		// The mask has four bits, so 1 << 4 gives 16 values, i = 0 through 15. getSetByBitMask
		// turns each value into a set, and generateInitialCountQuery turns that set into a query.
		// All sixteen are concatenated into one string that goes to execute as a single argument.
		for (int i = 0; iterations > i; ++i) {
			initialCountQueries.append(
				SMDBUpdater1_4_54_to_55.generateInitialCountQuery(
					SMDBUpdater1_4_54_to_55.getSetByBitMask(i, troubleIssueMaskCount)
				)
			);
		}

		// The insert and delete triggers choose the boolean passed to generateTriggerUpdateQuery
		// by whether issuemask is at least 4: an issuemask of 3 gives false and 4 gives true. The
		// update trigger acts only when archived, bit 0 of truestatus, hold or issuemask changes.
		// It subtracts for the OLD row and adds for the NEW one, so an order moves between counter
		// rows. The sixteen inserted rows cover every 0/1 combination of archived, truestatus,
		// hold and has_warnings with an empty namespace.
		execute(
			//orders_cnt
			"DROP TABLE IF EXISTS `orders_cnt`;",
			"CREATE TABLE `orders_cnt` (\n"
				+ "`namespace` VARCHAR(255) NOT NULL DEFAULT '',"
				+ "`archived` TINYINT(4) NOT NULL DEFAULT '0',"
				+ "`truestatus` TINYINT(4) NOT NULL DEFAULT '0',"
				+ "`hold` TINYINT(4) NOT NULL DEFAULT '0',"
				+ "`has_warnings` TINYINT(4) NOT NULL DEFAULT '0',"
				+ "`count` INT(10) UNSIGNED NOT NULL DEFAULT '0')\n"
				+ "COMMENT='Various counters for orders'\n"
				+ "COLLATE='latin1_swedish_ci'\n"
				+ "ENGINE=InnoDB;\n",
			"ALTER TABLE `orders_cnt` CHARACTER SET = utf8;",
			"ALTER TABLE `orders_cnt` CHANGE `namespace` `namespace` VARCHAR(255) CHARACTER SET utf8 NOT NULL DEFAULT '';",
			//triggers
			"DROP TRIGGER IF EXISTS order_created;",
			"CREATE TRIGGER order_created AFTER INSERT ON orders FOR EACH ROW"
				+ " BEGIN "
					+ "    IF (NEW.issuemask >= 4) "
					+ "    THEN " + SMDBUpdater1_4_54_to_55.generateTriggerUpdateQuery("+", "NEW", true)
					+ "    ELSE " + SMDBUpdater1_4_54_to_55.generateTriggerUpdateQuery("+", "NEW", false)
					+ "    END IF;"
				+ " END;\n"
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
					+ "   END IF;"
				+ " END;\n ",
			//one counter row per flag combination
			"INSERT INTO `selsavio`.`orders_cnt` (`namespace`, `archived`, `truestatus`, `hold`, `has_warnings`) VALUES"
				+ "('',0,0,0,0),('',0,0,0,1),('',0,0,1,0),('',0,0,1,1),"
				+ "('',0,1,0,0),('',0,1,0,1),('',0,1,1,0),('',0,1,1,1),"
				+ "('',1,0,0,0),('',1,0,0,1),('',1,0,1,0),('',1,0,1,1),"
				+ "('',1,1,0,0),('',1,1,0,1),('',1,1,1,0),('',1,1,1,1);\n",
			initialCountQueries.toString(),
			//update version
			"update config set value=\"" + getMinorVersionPostUpdate() + "\" where name=\"dbminor\";"
		);

		return true;
	}

	@Override
	public @NotNull String getWorkTask() {
		return "Updating database...";
	}
}
