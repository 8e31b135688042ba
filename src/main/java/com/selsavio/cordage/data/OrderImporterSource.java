package com.selsavio.cordage.data;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Supplies an importer with what it needs to know from outside: the files to read and the start of
 * an order number range.
 */
public interface OrderImporterSource {

	/**
	 * @param orderFileImporter the importer asking, for its name and file filters
	 * @return the files to import, empty if none were chosen
	 */
	@NotNull
	List<String> getFileNames(@NotNull OrderFileImporter orderFileImporter);

	/**
	 * @return the first order number to import
	 */
	int getRangeStart();
}
