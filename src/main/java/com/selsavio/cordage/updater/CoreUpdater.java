package com.selsavio.cordage.updater;

/**
 * The updater running a set of update tasks; a task reports its progress through it.
 */
public interface CoreUpdater
{
	/**
	 * Sets the message about the whole update run.
	 */
	public void setOverallMessage(String msg);

	/**
	 * Sets the message about the task being run.
	 */
	public void setJobMessage(String msg);

	/**
	 * Turns the cancel option of the update run on or off.
	 */
	public void setCancelAvailable(boolean available);

	/**
	 * Sets how far, in percent, the running task is.
	 */
	public void setStepProgress(int percent);

	/**
	 * Sets how far, in percent, the running task's current job is.
	 */
	public void setSubProgress(int percent);
}
