/*
 * Rebuilds the order counters so they also track namespace. It empties orders_cnt, recreates only
 * the update trigger, reinserts the sixteen zero rows, reruns the sixteen initial count queries
 * and writes the new dbminor. The insert and delete triggers stay as SMDBUpdater1_4_59 left them.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

/**
 * Update triggers for orders_cnt table.
 */
public class SMDBUpdater1_4_60 extends SMDBUpdater1_4_X {
	@Override
	public int getRequiredMinorVersionUpdate() {
		return 60;
	}

	@Override
	public boolean update() throws UnknownDatabase, SQLException {
		//get init queries for orders_cnt
		final int
			troubleIssueMaskCount = 4,
			iterations = 1 << troubleIssueMaskCount
		;
		final StringBuilder initialCountQueries = new StringBuilder();
		// This is the same sixteen-value, four-bit mask loop as in SMDBUpdater1_4_56_to_58.
		for (int i = 0; iterations > i; ++i) {
			initialCountQueries.append(
				SMDBUpdater1_4_54_to_55.generateInitialCountQuery(
					SMDBUpdater1_4_54_to_55.getSetByBitMask(i, troubleIssueMaskCount)
				)
			);
		}

		// Emptying orders_cnt first keeps the sixteen rows from being inserted a second time and
		// lets the count queries start from an empty table. The new trigger also fires when
		// namespace changes, which moves the count to the new namespace's row. It then always runs
		// the revision upsert from SMDBUpdater1_4_59, whether or not the IF matched.
		execute(
			//truncate orders_cnt
			"DELETE FROM `orders_cnt`;",
			//add namespace to trigger
			"DROP TRIGGER IF EXISTS order_updated;",
			"CREATE TRIGGER order_updated AFTER UPDATE ON orders FOR EACH ROW"
				+ " BEGIN "
					+ "  IF ("
						+ "OLD.archived <> NEW.archived OR ((OLD.truestatus & 1) <> (NEW.truestatus & 1)) OR"
						+ " OLD.hold <> NEW.hold OR OLD.issuemask <> NEW.issuemask OR OLD.namespace <> NEW.namespace"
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
					+ SMDBUpdater1_4_59.getOrderUpdateTriggerQuery()
				+ "END;\n ",
			//one counter row per flag combination
			"INSERT INTO `selsavio`.`orders_cnt` (`namespace`, `archived`, `truestatus`, `hold`, `has_warnings`) VALUES"
				+ "('',0,0,0,0),('',0,0,0,1),('',0,0,1,0),('',0,0,1,1),"
				+ "('',0,1,0,0),('',0,1,0,1),('',0,1,1,0),('',0,1,1,1),"
				+ "('',1,0,0,0),('',1,0,0,1),('',1,0,1,0),('',1,0,1,1),"
				+ "('',1,1,0,0),('',1,1,0,1),('',1,1,1,0),('',1,1,1,1);\n",
			//all specific queries
			initialCountQueries.toString(),
			//update version
			"UPDATE config SET value=\"" + getMinorVersionPostUpdate() + "\" WHERE name=\"dbminor\";"
		);

		return true;
	}

	@Override
	public @NotNull String getWorkTask() {
		return "Updating database...";
	}
}
