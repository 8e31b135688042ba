package com.selsavio.cordage.updater;

import com.selsavio.orders.UpdateException;

/**
 * One update of the program's data or settings: needUpdate() tells whether it still has to run,
 * doUpdate() runs it.
 */
public abstract class UpdateTask
{
	/**
	 * True when this update has not been done yet.
	 */
	public abstract boolean needUpdate() throws UpdateCheckException;

	/**
	 * Reports progress through the controller and fails with UpdateException.
	 */
	public abstract void doUpdate(CoreUpdater controller) throws UpdateException;

	/**
	 * True for updates run early in startup, before the database and the plugins are loaded.
	 */
	public boolean isEarlyStage()
	{
		// By default a task runs after the database and plugins are loaded, and only after the
		// user is asked.
		return false;
	}

	/**
	 * True for updates run without asking the user.
	 */
	public boolean isAutomatic()
	{
		return false;
	}
}
