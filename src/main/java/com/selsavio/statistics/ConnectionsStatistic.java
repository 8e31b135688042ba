/*
 * Samples the number of open connections across all users from the pool of the local MySQL
 * database. For any other database type no value is added, so Statistic records no poll time for
 * that round. A SQLException from the pool is logged and likewise adds nothing.
 */
package com.selsavio.statistics;

import com.selsavio.db.Database;
import com.selsavio.db.DatabaseMySqlLocal;

import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ConnectionsStatistic extends NumericStatistic 
{
	protected static Logger log = Logger.getLogger(ConnectionsStatistic.class);
	
  @Override
  protected void poll() 
  {
    try
    {
    	Database db = Database.getInstance();
    	
    	if (db instanceof DatabaseMySqlLocal)
    	{
    		addValue(((DatabaseMySqlLocal)db).getPool().getNumConnectionsAllUsers());
    	}
    }
    catch (SQLException e)
    {
    	log.error(e, e);
    }
  }

  @Override
  @NotNull
  public String getName() 
  {
    return "Database Connections";
  }
}
