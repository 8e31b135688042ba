/*
 * Task that removes orders at their source; the caller fills ids before the task runs.
 */
package com.selsavio.importing;

public abstract class RemoveGivenOrdersTask extends BaseDownloadOrdersTask {
	public long[] ids;
	
}
