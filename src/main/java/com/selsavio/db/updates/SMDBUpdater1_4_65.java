/*
 * Creates the transaction_ranges table, removes four families of config entries by name prefix,
 * and writes the new dbminor.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

/**
 * Remove all old counters, add ranges table.
 */
@SuppressWarnings("SpellCheckingInspection")
public class SMDBUpdater1_4_65 extends SMDBUpdater1_4_X {
	@Override
	public int getRequiredMinorVersionUpdate() {
		return 65;
	}

	@SuppressWarnings("SqlResolve")
	@Override
	public boolean update() throws UnknownDatabase, SQLException {
		// Each range row holds a type label plus next and high bigints, and id is assigned
		// automatically. In LIKE, each underscore matches any single character and % matches any
		// run. Each DELETE therefore removes every config name that starts with its pattern's
		// prefix, with the underscores matching loosely.
		execute(
			"DROP TABLE IF EXISTS `transaction_ranges`;",
			"CREATE TABLE `transaction_ranges` (\n" +
			"  `id` int(11) unsigned NOT NULL AUTO_INCREMENT,\n" +
			"  `type` varchar(20) NOT NULL DEFAULT '',\n" +
			"  `next` bigint(20) NOT NULL,\n" +
			"  `high` bigint(20) NOT NULL,\n" +
			"  PRIMARY KEY (`id`)\n" +
			") ENGINE=InnoDB DEFAULT CHARSET=utf8;",
			"DELETE FROM config WHERE name LIKE 'MITRA_DUNS_%';",
			"DELETE FROM config WHERE name LIKE 'SMARTPOST_MANID_%';",
			"DELETE FROM config WHERE name LIKE 'SMARTPOST_PKGID_%';",
			"DELETE FROM config WHERE name LIKE 'NEWGTRA_DUNS_%';",

			"UPDATE config SET value=\"" + getMinorVersionPostUpdate() + "\" WHERE name=\"dbminor\";"
		);

		return true;
	}

	@Override
	public @NotNull String getWorkTask() {
		return "Adding new transaction numbering system...";
	}
}
