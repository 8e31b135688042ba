package com.selsavio.cordage.updater;

/**
 * Something stored in an older form that can bring itself to the current one.
 */
public interface Modernizable
{
	/**
	 * Any failure goes to the caller unchanged.
	 */
	public void modernize() throws Exception;
}
