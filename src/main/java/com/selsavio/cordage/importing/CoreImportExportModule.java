package com.selsavio.cordage.importing;

import com.selsavio.cordage.orders.Collection2FileExporter;
import com.selsavio.cordage.plugins.Plugin;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * Base of the modules that import orders from a store or file format, or export orders to one.
 */
public abstract class CoreImportExportModule extends Plugin {

	/** @return true if the module imports orders */
	public abstract boolean hasImporterFunctionality();

	/** @return true if the module exports orders to files */
	public abstract boolean hasExporter();

	/**
	 * @param outFile the file to write
	 * @param collection the true ids of the orders to export
	 * @return the task that writes the orders to the file
	 */
	@NotNull
	public abstract Collection2FileExporter getExporter(File outFile, long[] collection);
}
