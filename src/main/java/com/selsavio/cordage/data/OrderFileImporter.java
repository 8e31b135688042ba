package com.selsavio.cordage.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An importer that reads orders from files. The files are either set with setFilename or asked from
 * the OrderImporterSource given to startImport.
 */
public abstract class OrderFileImporter extends OrderImporter {

	@Nullable
	private String filename;

	@NotNull
	private List<String> fileNames = new ArrayList<String>();

	/**
	 * Sets the one file to read on the next startImport; no source is asked then.
	 * @param filename path of the file, null to ask the source again
	 */
	public void setFilename(@Nullable String filename) {
		this.filename = filename;
	}

	@Override
	public boolean startImport(@Nullable OrderImporterSource orderImporterSource, boolean automatic) {
		// On false, the file list of the previous import is kept.
		if (!super.startImport(orderImporterSource, automatic)) {
			return false;
		}
		// A set file name wins over the source and stays in force for later imports until
		// setFilename(null).
		if (filename != null) {
			fileNames = new ArrayList<String>(Collections.singletonList(filename));
		} else if (orderImporterSource != null) {
			// Copied so later changes to the source's list don't change this import.
			fileNames = new ArrayList<String>(orderImporterSource.getFileNames(this));
		} else {
			fileNames = new ArrayList<String>();
		}
		// An import with no files counts as not started.
		return !fileNames.isEmpty();
	}

	/**
	 * @return the files of the current import
	 */
	@NotNull
	public List<String> getFileNames() {
		// The live list is returned, not a copy.
		return fileNames;
	}

	/**
	 * @return the file dialog filters: row 0 the filter names, row 1 the matching extensions
	 */
	public abstract String[][] getManualFileFilter();
}
