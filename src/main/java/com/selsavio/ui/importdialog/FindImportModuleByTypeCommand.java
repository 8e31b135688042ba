/*
 * Finds the import module whose combo line equals importType by scanning every registered
 * import/export module in iterator order. Modules without an importer combo line are skipped, and
 * the first match wins. The result is stored in module and also returned; it stays null when
 * nothing matches.
 */
package com.selsavio.ui.importdialog;

import com.selsavio.cordage.plugins.Plugin;
import com.selsavio.importing.ImportExportModule;
import com.selsavio.plugins.PluginManager;

import java.util.Iterator;

import org.jetbrains.annotations.Nullable;

public class FindImportModuleByTypeCommand {

    public String importType;

    @Nullable
    public ImportExportModule module;

    public ImportExportModule find() {

        module = null;

        for (Iterator<Plugin> i = PluginManager.importExportModuleIterator(); i.hasNext(); ) {

            ImportExportModule p = (ImportExportModule) i.next();

            if (!p.hasImporterComboLine()) {
				continue;
			}

            String line = p.getParserComboLine();
            if (line.equals(importType)) {
                module = p;
                break;
            }

        }

        return module;

    }

}
