/*
 * Moves the schema from minor version 49 to 50 without changing any tables. It runs
 * InnoDbLogFilesSizeUpdater against the location returned for the local MySQL instance, then sets
 * dbminor to 50.
 */
package com.selsavio.db.updates;

import com.selsavio.db.DatabaseMySqlLocal;
import com.selsavio.db.InnoDbLogFilesSizeUpdater;
import com.selsavio.db.UnknownDatabase;

import java.io.IOException;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_49_to_50 extends SMDBUpdater1_4_X
{
	@Override
	public int getRequiredMinorVersionUpdate()
	{
		return 49;
	}

	@Override
	public int getMinorVersionPostUpdate()
	{
		return 50;
	}

	@NotNull String[] sql = { "update config set value=\"50\" where name=\"dbminor\";" };

	@Override
	public boolean update() throws UnknownDatabase, SQLException
	{
		InnoDbLogFilesSizeUpdater updater = new InnoDbLogFilesSizeUpdater(DatabaseMySqlLocal.determineInstanceLocation());
		try
		{
			updater.deleteOldLogsAndEnableNewOptions();
		}
		catch (IOException e)
		{
			// The IOException is wrapped in an SQLException so it fits update's throws clause. It
			// is thrown before execute runs, so dbminor stays at 49 when the log step fails.
			throw new SQLException(e);
		}

		execute(sql);
		return true;
	}

	@Override
	public @NotNull String getWorkTask()
	{
		return "Reconfiguring for performance.";
	}
}
