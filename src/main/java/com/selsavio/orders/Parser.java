package com.selsavio.orders;

import org.eclipse.swt.widgets.Shell;

// The actual parsers used for importing and exporting orders should extend this class to maintain a uniform interface.
public abstract class Parser extends OrderCollection {
	/**
	 * -1 means the total is not yet known; progress is shown as totalParsed against this value.
	 */
	public int totalToParse = -1;
	public int totalParsed = 0;

	/**
	 * Might be false, if, say, you're generating a bunch of data by looking at a database and not from a file
	 */
	public boolean isFileParser() {
		return true;
	}

	/**
	 * If you're writing a parser where the user can choose to import from one or multiple keys, then you should do the following:
	 *
	 * 1) Override this method to return true
	 * 2) Override setKeysToImport(String[] keys)
	 */
	public boolean hasKeyedImportAbility() {
		return false;
	}

	public void setKeysToImport(String[] keys) {
		// Override this if you need to know the keys. Otherwise everything is imported.
	}

	/**
	 * Some parsers have a UI component associated with them (e.g., exporters). If you have a method to show that UI
	 * here, do so. Otherwise, this method will *just* return true and move on.
	 */
	public boolean preparseUI(Shell parent) {
		return true;
	}

	/**
	 * Implementations read the file at filepath and fill this collection with its orders.
	 */
	public abstract void parseFile(String filepath) throws Exception;
}
