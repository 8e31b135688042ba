/*
 * Rebuilds containers and prodid_data so a product can reference a container. JDBC metadata
 * decides which statements to queue: each existing table is copied to a _copy table and dropped,
 * then recreated from the copy. If no id column is reported on containers_copy, containerid is
 * renamed to id. If prodid_data has no container_id, that column is added with a foreign key to
 * containers(id) that becomes NULL when the container is deleted. All queued statements run
 * together in one execute call.
 */
package com.selsavio.db.updates;

import com.selsavio.db.Database;
import com.selsavio.db.UnknownDatabase;
import com.selsavio.util.SUtility;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 *           <b>Updates for version 1.4.79 <>updated</>:</b>
 *            <br>- Linked products to containers for packaging support
 *            	          
 *   
 */
public class SMDBUpdater1_4_79 extends SMDBUpdater1_4_X
{
	@Override
	public int getRequiredMinorVersionUpdate()
	{
		return 79;
	}

	@Override
	public boolean update() throws UnknownDatabase, SQLException
	{
		// @formatter:off
		List<String> queries = new ArrayList<String>();
		// Metadata checks all happen here, before any queued statement runs, so they describe the
		// schema as it stands on entry.
		Connection c = Database.getInstance().getConnection();
		ResultSet prodidDataContainerIdCol = null;
		ResultSet containerIdCol = null;
		ResultSet prodidDataTables = null;
		ResultSet containersTables = null;
		try
		{
			DatabaseMetaData dbm = c.getMetaData();
			containersTables = dbm.getTables(null, null, "containers", null);
			// When containers exists, its rows are saved into containers_copy, replacing any
			// earlier copy, before the original is dropped. The later CREATE ... LIKE
			// containers_copy depends on this copy.
			if (containersTables.next())
			{
				queries.add("DROP TABLE IF EXISTS containers_copy");
				queries.add("CREATE TABLE containers_copy LIKE containers");
				queries.add("INSERT containers_copy SELECT * FROM containers");
				queries.add("DROP TABLE containers");
			}
			// Each result set is closed and its variable cleared once it has been read, so the
			// finally block is left with only those still open.
			containersTables.close();
			containersTables = null;
			prodidDataTables = dbm.getTables(null, null, "prodid_data", null);
			if (prodidDataTables.next())
			{
				queries.add("DROP TABLE IF EXISTS prodid_data_copy");
				queries.add("CREATE TABLE prodid_data_copy LIKE prodid_data");
				queries.add("INSERT prodid_data_copy SELECT * FROM prodid_data");
				queries.add("DROP TABLE prodid_data");
			}
			prodidDataTables.close();
			prodidDataTables = null;
			// This looks at containers_copy as it exists before the queued copy runs. When it
			// reports no id column, the rename from containerid is queued.
			containerIdCol = dbm.getColumns(null, null, "containers_copy", "id");
			{
				if (!containerIdCol.next())
				{
					queries.add("ALTER TABLE containers_copy CHANGE containerid id int(10) unsigned NOT NULL AUTO_INCREMENT");
				}
			}
			containerIdCol.close();
			containerIdCol = null;
			// Containers is restored before prodid_data, so the container ids exist when the
			// foreign key on prodid_data is added.
			queries.add("CREATE TABLE containers LIKE containers_copy");
			queries.add("INSERT containers SELECT * FROM containers_copy");
			queries.add("CREATE TABLE prodid_data LIKE prodid_data_copy");
			queries.add("INSERT prodid_data SELECT * FROM prodid_data_copy");
			// Reads prodid_data as it exists on entry. Because CREATE ... LIKE keeps the columns,
			// a table that already has container_id keeps it, and the column is not added twice.
			prodidDataContainerIdCol = dbm.getColumns(null, null, "prodid_data", "container_id");
			{
				if (!prodidDataContainerIdCol.next())
				{
					queries.add("ALTER TABLE prodid_data ADD COLUMN `container_id` int(10) unsigned DEFAULT NULL");
					queries.add("ALTER TABLE prodid_data ADD CONSTRAINT FOREIGN KEY(container_id) REFERENCES containers(id) ON DELETE SET NULL");
				}
			}
			prodidDataContainerIdCol.close();
			prodidDataContainerIdCol = null;
			// The copies are dropped only after both originals have been refilled from them.
			queries.add("DROP TABLE prodid_data_copy");
			queries.add("DROP TABLE containers_copy");
			queries.add("UPDATE config SET value=\"" + String.valueOf(getMinorVersionPostUpdate()) + "\" WHERE name=\"dbminor\";");	
			// @formatter:on
			execute(SUtility.toString(queries));
			return true;
		}
		finally
		{
			// Runs on success or on SQLException, closing any result set still open and the
			// connection taken from Database.getInstance().
			Database.safeClose(prodidDataContainerIdCol, containerIdCol, prodidDataTables, containersTables, c);
		}
	}

	@Override
	public @NotNull String getWorkTask()
	{
		return "Adding product packaging support...";
	}
}
