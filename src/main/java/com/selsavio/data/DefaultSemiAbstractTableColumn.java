/*
 * Base column that gives subclasses default width bounds of 22 and 400.
 */
package com.selsavio.data;

public abstract class DefaultSemiAbstractTableColumn implements SemiAbstractTableColumn {

	@Override
	public int getColumnMinimumWidth() {
		return 22;
	}

	@Override
	public int getColumnMaximumWidth() {
		return 400;
	}
}
