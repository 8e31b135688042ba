/*
 * Steps the version down from 57 to 56 by rewriting only the dbminor config value. No tables or
 * triggers change, so whatever schema exists at 57 stays in place.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

/**
 * Contains commands which migrate database from version 1.4.57 to 1.4.56.
 */
public class SMDBUpdater1_4_57_to_56 extends SMDBUpdater1_4_X {

	@Override
	public int getRequiredMinorVersionUpdate() {
		return 57;
	}

	@Override
	public int getMinorVersionPostUpdate() {
		return 56;
	}

	@Override
	public boolean update() throws UnknownDatabase, SQLException {
		// The value written is getMinorVersionPostUpdate(), which is 56.
		execute(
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
