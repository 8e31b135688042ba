/*
 * Collects the importers of every import/export plugin that PluginManager reports, and looks one
 * up by its parser combo line. Each call builds a fresh list; nothing is cached.
 */
package com.selsavio.importing;

import com.selsavio.cordage.plugins.Plugin;
import com.selsavio.plugins.PluginManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class Importers {

	// ---------------------------------------------------------------------------------------------
	// Browsing Importers 
	// ---------------------------------------------------------------------------------------------

	/**
	 * Returns importers of all import/export modules
	 */
	public List<Importer> getImporters() {
		ArrayList<Importer> importers = new ArrayList<Importer>();
		
		// Each plugin from this iterator is cast to ImportExportModule, and each module adds its
		// getImporters() list, which by default holds just the module itself.
		for (Iterator<Plugin> i = PluginManager.importExportModuleIterator(); i.hasNext();) {
			ImportExportModule module = (ImportExportModule) i.next();
			importers.addAll(module.getImporters());				
		}
		
		return importers;
	}
	
	@Nullable
	public Importer getByName(String importerName) {
		for (Importer importer : getImporters()) {
			// Only importers that have a combo line are compared, and the first match wins. A null
			// importerName throws NullPointerException once such an importer is reached.
			if (importer.hasImporterComboLine() && importerName.equals(importer.getParserComboLine())) {
				return importer;
			}
		}
		
		return null;
	}
}
